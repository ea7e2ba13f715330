/*
 * Runs at the head of class_9892.method_61737 when the GPU is ready and explosions are enabled in
 * the config. It samples block resistance in a cube around the blast, runs ExplosionTask
 * synchronously, and destroys every returned position that is not air. Setting the return value to
 * the number of positions cancels the vanilla method. Any throwable is logged and leaves the
 * return value unset, so vanilla then runs.
 */
package com.bralerio.mod.mixin.explosion;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.ExplosionTask;

import java.util.List;

import net.minecraft.class_1927;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_9892;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that reroutes explosion block destruction through the GPU raycast path.
 */
@Mixin(class_9892.class)
public abstract class ExplosionMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    @Inject(method = "method_61737", at = @At("HEAD"), cancellable = true)
    private void gpuExplosion(CallbackInfoReturnable<Integer> cir) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().explosionEnabled) return;

        try {
            class_1927 self = (class_1927)(Object)this;
            class_3218 world = self.method_64504();
            class_243 explosionPos = self.method_55109();
            float power = self.method_55107();

            double x = explosionPos.field_1352;
            double y = explosionPos.field_1351;
            double z = explosionPos.field_1350;

            GPUEngine engine = GPUEngine.getInstance();
            ExplosionTask task = new ExplosionTask(engine);

            // Half-width of the sampled cube; for example, power 4 gives radius 8, gridSize 17 and
            // 4913 cells.
            int radius = (int) Math.ceil(power * 2.0f);
            int gridSize = radius * 2 + 1;
            int maxSteps = GPUConfig.getInstance().explosionMaxRaySteps;

            byte[] blastResistance = new byte[gridSize * gridSize * gridSize];
            int centerBX = (int) Math.floor(x);
            int centerBY = (int) Math.floor(y);
            int centerBZ = (int) Math.floor(z);
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Cells are laid out y-major, then z, then x, so offset (-r,-r,-r) maps to
                        // index 0.
                        int idx = ((dy + radius) * gridSize + (dz + radius)) * gridSize + (dx + radius);
                        class_2338 bpos = new class_2338(centerBX + dx, centerBY + dy, centerBZ + dz);
                        class_2680 state = world.method_8320(bpos);
                        // Resistance is scaled by 0.2 and capped at 255; Java stores values from
                        // 128 to 255 as negative signed bytes.
                        blastResistance[idx] = (byte) Math.min(255, (int)(state.method_26204().method_9520() * 0.2f));
                    }
                }
            }

            ExplosionTask.ExplosionParams params = new ExplosionTask.ExplosionParams((float)x, (float)y, (float)z, power);
            ExplosionTask.Input input = new ExplosionTask.Input(
                List.of(params), blastResistance, gridSize, gridSize, gridSize,
                centerBX - radius, centerBY - radius, centerBZ - radius, maxSteps
            );

            ExplosionTask.Output output = task.executeSync(input);

            for (long packed : output.affectedBlockPositions) {
                // The long packs x in the top 26 bits, z in the next 26 and y in the low 12.
                int bx = (int)(packed >> 38);
                int bz = (int)((packed >> 12) & 0x3FFFFFF);
                int by = (int)(packed & 0xFFF);
                // Each field is sign-extended, so a y field of 4095 is at least 2048 and becomes
                // -1.
                if (bx >= 1 << 25) bx -= 1 << 26;
                if (bz >= 1 << 25) bz -= 1 << 26;
                if (by >= 1 << 11) by -= 1 << 12;

                class_2338 pos = new class_2338(bx, by, bz);
                if (!world.method_8320(pos).method_26215()) {
                    world.method_22352(pos, true);
                }
            }

            // Setting a value cancels vanilla and reports the count, including positions skipped
            // as air.
            cir.setReturnValue(output.affectedBlockPositions.size());
        } catch (Throwable e) {
            LOGGER.warn("[BraleRio] Explosion GPU failed: " + e.getMessage());
        }
    }
}
