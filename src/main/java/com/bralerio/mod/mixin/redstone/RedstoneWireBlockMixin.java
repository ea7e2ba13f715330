package com.bralerio.mod.mixin.redstone;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.util.RedstoneHelper;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2457;
import net.minecraft.class_2680;
import net.minecraft.class_9904;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts redstone wire signal updates for GPU-accelerated propagation.
 *
 * Strategy:
 * - When a redstone wire block updates, instead of executing propagation immediately,
 *   we queue the block into a batch buffer for later batch processing
 * - If GPU is unavailable or disabled, vanilla propagation runs as-is (safe fallback: we only
 *   cancel the update if we successfully queue it; if queueing fails, vanilla runs)
 */
@Mixin(class_2457.class)
public abstract class RedstoneWireBlockMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    /**
     * The inject is cancellable, so ci.cancel() skips the vanilla update entirely.
     */
    @Inject(method = "method_10485", at = @At("HEAD"), cancellable = true)
    private void gpuRedstoneUpdate(class_1937 world, class_2338 pos, class_2680 state, class_9904 orientation, boolean notify, CallbackInfo ci) {
        // Config is read on every call, so disabling takes effect at once.
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().redstoneEnabled) {
            return; // GPU not ready or disabled, run vanilla
        }

        // Skip GPU during batch processing to avoid recursion
        if (RedstoneHelper.isProcessingBatch()) {
            // While a batch is being applied, updates it triggers go through vanilla and are not
            // queued.
            return;
        }

        try {
            // Queue this block for a future batch processing pass.
            RedstoneHelper.addPendingUpdate(pos.method_10062());
        } catch (Throwable e) {
            LOGGER.warn("[BraleRio] Redstone queue failed; leaving this update to vanilla", e);
            // Returning without cancelling is what hands the update back to vanilla.
            return;
        }

        // Only cancel after the block was accepted by the batch queue. Failed
        // queueing must never erase vanilla redstone propagation.
        ci.cancel();
    }
}
