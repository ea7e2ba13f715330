package com.bralerio.mod.command;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.compat.ChunkyIntegration;
import com.bralerio.mod.density.DensityIntegration;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The /bralerio status command.
 *
 * Only reporting is exposed. Enabling or disabling GPU tasks is a config-file change that
 * applies at restart.
 */
public final class GpuStatusCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    private GpuStatusCommand() {}

    public static void register() {
        try {
            // Only registration is guarded here. Failures inside the callback surface when the
            // dispatcher is built.
            CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                register(dispatcher)
            );
        } catch (Throwable t) {
            // Status is a convenience. A command-API mismatch on an unexpected Minecraft
            // version must not take the mod, and the server, down with it.
            LOGGER.warn("[BraleRio] Could not register /bralerio: {}", t.toString());
        }
    }

    /**
     * The permission-level check, resolved once by reflection; null when this Minecraft
     * version does not have it.
     */
    private static final Method HAS_PERMISSION_LEVEL = findPermissionCheck();

    /**
     * Runs once, at class initialisation. Any lookup failure leaves the check null, and the
     * command then allows every source.
     */
    private static Method findPermissionCheck() {
        try {
            return class_2168.class.getMethod("method_9259", int.class);
        } catch (NoSuchMethodException | RuntimeException e) {
            LOGGER.info("[BraleRio] No permission-level API on this Minecraft version; /bralerio is "
                + "available to everyone (it only reports status).");
            return null;
        }
    }

    /** Conventional operator gate: permission level 2. Fails open if the API is absent. */
    private static boolean canUse(class_2168 source) {
        if (HAS_PERMISSION_LEVEL == null) {
            return true;
        }
        try {
            // The boolean result is unboxed from the reflective Object return.
            return (boolean) HAS_PERMISSION_LEVEL.invoke(source, 2);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed invocation also allows the source, matching the absent-API behaviour.
            return true;
        }
    }

    private static void register(CommandDispatcher<class_2168> dispatcher) {
        // requires() hides the command from any source that fails canUse.
        dispatcher.register(class_2170.<class_2168>method_9247("bralerio")
            .requires(GpuStatusCommand::canUse)
            .executes(context -> {
                report(context.getSource(), status());
                // Brigadier treats the returned int as the command's result count.
                return 1;
            })
        );
    }

    private static void report(class_2168 source, List<String> lines) {
        // One feedback message per line, not broadcast to other operators.
        for (String line : lines) {
            // The supplier captures this line's text, so each message is built from its own line.
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
    }

    /** The status lines reported by /bralerio. */
    public static List<String> status() {
        // A fresh list on every call; callers may modify it.
        List<String> lines = new ArrayList<>();
        GPUConfig config = GPUConfig.getInstance();

        if (!BraleRio.isGPUReady()) {
            lines.add("BraleRio: no GPU in use - every task is running on the CPU.");
        } else {
            lines.add("BraleRio: " + GPUEngine.getInstance().getCapabilities());
        }

        StringBuilder enabled = new StringBuilder();
        appendIf(enabled, config.chunkGenEnabled, "chunkgen");
        appendIf(enabled, config.lightingEnabled, "lighting");
        appendIf(enabled, config.pathfindingEnabled, "pathfinding");
        appendIf(enabled, config.explosionEnabled, "explosion");
        appendIf(enabled, config.redstoneEnabled, "redstone");
        appendIf(enabled, config.randomTickEnabled, "randomtick");
        appendIf(enabled, config.structureGenEnabled, "structuregen");
        appendIf(enabled, config.entityPhysicsEnabled, "entityphysics");
        lines.add("Enabled tasks: " + (enabled.length() == 0 ? "none" : enabled));

        // Density sampling is not in the task list above, so its counters are reported
        // separately once it has dispatched anything.
        long dispatches = DensityIntegration.dispatchCount();
        // The dispatches > 0 guard also protects the per-dispatch division. That division is
        // integer, so 25 samples over 10 dispatches shows 2.
        if (dispatches > 0) {
            lines.add(String.format("Density: %d dispatches, %d samples (%d per dispatch), %d CPU fallbacks",
                dispatches,
                DensityIntegration.pointCount(),
                DensityIntegration.pointCount() / dispatches,
                DensityIntegration.dispatchFailures()));
        }

        // Shown only once GPU samples have been checked against vanilla.
        long verified = DensityIntegration.verifiedSamples();
        if (verified > 0) {
            lines.add(String.format("Verification: %d samples checked, %d mismatched",
                verified, DensityIntegration.mismatches()));
        }

        if (ChunkyIntegration.isChunkyPresent()) {
            lines.add("Chunky: present"
                + (ChunkyIntegration.isPregenerationRunning()
                    ? String.format(", pre-generating (%.1f%%)", ChunkyIntegration.lastProgress())
                    : ", idle"));
        }

        lines.add("Settings live in config/bralerio.properties and apply at restart.");
        return lines;
    }

    private static void appendIf(StringBuilder out, boolean on, String name) {
        if (on) {
            // Separates names with a single space and never leaves a trailing one.
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(name);
        }
    }
}
