package com.bralerio.mod.compat;

import com.bralerio.mod.density.DensityIntegration;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges BraleRio to Chunky's pre-generation progress.
 *
 * This integration subscribes to Chunky's API and exposes whether pre-generation is running and
 * how far it has got. Chunky's API is called reflectively rather than linked against. If the API
 * is absent (or its shape differs), we log one line and leave batching to adapt to load on its own.
 */
public final class ChunkyIntegration implements ModInitializer {

    /**
     * The same logger name as the density code, so the completion summary lands beside the other
     * BraleRio lines.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    private static final String CHUNKY_MOD_ID = "chunky";

    /** True while Chunky reports pre-generation in progress. */
    private static volatile boolean pregenerationRunning = false;
    /** Last reported Chunky completion percentage, 0-100. */
    private static volatile double lastProgress = 0.0;

    public static boolean isPregenerationRunning() {
        return pregenerationRunning;
    }

    public static double lastProgress() {
        return lastProgress;
    }

    public static boolean isChunkyPresent() {
        // This only reports that the mod is loaded. It does not say whether the API lookup or the
        // subscription succeeded.
        return FabricLoader.getInstance().isModLoaded(CHUNKY_MOD_ID);
    }

    @Override
    public void onInitialize() {
        // All Chunky access is reflective and wrapped, so the worst outcome is batching adapting
        // to load on its own.
        try {
            Optional<Object> api = findApi();
            if (api.isEmpty()) {
                LOGGER.info("[BraleRio] Chunky detected but its API was unavailable; batching will adapt to load on its own");
                return;
            }
            subscribe(api.get());
            LOGGER.info("[BraleRio] Chunky integration active: batching will widen during pre-generation");
        } catch (Throwable t) {
            // Any surprise in Chunky's internals must never take down the server.
            LOGGER.info("[BraleRio] Chunky integration unavailable ({}); batching will adapt to load on its own", t.toString());
        }
    }

    private static Optional<Object> findApi() throws ReflectiveOperationException {
        for (EntrypointContainer<ModInitializer> container :
                FabricLoader.getInstance().getEntrypointContainers("main", ModInitializer.class)) {
            // Entrypoints are matched by the mod that provides them. Only the first Chunky main
            // entrypoint is inspected, because the loop returns on it.
            if (!CHUNKY_MOD_ID.equals(container.getProvider().getMetadata().getId())) continue;

            Object chunkyFabric = container.getEntrypoint();
            // getMethod finds public methods only, and a missing one throws into onInitialize's
            // catch.
            Method getChunky = chunkyFabric.getClass().getMethod("getChunky");
            Object chunky = getChunky.invoke(chunkyFabric);
            if (chunky == null) return Optional.empty();

            Method getApi = chunky.getClass().getMethod("getApi");
            return Optional.ofNullable(getApi.invoke(chunky));
        }
        return Optional.empty();
    }

    private static void subscribe(Object api) throws ReflectiveOperationException {
        Consumer<Object> onProgress = event -> {
            double progress = readDouble(event, "progress");
            lastProgress = progress;
            // A report of 100 or more already marks the run finished, before the completion event
            // arrives. A missing or non-numeric progress reads as 0.0, which counts as running.
            pregenerationRunning = progress < 100.0;
        };
        Consumer<Object> onComplete = event -> {
            pregenerationRunning = false;
            lastProgress = 0.0;
            // Summarize the density work done while the run was going.
            long dispatches = DensityIntegration.dispatchCount();
            long points = DensityIntegration.pointCount();
            long failures = DensityIntegration.dispatchFailures();
            LOGGER.info("[BraleRio] Chunky pre-generation finished. Density: {} dispatches, {} samples ({} per dispatch), {} CPU fallbacks",
                    dispatches, points, dispatches == 0 ? 0 : points / dispatches, failures);
            long verified = DensityIntegration.verifiedSamples();
            if (verified > 0) {
                LOGGER.info("[BraleRio] Verification: {} samples checked against the CPU, {} mismatched (per program: {})",
                        verified, DensityIntegration.mismatches(), DensityIntegration.mismatchSummary());
            }
        };

        invokeListener(api, "onGenerationProgress", onProgress);
        invokeListener(api, "onGenerationComplete", onComplete);
    }

    private static void invokeListener(Object api, String method, Consumer<Object> listener)
            throws ReflectiveOperationException {
        // The parameter type must be exactly java.util.function.Consumer. Any other listener
        // signature throws NoSuchMethodException.
        api.getClass().getMethod(method, Consumer.class).invoke(api, listener);
    }

    private static double readDouble(Object event, String name) {
        try {
            Method accessor = event.getClass().getMethod(name);
            Object value = accessor.invoke(event);
            return value instanceof Number number ? number.doubleValue() : 0.0;
        } catch (ReflectiveOperationException e) {
            return 0.0;
        }
    }
}
