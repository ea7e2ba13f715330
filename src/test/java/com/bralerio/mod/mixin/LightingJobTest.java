/*
 * Loads a 3×3 block of chunks in a class_3218 and builds several light sources in it: a closed
 * stone room with glowstone inside chunk (0, 0), a stone roof slab, and glowstone just over the
 * western chunk border. It then runs the world's class_3227 through method_17310 on chunk (0, 0)
 * and reads nibble arrays back with stored. The expected values show block light dropping by one
 * per cell from 15, walls stopping it, light crossing into the neighbour's section, and sky light
 * reaching under the slab from its sides. A chunk loaded with no neighbours must be reported by
 * litByVanilla and have nothing stored. lightingEnabled is cleared in finally.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2804;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_4076;
import org.junit.jupiter.api.Test;

class LightingJobTest {
    /**
     * Places b's default state at (x, y, z).
     */
    static void set(class_3218 w, int x, int y, int z, class_2248 b) {
        w.method_8652(new class_2338(x, y, z), b.method_9564(), 2);
    }

    @Test
    void roomEmitterSkyRoofAndBorderLitOnDeviceMissingNeighbourLeftToVanilla() {
        ModTestSupport.startMod();
        GPUConfig config = GPUConfig.getInstance();
        config.lightingEnabled = true;
        try {
            class_3218 w = new class_3218(1, 0, 32);
            // Loads chunks -1 to 1 on both axes, so chunk (0, 0) has all eight neighbours loaded.
            for (int cx = -1; cx <= 1; cx++)
                for (int cz = -1; cz <= 1; cz++) w.loadChunk(cx, cz);
            // Closed stone room, walls at 2 and 8 on x and z, 1 and 7 on y; glowstone at (5,4,5).
            for (int x = 2; x <= 8; x++)
                for (int y = 1; y <= 7; y++)
                    for (int z = 2; z <= 8; z++)
                        if (x == 2 || x == 8 || y == 1 || y == 7 || z == 2 || z == 8) set(w, x, y, z, class_2246.field_10340);
            set(w, 5, 4, 5, class_2246.GLOWSTONE);
            for (int x = 10; x <= 12; x++)
                for (int z = 10; z <= 12; z++) set(w, x, 12, z, class_2246.field_10340); // roof slab
            set(w, -1, 20, 8, class_2246.GLOWSTONE); // in the west neighbour, next to the border
            class_3227 provider = w.lightingProvider();
            // join waits for the work started by method_17310 before anything is read.
            provider.method_17310(w.chunk(0, 0), false).join();

            class_1923 pos = new class_1923(0, 0);
            assertFalse(provider.litByVanilla(pos));
            // Section index 0 holds the room; index 1 holds y 20, where the border glowstone
            // appears at local y 4 in the checks below.
            class_2804 block0 = provider.stored(class_1944.field_9282, class_4076.method_18681(pos, 0));
            class_2804 block1 = provider.stored(class_1944.field_9282, class_4076.method_18681(pos, 1));
            class_2804 sky0 = provider.stored(class_1944.field_9284, class_4076.method_18681(pos, 0));
            assertEquals(15, block0.get(5, 4, 5), "at the emitter");
            assertEquals(14, block0.get(6, 4, 5));
            // (3, 4, 4) is two cells away on x and one on z, three steps in all, so 15 - 3 = 12.
            assertEquals(12, block0.get(3, 4, 4), "three blocks away");
            assertEquals(0, block0.get(1, 4, 5), "beyond the wall");
            assertEquals(0, block0.get(5, 4, 9), "beyond the wall");
            // The glowstone at x -1 is one step from local x 0 of chunk (0, 0), which gives 14,
            // and then 13 at x 1.
            assertEquals(14, block1.get(0, 4, 8), "across the chunk border");
            assertEquals(13, block1.get(1, 4, 8));
            assertEquals(15, sky0.get(0, 5, 0), "open sky");
            // (11, 11, 11) is directly under the middle of the slab at y 12; the nearest open
            // column is two steps to the side, at x 9, so it reads 15 - 2 = 13.
            assertEquals(13, sky0.get(11, 11, 11), "under the roof slab");
            assertEquals(0, sky0.get(5, 4, 5), "in the closed room");

            // Chunk (5, 5) is far from the loaded 3×3 block, so none of its neighbours is loaded.
            w.loadChunk(5, 5); // no neighbours
            provider.method_17310(w.chunk(5, 5), false).join();
            class_1923 lone = new class_1923(5, 5);
            assertTrue(provider.litByVanilla(lone));
            assertNull(provider.stored(class_1944.field_9282, class_4076.method_18681(lone, 0)));
        } finally {
            config.lightingEnabled = false;
        }
    }
}
