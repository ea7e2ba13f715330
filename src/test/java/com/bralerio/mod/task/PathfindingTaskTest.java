/*
 * Builds a 9×3×9 grid at offset (100, 60, -30) where 1 means passable, then cuts it with a wall at
 * x 4 that leaves a gap at z 8 and with a closed shell around local (6, 1, 2). Two PathRequests
 * are sent through PathfindingTask.executeSync. The first must succeed by the shortest way round
 * the wall, with every waypoint on a passable cell one step from the one before. The second, aimed
 * into the shell, must fail with length 0.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PathfindingTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    @Test
    void pathGoesAroundWallAndNoneEntersSealedBox() {
        int sx = 9, sy = 3, sz = 9, ox = 100, oy = 60, oz = -30;
        byte[] nav = new byte[sx * sy * sz];
        // The grid starts fully passable, and the loops below clear cells to 0.
        java.util.Arrays.fill(nav, (byte) 1);
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < 8; z++) nav[(y * sz + z) * sx + 4] = 0; // wall at x=4, gap at z=8
            for (int x = 5; x <= 7; x++)                                // shell around (6,1,2)
                for (int z = 1; z <= 3; z++)
                    if (!(x == 6 && y == 1 && z == 2)) nav[(y * sz + z) * sx + x] = 0;
        }
        // Requests use world coordinates, grid cell plus ox, oy, oz; the grid origin itself is
        // passed in Input.
        List<PathfindingTask.PathRequest> requests = List.of(
            new PathfindingTask.PathRequest(ox + 1, oy + 1, oz + 1, ox + 7, oy + 1, oz + 6, 0, 0.6f, null),
            new PathfindingTask.PathRequest(ox + 1, oy + 1, oz + 1, ox + 6, oy + 1, oz + 2, 0, 0.6f, null));
        List<PathfindingTask.PathResult> results = new PathfindingTask(engine).executeSync(
            new PathfindingTask.Input(requests, nav, nav.length, sx, sy, sz, ox, oy, oz, 400)).results;

        PathfindingTask.PathResult around = results.get(0);
        assertTrue(around.success);
        // Shortest way: 3 east and 7 south to the gap, then 3 east and 2 north: 15 steps.
        assertEquals(16, around.pathLength);
        int n = around.pathLength;
        assertArrayEquals(new int[]{ox + 1, oy + 1, oz + 1},
            new int[]{around.waypointsX[0], around.waypointsY[0], around.waypointsZ[0]});
        assertArrayEquals(new int[]{ox + 7, oy + 1, oz + 6},
            new int[]{around.waypointsX[n - 1], around.waypointsY[n - 1], around.waypointsZ[n - 1]});
        for (int i = 0; i < n; i++) {
            int x = around.waypointsX[i] - ox, y = around.waypointsY[i] - oy, z = around.waypointsZ[i] - oz;
            // Subtracting the origin turns each waypoint back into grid coordinates before nav is
            // indexed.
            assertEquals(1, nav[(y * sz + z) * sx + x], "waypoint " + i + " is passable");
            if (i > 0) assertEquals(1, Math.abs(around.waypointsX[i] - around.waypointsX[i - 1])
                + Math.abs(around.waypointsY[i] - around.waypointsY[i - 1])
                + Math.abs(around.waypointsZ[i] - around.waypointsZ[i - 1]), "one step at " + i);
        }

        // The iteration limit exceeds the reachable cells, so failing here means sealed, not cut short.
        assertFalse(results.get(1).success);
        // A failed result reports pathLength 0, so no waypoints are read for it.
        assertEquals(0, results.get(1).pathLength);
    }
}
