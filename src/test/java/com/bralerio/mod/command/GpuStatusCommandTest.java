package com.bralerio.mod.command;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2168;
import net.minecraft.server.StandinServer;
import org.junit.jupiter.api.Test;

/**
 * Runs the bralerio command on a started server and checks its reply lines. The device
 * capabilities come first, then the enabled tasks, a Chunky status line, and a closing note on
 * where settings live. A source at a lower level gets only the unknown-command reply.
 */
class GpuStatusCommandTest {
    @Test
    void consoleGetsStatusLinesForConfigurationAndLowLevelsAreRefused() {
        ModTestSupport.startMod();
        StandinServer server = new StandinServer();
        GPUConfig cfg = GPUConfig.getInstance();
        List<String> lines = new ArrayList<>();
        cfg.lightingEnabled = true;
        cfg.redstoneEnabled = true;
        // The flags are reset in finally because the config instance is shared by every test in
        // the same JVM.
        try {
            server.command("bralerio", new class_2168(4, lines::add, server));
        } finally {
            cfg.lightingEnabled = false;
            cfg.redstoneEnabled = false;
        }
        assertEquals("BraleRio: " + GPUEngine.getInstance().getCapabilities(), lines.get(0));
        // Only the two flags set above are listed, in this order.
        assertEquals("Enabled tasks: lighting redstone", lines.get(1));
        assertTrue(lines.contains("Chunky: present, idle"), lines.toString());
        assertEquals("Settings live in config/bralerio.properties and apply at restart.", lines.get(lines.size() - 1));

        List<String> refused = new ArrayList<>();
        // Level 1 is refused; the command is reported as unknown rather than as a permission
        // error.
        server.command("bralerio", new class_2168(1, refused::add, server));
        assertEquals(List.of("Unknown or incomplete command: bralerio"), refused);
    }
}
