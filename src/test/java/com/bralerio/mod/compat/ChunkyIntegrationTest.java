package com.bralerio.mod.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.ModTestSupport;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2168;
import net.minecraft.server.StandinServer;
import org.junit.jupiter.api.Test;

/**
 * Starts a radius-1 Chunky pre-generation, ticks the server nine times, and reads the Chunky line
 * from the bralerio status reply after each tick. Progress shows the share of the nine chunks
 * done. On the ninth tick, whose error output is captured, the completion message is logged and
 * the line returns to idle.
 */
class ChunkyIntegrationTest {
    @Test
    void pregenerationProgressAndCompletionReachStatus() {
        ModTestSupport.startMod();
        StandinServer server = new StandinServer();
        List<String> lines = new ArrayList<>();
        class_2168 console = new class_2168(4, lines::add, server);
        server.command("chunky start 1", console); // 3 x 3 chunks, one per tick
        List<String> chunky = new ArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        for (int tick = 1; tick <= 9; tick++) {
            // Only the last tick's error stream is captured, since that is where the completion
            // log is expected.
            if (tick == 9) System.setErr(new PrintStream(log, true));
            try {
                server.tick();
            } finally {
                // Restored in finally, so a failing tick cannot leave System.err redirected.
                System.setErr(err);
            }
            lines.clear();
            server.command("bralerio", console);
            // orElseThrow fails the test if any tick's reply lacks a Chunky line.
            chunky.add(lines.stream().filter(line -> line.startsWith("Chunky")).findFirst().orElseThrow());
        }
        // One chunk of nine is 11.1% and eight of nine is 88.9%.
        assertEquals("Chunky: present, pre-generating (11.1%)", chunky.get(0));
        assertEquals("Chunky: present, pre-generating (88.9%)", chunky.get(7));
        assertEquals("Chunky: present, idle", chunky.get(8));
        assertTrue(log.toString().contains("[BraleRio] Chunky pre-generation finished. Density: "), log.toString());
    }
}
