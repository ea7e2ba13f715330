package com.bralerio.mod;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.command.GpuStatusCommand;
import com.bralerio.mod.density.DensityIntegration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BraleRio - Offloads Minecraft dedicated-server computation to the GPU.
 */
public class BraleRio implements DedicatedServerModInitializer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    public static final String MOD_ID = "bralerio";
    
    /**
     * Stays false until initialize() reports success, and is forced back to false on any startup
     * Throwable, so isGPUReady() never reports a GPU that startup gave up on.
     */
    private static boolean gpuReady = false;
    
    @Override
    public void onInitializeServer() {
        LOGGER.info("=========================================");
        LOGGER.info("  BraleRio - GPU Server Acceleration");
        LOGGER.info("  Offloading server tasks to GPU...");
        LOGGER.info("=========================================");

        try {
            // Load configuration, including per-task enable flags.
            Path configDir = FabricLoader.getInstance().getConfigDir();
            GPUConfig.getInstance().load(configDir);

            // Bring the GPU engine up. Any Throwable, including native link errors, is
            // caught below so startup always degrades to "no GPU" instead of failing
            // the server.
            GPUEngine engine = GPUEngine.getInstance();
            gpuReady = engine.initialize();

            if (gpuReady) {
                LOGGER.info("[BraleRio] GPU acceleration ACTIVE: {}", engine.getCapabilities());
                logEnabledTasks();
            } else {
                LOGGER.warn("[BraleRio] GPU not available - all tasks will use CPU fallback");
            }
        } catch (Throwable t) {
            // Reset even if initialize() already returned true, because a later step such as
            // getCapabilities() or logEnabledTasks() may have thrown.
            gpuReady = false;
            LOGGER.error("[BraleRio] Startup failed; every task will use the CPU. "
                + "The server is otherwise unaffected.", t);
        }

        // The command has to work on a CPU-fallback server too, so it is registered
        // unconditionally.
        GpuStatusCommand.register();

        // Release the GPU engine when the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("[BraleRio] Server stopping - shutting down GPU engine...");
            // Catches Throwable so a failing native shutdown cannot interrupt the server's own
            // stop sequence.
            try {
                // Shut the density backend down before the engine it uses.
                DensityIntegration.shutdown();
                GPUEngine.getInstance().shutdown();
            } catch (Throwable t) {
                LOGGER.warn("[BraleRio] GPU shutdown failed: {}", t.toString());
            }
        });
    }

    /**
     * States outright which configured tasks are live plus any task whose output is
     * deliberately not bit-identical to vanilla.
     */
    private void logEnabledTasks() {
        GPUConfig cfg = GPUConfig.getInstance();
        StringBuilder enabled = new StringBuilder();
        // Caveats are logged at WARN because they change gameplay. Notes are logged at INFO
        // because they only affect speed.
        List<String> caveats = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        // ChunkGen goes to notes, not caveats, since its output matches vanilla and only its speed
        // is in question.
        if (cfg.chunkGenEnabled) {
            enabled.append("ChunkGen ");
            notes.add("ChunkGen: terrain is bit-identical to vanilla, but measured SLOWER "
                + "than the CPU on this call pattern");
        }
        if (cfg.lightingEnabled) {
            enabled.append("Lighting ");
            caveats.add("Lighting: REPLACES vanilla lighting and matches it only ~23% of "
                + "the time; expect visibly wrong light");
        }
        if (cfg.pathfindingEnabled) {
            enabled.append("Pathfinding ");
            caveats.add("Pathfinding: mobs will not route the way vanilla routes them");
        }
        if (cfg.explosionEnabled) {
            enabled.append("Explosion ");
            caveats.add("Explosion: blocks break, but there is no entity damage, knockback, "
                + "sound or particles");
        }
        if (cfg.redstoneEnabled) {
            enabled.append("Redstone ");
            caveats.add("Redstone: only wire and directly adjacent power is modelled; "
                + "complex circuits will misbehave");
        }
        if (cfg.randomTickEnabled) {
            enabled.append("RandomTick ");
            caveats.add("RandomTick: runs IN ADDITION to vanilla, so crops, fire and ice "
                + "tick roughly twice as often");
        }
        if (cfg.structureGenEnabled) {
            enabled.append("StructureGen ");
            caveats.add("StructureGen: runs IN ADDITION to vanilla, adding ore on top of "
                + "what vanilla already placed");
        }
        if (cfg.entityPhysicsEnabled) {
            enabled.append("EntityPhysics ");
            caveats.add("EntityPhysics: runs IN ADDITION to vanilla movement, so gravity "
                + "is applied twice");
        }

        // A task name is appended only when its flag is set, so an empty builder means no task
        // flag is on.
        if (enabled.length() == 0) {
            LOGGER.info("[BraleRio] No GPU tasks are enabled - every task defaults to off. "
                + "See config/bralerio.properties for what each one trades away.");
            return;
        }

        // Every append leaves a trailing space; trim() removes the last one.
        LOGGER.info("[BraleRio] Enabled GPU tasks: {}", enabled.toString().trim());
        for (String note : notes) {
            LOGGER.info("[BraleRio]   - {}", note);
        }
        if (!caveats.isEmpty()) {
            // Shout, because these change the server's behaviour rather than just
            // making it faster.
            LOGGER.warn("[BraleRio] These tasks change server behaviour. Do not enable "
                + "them on a world you care about without a backup:");
            for (String caveat : caveats) {
                LOGGER.warn("[BraleRio]   - {}", caveat);
            }
        }
    }

    /**
     * Report a GPU task failure. A failure falls back to the CPU, so it is logged at
     * DEBUG level, or at WARN level when debugMode is on.
     */
    public static void logTaskFailure(String message, Throwable t) {
        // debugMode is read on every call, so the level follows whatever the loaded config holds
        // at that moment.
        if (GPUConfig.getInstance().debugMode) {
            LOGGER.warn(message, t);
        } else {
            LOGGER.debug(message, t);
        }
    }

    /**
     * Check if GPU is ready for offloading.
     */
    public static boolean isGPUReady() {
        // False before onInitializeServer has run, when initialize() returned false, and after a
        // failed startup.
        return gpuReady;
    }
}
