package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import net.minecraft.class_2168;
import net.minecraft.server.StandinServer;
import org.junit.jupiter.api.Test;

/**
 * Checks what starting the mods leaves behind. config/bralerio.properties must be written during
 * this JVM's run, carry its header and hold every key equal to what a fresh GPUConfig saves. The
 * engine must be available. The bralerio command's first reply line must name the device
 * capabilities.
 */
class StartTest {
    static Properties read(Path file) throws Exception {
        Properties props = new Properties();
        // Loading both files as Properties compares keys and values regardless of line order or
        // comments.
        try (Reader in = Files.newBufferedReader(file)) { props.load(in); }
        return props;
    }

    @Test
    void serverEntrypointWritesConfigStartsEngineAndRegistersCommand(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ModTestSupport.startMod();
        Path file = Path.of("config/bralerio.properties");
        // The file's modification time must be no earlier than the JVM start time, so a file left
        // over from an earlier run fails the check.
        assertTrue(Files.getLastModifiedTime(file).toMillis() >= ManagementFactory.getRuntimeMXBean().getStartTime(),
            "written by this start");
        assertTrue(Files.readString(file).startsWith("#BraleRio Configuration - GPU Server Acceleration"));
        // A fresh GPUConfig is saved to a separate file to serve as the reference for defaults.
        new GPUConfig().save(dir.resolve("defaults.properties"));
        assertEquals(read(dir.resolve("defaults.properties")), read(file), "every key at its default");
        assertTrue(GPUEngine.getInstance().isAvailable());

        StandinServer server = new StandinServer();
        List<String> lines = new ArrayList<>();
        server.command("bralerio", new class_2168(4, lines::add, server));
        assertEquals("BraleRio: " + GPUEngine.getInstance().getCapabilities(), lines.get(0));
    }
}
