/*
 * After each class_7138 constructor finishes, this replaces its class_6953 field with whatever
 * DensityIntegration.installRouter builds from the constructor's own value and the world seed. If
 * installation throws, the error is logged and the field keeps the constructor's value, so that
 * dimension runs on vanilla density.
 */
package com.bralerio.mod.mixin.chunk;

import com.bralerio.mod.density.DensityIntegration;

import net.minecraft.class_5216;
import net.minecraft.class_5284;
import net.minecraft.class_6953;
import net.minecraft.class_7138;
import net.minecraft.class_7871;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installs GPU-accelerated density functions into each dimension's {@link class_7138}. If the
 * installation fails, that dimension keeps vanilla density.
 */
@Mixin(class_7138.class)
public abstract class NoiseConfigMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    /**
     * Both Shadow and Mutable are needed because the field is final and is reassigned after
     * construction.
     */
    @Shadow
    @Final
    @Mutable
    private class_6953 field_38257;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void gpuInstallDensityFunctions(class_5284 settings, class_7871<class_5216.class_5487> noiseParameters, long seed, CallbackInfo ci) {
        try {
            // The constructor's value is passed in, so the installer can wrap or reuse it.
            this.field_38257 = DensityIntegration.installRouter(this.field_38257, seed);
        } catch (Throwable e) {
            LOGGER.error("[BraleRio] Could not install GPU density functions; keeping vanilla for this dimension", e);
        }
    }
}
