/*
 * Runs five class_1408 navigations in one class_3218 with pathfindingEnabled on, and checks which
 * answers come from batched queries and which do not. A stone wall at x 5 stands between each
 * mob's start and its target at x 8, and the fifth target is boxed in on all six sides. Queries
 * that stay below cfg.pathfindingMinBatch in a tick must keep returning paths that do not reach
 * the target. Once a tick's batch reaches that size, the next call must return a path of passable
 * cells, each one step from the last, running from start to target. The end of the test checks
 * that moving a mob changes the start node and that a new target empties resultCache. The flag's
 * old value is restored in finally.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class PathfindingJobTest {
    @Test
    void batchedQueriesGetDevicePathsAroundWallButSmallBatchAndSealedTargetStayVanilla() throws Exception {
        ModTestSupport.startMod();
        GPUConfig cfg = GPUConfig.getInstance();
        boolean was = cfg.pathfindingEnabled;
        cfg.pathfindingEnabled = true;
        try {
            class_3218 world = new class_3218(1, 0, 128);
            class_2680 stone = class_2246.field_10340.method_9564();
            for (int y = 60; y <= 68; y++) // wall at x=5 from z=0 up; the grid (from z=-1) leaves a way round
                for (int z = 0; z <= 9; z++) world.method_8652(new class_2338(5, y, z), stone, 2);
            // Every face neighbour of sealed is stone, so no path can reach it.
            class_2338 sealed = new class_2338(10, 64, 2);
            for (class_2338 n : new class_2338[] {sealed.method_10078(), sealed.method_10067(), sealed.method_10084(),
                    sealed.method_10074(), sealed.method_10072(), sealed.method_10095()})
                world.method_8652(n, stone, 2);
            int count = 5;
            class_1408[] navs = new class_1408[count];
            class_1308[] mobs = new class_1308[count];
            class_2338[] targets = new class_2338[count];
            for (int i = 0; i < count; i++) {
                // Mob i stands at x 2.5, z i + 1.5, so its cell is (2, 64, i + 1), the start node
                // checked below.
                mobs[i] = new class_1308(world, 2.5, 64, i + 1.5);
                navs[i] = new class_1408(mobs[i]);
                // Each target is at x 8 on its mob's z row, on the far side of the wall; the last
                // one is sealed.
                targets[i] = i == count - 1 ? sealed : new class_2338(8, 64, i + 1);
            }
            int minBatch = cfg.pathfindingMinBatch;
            // Fewer queries than minBatch in a tick: asked again, they still get vanilla's answer.
            for (int i = 0; i < minBatch - 1; i++) navs[i].method_6348(targets[i], 32);
            // This tick has only minBatch - 1 queries queued.
            world.method_18765(() -> true);
            for (int i = 0; i < minBatch - 1; i++) assertFalse(navs[i].method_6348(targets[i], 32).reachesTarget());
            // Those repeated queries are queued again; with the rest the tick's batch reaches minBatch.
            for (int i = minBatch - 1; i < count; i++) navs[i].method_6348(targets[i], 32);
            // This tick sees the repeated queries plus the rest, which brings the batch to
            // minBatch.
            world.method_18765(() -> true);

            for (int i = 0; i < count; i++) {
                // The call after the tick is expected to return the batched result for each
                // target.
                class_11 path = navs[i].method_6348(targets[i], 32);
                if (targets[i] == sealed) {
                    assertFalse(path.reachesTarget(), "vanilla's answer stands");
                    continue;
                }
                assertTrue(path.reachesTarget(), "device path " + i);
                class_9 first = path.nodes().get(0), last = path.nodes().get(path.nodes().size() - 1);
                assertEquals(new class_2338(2, 64, i + 1), new class_2338(first.x, first.y, first.z));
                assertEquals(targets[i], new class_2338(last.x, last.y, last.z));
                class_9 prev = null;
                for (class_9 n : path.nodes()) {
                    assertTrue(world.method_8320(new class_2338(n.x, n.y, n.z)).method_26215(), "passable node");
                    // Consecutive nodes must be exactly one cell apart along a single axis.
                    if (prev != null) assertEquals(1, Math.abs(n.x - prev.x) + Math.abs(n.y - prev.y) + Math.abs(n.z - prev.z));
                    prev = n;
                }
            }

            // Paths found again; then mob 0 steps aside and mob 1 asks for another target.
            for (int i = 0; i < count; i++) navs[i].method_6348(targets[i], 32);
            world.method_18765(() -> true);
            // Moves mob 0 one cell east, to (3, 64, 1), after its path was found.
            mobs[0].method_5814(3.5, 64, 1.5);
            class_9 start = navs[0].method_6348(targets[0], 32).nodes().get(0);
            // The start node must be the mob's new cell, so the result kept from its old position
            // is not reused.
            assertEquals(new class_2338(3, 64, 1), new class_2338(start.x, start.y, start.z), "no path from where it stood");
            navs[1].method_6348(targets[2], 32);
            // resultCache is private, so it is read by reflection; after navs[1] switches from
            // targets[1] to targets[2], the map must be empty.
            Field cache = class_1408.class.getDeclaredField("resultCache");
            cache.setAccessible(true);
            assertEquals(0, ((Map<?, ?>) cache.get(navs[1])).size(), "the old target's path is dropped");
        } finally {
            cfg.pathfindingEnabled = was;
        }
    }
}
