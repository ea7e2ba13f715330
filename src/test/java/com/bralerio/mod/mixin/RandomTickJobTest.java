/*
 * Fills whole 16×16×16 chunk sections in a class_3218 with wheat or with fire at age 15, adds a
 * class_3222 at (8, 20, 8), and runs forty ticks with randomTickEnabled on. It then sums property
 * values and counts blocks in each section. Wheat under open sky in the player's chunk must have
 * gained age, while wheat under a stone roof and wheat three chunks away must stay at 0. The fire
 * section must have lost some blocks. The flag is cleared in finally.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class RandomTickJobTest {
    /** Fills chunk (cx, cz) from y 0 to 15 with the state. */
    static void fill(class_3218 world, int cx, int cz, class_2680 state) {
        // i walks the 4096 cells, with bits 0–3 giving x, bits 4–7 giving z and bits 8–11 giving
        // y; for example i = 273 is (1, 1, 1) inside the chunk.
        for (int i = 0; i < 4096; i++)
            world.method_8652(new class_2338(cx * 16 + (i & 15), i >> 8, cz * 16 + (i >> 4 & 15)), state, 2);
    }

    /** Sum of the ages of the chunk's lowest section, and the number of its non-air blocks. */
    static int[] ages(class_3218 world, int cx, int cz) {
        int[] sum = new int[2];
        for (int i = 0; i < 4096; i++) {
            class_2680 s = world.method_8320(new class_2338(cx * 16 + (i & 15), i >> 8, cz * 16 + (i >> 4 & 15)));
            // Skipping air means sum[1] counts only blocks still present, which the fire check
            // reads.
            if (s.method_26215()) continue;
            sum[1]++;
            // Adds each property value of the state, cast to Integer, so the total rises whenever
            // any of them grows.
            s.method_11656().forEach((p, v) -> sum[0] += (Integer) v);
        }
        return sum;
    }

    @Test
    void litCropsNearPlayersAgeDarkOrFarOnesDoNotAndFireBurnsOut() {
        ModTestSupport.startMod();
        GPUConfig config = GPUConfig.getInstance();
        config.randomTickEnabled = true;
        try {
            class_3218 world = new class_3218(1, 0, 32);
            class_2680 wheat = class_2246.WHEAT.method_9564();
            fill(world, 0, 0, wheat);                      // in sky light
            fill(world, 1, 0, wheat);                      // under a stone roof at y 20
            for (int x = 16; x < 32; x++)
                for (int z = 0; z < 16; z++) world.method_8652(new class_2338(x, 20, z), class_2246.field_10340.method_9564(), 2);
            class_2680 fire = class_2246.FIRE.method_9564();
            @SuppressWarnings("unchecked")
            class_2769<Integer> age = (class_2769<Integer>) fire.method_11656().keySet().iterator().next();
            fill(world, 0, 1, fire.method_11657(age, 15));
            // Chunk x 3 is three chunks from the player's chunk 0.
            fill(world, 3, 0, wheat);                      // beyond simulation distance 2
            world.addEntity(new class_3222(world, 8, 20, 8));
            // Forty ticks give random ticks many chances to reach the filled sections.
            for (int t = 0; t < 40; t++) world.method_18765(() -> true);
            assertTrue(ages(world, 0, 0)[0] > 0, "lit wheat near the player grew");
            assertEquals(0, ages(world, 1, 0)[0], "wheat in the dark");
            assertEquals(0, ages(world, 3, 0)[0], "wheat beyond simulation distance");
            // Fewer than 4096 non-air cells means at least one fire block has gone.
            assertTrue(ages(world, 0, 1)[1] < 4096, "fire burnt out");
        } finally {
            config.randomTickEnabled = false;
        }
    }
}
