/*
 * Runs LightingTask's block-light and sky-light passes on small grids laid out with x fastest,
 * then z, then y, and checks the values cell by cell. Block light from an emitter of 14 must drop
 * by one per cell and stop at a cell of opacity 15. Sky light must be 15 in open columns and 0
 * inside an opaque roof, and it must come in from the sides under that roof.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LightingTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    @Test
    void blockLightFallsByOnePerCellAndStopsAtOpaqueWall() {
        // A row of 8 cells: emitter 14 at x=0, opaque wall at x=5.
        byte[] opacity = new byte[8];
        byte[] emitters = new byte[8];
        emitters[0] = 14;
        opacity[5] = 15;
        byte[] light = new LightingTask(engine).computeBlockLight(
            new LightingTask.LightInput(opacity, emitters, null, 8, 1, 1, 32));
        // Cells 0 to 4 read 14 down to 10; the wall at 5 and every cell past it stay 0.
        assertArrayEquals(new byte[]{14, 13, 12, 11, 10, 0, 0, 0}, light);
    }

    @Test
    void skyLightReachesUnderRoofFromTheSides() {
        // 5x6x5 box with an opaque 3x3 roof at y=4 over x,z in 1..3.
        int sx = 5, sy = 6, sz = 5;
        byte[] opacity = new byte[sx * sy * sz];
        for (int x = 1; x <= 3; x++)
            for (int z = 1; z <= 3; z++)
                opacity[(4 * sz + z) * sx + x] = 15;
        byte[] sky = new LightingTask(engine).computeSkyLight(
            new LightingTask.LightInput(opacity, null, null, sx, sy, sz, 32));
        assertEquals(15, sky[(5 * sz + 2) * sx + 2], "above the roof");
        assertEquals(0, sky[(4 * sz + 2) * sx + 2], "in the roof");
        assertEquals(15, sky[(0 * sz + 0) * sx + 0], "open column");
        // (1, 2, 2) lies under the roof edge, one step from open column x 0, so it reads 14; (2,
        // 2, 2) is two steps away, so it reads 13.
        assertEquals(14, sky[(2 * sz + 2) * sx + 1], "under the roof's edge");
        assertEquals(13, sky[(2 * sz + 2) * sx + 2], "under the roof's middle");
    }
}
