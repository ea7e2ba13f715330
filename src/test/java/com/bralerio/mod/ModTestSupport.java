package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.fabricmc.loader.impl.StandinLoader;

/**
 * Starts the mods once per test JVM through the loader's entrypoints, as the server does ("main",
 * then "server"), and insists that the engine runs on the OpenCL device: no job test may pass
 * through the CPU fallback. Tests run in target/, so ./config is target/config.
 */
public final class ModTestSupport {
    private static boolean started;

    private ModTestSupport() {}

    public static synchronized void startMod() {
        if (!started) {
            try {
                StandinLoader.instance().startMods();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        assertTrue(BraleRio.isGPUReady(), "the GPU engine must be running on the OpenCL device");
    }
}
