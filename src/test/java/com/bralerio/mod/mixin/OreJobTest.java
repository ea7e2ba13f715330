/*
 * Fills chunk (0, 0) with the fixed pattern from before, runs class_2794's method_12102 on it with
 * structureGenEnabled on, and then scans x and z from -4 to 19 and y from -64 to 127 for blocks
 * whose name ends in _ore. Each ore found must stand where before placed stone or deepslate, and
 * it must carry the deepslate_ prefix exactly when its y is below 0. Two runs with seed 42 must
 * produce identical maps, and the flag is cleared in finally.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_5138;
import org.junit.jupiter.api.Test;

class OreJobTest {
    /** What chunk (0, 0) holds before generation: deepslate, then stone with dirt through it, up to y 64. */
    static class_2248 before(int x, int y, int z) {
        // Cells outside the chunk or above y 64 start as field_10124, which the check in ores
        // rejects if an ore appears there.
        if (x < 0 || x > 15 || z < 0 || z > 15 || y > 64) return class_2246.field_10124;
        // Cells where x + y + z is a multiple of 4 get field_10566; for example (1, 2, 1) sums to
        // 4, so that cell is one an ore must not replace.
        return y < -32 ? class_2246.field_28888 : ((x + y + z) & 3) == 0 ? class_2246.field_10566 : class_2246.field_10340;
    }

    /** Runs the feature step on a fresh world and returns every ore around the chunk by position. */
    static Map<String, String> ores(long seed) {
        class_3218 world = new class_3218(seed, -64, 192);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = -64; y <= 64; y++) world.method_8652(new class_2338(x, y, z), before(x, y, z).method_9564(), 2);
        new class_2794().method_12102(world, world.loadChunk(0, 0), new class_5138());
        // Keys are "x,y,z" strings kept sorted by the TreeMap, so a failing comparison prints both
        // maps in the same order.
        Map<String, String> ores = new TreeMap<>();
        for (int x = -4; x < 20; x++)
            for (int z = -4; z < 20; z++)
                for (int y = -64; y < 128; y++) {
                    String name = world.method_8320(new class_2338(x, y, z)).method_26204().method_63499();
                    if (!name.endsWith("_ore")) continue;
                    class_2248 was = before(x, y, z);
                    assertTrue(was == class_2246.field_10340 || was == class_2246.field_28888, name + " replaced " + was);
                    // The prefix depends on y alone: cells from y -32 to -1 started as stone, yet
                    // an ore there must still be deepslate_.
                    assertEquals(y < 0, name.startsWith("deepslate_"), name + " at y " + y);
                    ores.put(x + "," + y + "," + z, name);
                }
        return ores;
    }

    @Test
    void oresReplaceOnlyStoneAndDeepslateBelowTheSurfaceAndRepeatForTheSameSeed() {
        ModTestSupport.startMod();
        GPUConfig config = GPUConfig.getInstance();
        config.structureGenEnabled = true;
        try {
            Map<String, String> ores = ores(42);
            // At least four distinct ore names must appear for this seed.
            assertTrue(new HashSet<>(ores.values()).size() >= 4, "several kinds: " + new HashSet<>(ores.values()));
            // Reads the y part of each key; an ore below y -32 means a field_28888 cell was
            // replaced.
            assertTrue(ores.keySet().stream().anyMatch(p -> Integer.parseInt(p.split(",")[1]) < -32), "deepslate replaced");
            assertEquals(ores, ores(42));
        } finally {
            config.structureGenEnabled = false;
        }
    }
}
