/*
 * Calls ExplosionTask synchronously on a 17-cell cube whose resistance bytes are zero except for a
 * full plane at local x 10. The returned positions are checked using the same bit packing the task
 * uses. A blast of power 4 at the cube's centre must reach the centre, the cell just before the
 * wall and a cell two away on the open side, but nothing at or beyond world x 10.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExplosionTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    // The position key ExplosionTask returns: x in bits 38-63, z in 12-37, y in 0-11.
    static long key(int x, int y, int z) {
        // The masks keep 26 bits each of x and z and 12 bits of y; for example key(8, 58, 8) is 8
        // << 38 | 8 << 12 | 58.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Test
    void raysStopAtHighResistanceWall() {
        // 17^3 grid of air with cell 0 at (0, 50, 0); centre cell (8, 58, 8); obsidian plane at x=10.
        int size = 17;
        byte[] res = new byte[size * size * size];
        for (int y = 0; y < size; y++)
            for (int z = 0; z < size; z++)
                res[(y * size + z) * size + 10] = (byte) 240; // 1200 * 0.2
        ExplosionTask.Input input = new ExplosionTask.Input(
            List.of(new ExplosionTask.ExplosionParams(8.5f, 58.5f, 8.5f, 4f)), res,
            size, size, size, 0, 50, 0, 32);
        Set<Long> hit = new ExplosionTask(engine).executeSync(input).affectedBlockPositions;

        assertTrue(hit.contains(key(8, 58, 8)), "centre");
        assertTrue(hit.contains(key(9, 58, 8)), "in front of the wall");
        assertTrue(hit.contains(key(6, 58, 8)), "two cells away on the open side");
        // Shifting right by 38 leaves x; since every x in this grid is non-negative, the plain
        // shift gives the coordinate itself.
        for (long k : hit) assertTrue((k >> 38) < 10, "nothing at or behind the wall: x=" + (k >> 38));
    }
}
