/*
 * Fills a stone block from x -10 to 70, y 10 to 30 and z -10 to 10, puts an obsidian wall across x
 * 41, and sets off class_9892 blasts at several centres along x, first with explosionEnabled on
 * and then with it off. Each blast's method_61737 result is compared with holes, a count of air
 * cells in a 17-cell cube around its centre, so the result must equal exactly the cells that are
 * open. A second blast in the same crater checks how cells that are already open are counted. The
 * last blast runs after finally has cleared the flag.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_9892;
import org.junit.jupiter.api.Test;

class ExplosionJobTest {
    /**
     * True when the state at (x, y, z) reports method_26215.
     */
    static boolean air(class_3218 w, int x, int y, int z) {
        return w.method_8320(new class_2338(x, y, z)).method_26215();
    }

    /** Air cells in the box around (cx, 20, 0); the box starts as solid stone. */
    static int holes(class_3218 w, int cx) {
        int n = 0;
        for (int x = cx - 8; x <= cx + 8; x++)
            for (int y = 12; y <= 28; y++)
                for (int z = -8; z <= 8; z++) if (air(w, x, y, z)) n++;
        return n;
    }

    /**
     * Adds 0.5 to each coordinate so the blast sits in the middle of cell (cx, 20, 0), and returns
     * the count from method_61737.
     */
    static int blast(class_3218 w, int cx, float power) {
        return new class_9892(w, new class_243(cx + 0.5, 20.5, 0.5), power).method_61737();
    }

    @Test
    void raysBreakABallGrowingWithPowerShieldedByObsidianCountingAirOnceVanillaWhenOff() {
        ModTestSupport.startMod();
        class_3218 w = new class_3218(1, 0, 48);
        for (int x = -10; x <= 70; x++)
            for (int y = 10; y <= 30; y++)
                for (int z = -10; z <= 10; z++) w.method_8652(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 2);
        // Overwrites the x 41 slice with obsidian, so a blast at x 40 has stone to the west and
        // obsidian one cell to the east.
        for (int y = 10; y <= 30; y++)
            for (int z = -10; z <= 10; z++) w.method_8652(new class_2338(41, y, z), class_2246.OBSIDIAN.method_9564(), 2);
        GPUConfig config = GPUConfig.getInstance();
        config.explosionEnabled = true;
        try {
            // Stand-in vanilla breaks nothing at power 6 in stone (resistance 6): these holes are the rays'.
            int small = blast(w, 0, 6);
            assertTrue(small > 0);
            assertEquals(holes(w, 0), small);
            int big = blast(w, 20, 14);
            assertEquals(holes(w, 20), big);
            assertTrue(big > small);
            // At power 14 the opening must reach exactly two cells along each axis: offsets of ±2
            // must be air and ±3 must still be stone.
            for (int d : new int[]{-3, -2, 2, 3}) {
                boolean reached = Math.abs(d) == 2;
                assertEquals(reached, air(w, 20 + d, 20, 0), "x " + d);
                assertEquals(reached, air(w, 20, 20 + d, 0), "y " + d);
                assertEquals(reached, air(w, 20, 20, d), "z " + d);
            }
            // Again in the crater: every crater cell is reached again and counted once with the new holes.
            int again = blast(w, 20, 14);
            assertEquals(holes(w, 20), again);
            // Because holes(w, 20) now spans the old crater and the new cells, equality above
            // together with this check means the return value includes the reopened cells.
            assertTrue(again > big);
            blast(w, 40, 14);
            // x 38 is two cells west of the centre, the distance shown reachable at power 14
            // above.
            assertTrue(air(w, 38, 20, 0), "open side");
            assertFalse(air(w, 41, 20, 0), "obsidian wall");
            assertFalse(air(w, 42, 20, 0), "stone behind the wall");
        } finally {
            config.explosionEnabled = false;
        }
        // Runs after the flag is off, with a lower power of 8; cell (66, 20, 0) is six cells east
        // of the centre and must be open.
        int vanilla = blast(w, 60, 8);
        assertEquals(holes(w, 60), vanilla);
        assertTrue(air(w, 66, 20, 0), "vanilla ball of radius 8");
    }
}
