package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the mod once per test JVM, as the server's "server" entrypoint does, and insists that the
 * engine runs on the OpenCL device: no job test may pass through the CPU fallback.
 */
public final class ModTestSupport {
    private static boolean started;

    private ModTestSupport() {}

    public static synchronized void startMod() {
        if (!started) {
            new BraleRio().onInitializeServer();
            started = true;
        }
        assertTrue(BraleRio.isGPUReady(), "the GPU engine must be running on the OpenCL device");
    }
}
