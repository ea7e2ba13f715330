package com.bralerio.mod.mixin.physics;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.EntityPhysicsTask;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts entity physics processing for GPU-accelerated batch updates.
 *
 * We do NOT cancel vanilla world ticking. At the start of each tick:
 * 1. Capture current entity state (positions, velocities, onGround)
 * 2. Run the GPU physics batch synchronously
 * 3. Write the GPU-computed positions and velocities back to the entities
 * 4. Vanilla ticking then proceeds normally
 *
 * On GPU failure, the failure is logged and entities proceed through vanilla physics.
 */
@Mixin(class_3218.class)
public abstract class EntityPhysicsMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    /**
     * This is not cancellable, so the vanilla tick always runs afterwards on the state written
     * here.
     */
    @Inject(method = "method_18765", at = @At("HEAD"))
    private void gpuEntityPhysics(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().entityPhysicsEnabled) return;

        class_3218 world = (class_3218) (Object) this;

        try {
            // Collect non-player entities that need physics
            ArrayList<class_1297> entities = new ArrayList<>();
            // Only entities that pass all three checks enter the batch. The others are left
            // entirely to vanilla.
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof class_1657) continue;
                if (entity.method_5765()) continue; // Passengers
                if (entity.method_5782()) continue;
                entities.add(entity);
            }

            // Below the threshold, no entity is touched this tick.
            if (entities.size() < GPUConfig.getInstance().physicsMinEntities) return;

            int n = entities.size();

            // Positions and velocities as SoA arrays, properties as 4 floats per entity
            float[] positions = new float[n * 3];
            float[] velocities = new float[n * 3];
            float[] properties = new float[n * 4];

            // The layout is structure of arrays: X of entity i sits at i, Y at n+i, Z at 2n+i.
            // With n = 10, entity 3's Y is at index 13.
            for (int i = 0; i < n; i++) {
                class_1297 e = entities.get(i);
                positions[i] = (float) e.method_23317();
                positions[n + i] = (float) e.method_23318();
                positions[n * 2 + i] = (float) e.method_23321();

                velocities[i] = (float) e.method_18798().field_1352;
                velocities[n + i] = (float) e.method_18798().field_1351;
                velocities[n * 2 + i] = (float) e.method_18798().field_1350;

                // Four floats per entity at i*4 through i*4+3; entity 2 uses indices 8 to 11. The
                // first two values are the same for every entity.
                properties[i * 4] = 0.91f;
                properties[i * 4 + 1] = 0.08f;
                properties[i * 4 + 2] = e.method_49476();
                // The boolean goes to the GPU as 1.0 or 0.0.
                properties[i * 4 + 3] = e.method_24828() ? 1.0f : 0.0f;
            }

            GPUEngine engine = GPUEngine.getInstance();
            EntityPhysicsTask task = new EntityPhysicsTask(engine);
            EntityPhysicsTask.Input input = new EntityPhysicsTask.Input(
                positions, velocities, properties, n, 1.0f
            );

            // This blocks the tick thread until the GPU finishes.
            EntityPhysicsTask.Output output = task.executeSync(input);

            // Apply GPU physics results to entities
            for (int i = 0; i < n; i++) {
                // Output uses the same layout as the input, so each output array must hold at
                // least 3n values.
                class_1297 e = entities.get(i);

                double newX = output.positions[i];
                double newY = output.positions[n + i];
                double newZ = output.positions[n * 2 + i];

                double newVX = output.velocities[i];
                double newVY = output.velocities[n + i];
                double newVZ = output.velocities[n * 2 + i];

                // Apply GPU-computed position and velocity
                e.method_5814(newX, newY, newZ);
                // If an exception hits partway through this loop, entities before it keep their
                // new state and the rest keep the old.
                e.method_18800(newVX, newVY, newVZ);
            }

            if (GPUConfig.getInstance().logPerformance) {
                // When enabled, this logs once per tick on every world that reaches this point.
                LOGGER.info("[BraleRio] GPU physics updated " + n + " entities");
            }

        } catch (Throwable e) {
            BraleRio.logTaskFailure("[BraleRio] Entity physics GPU failed", e);
        }
    }
}
