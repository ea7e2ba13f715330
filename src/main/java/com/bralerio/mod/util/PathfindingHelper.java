package com.bralerio.mod.util;

import com.bralerio.core.ComputePipeline;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.task.PathfindingTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Pathfinding helper for dispatching PathRequest batches to the GPU.
 *
 * <p>
 * Builds a local navigability grid from the Minecraft world (via BlockStateRegistry)
 * and runs pathfinding for multiple entities in parallel on the GPU.
 */
public class PathfindingHelper {

    /**
     * Upper bounds on the padded grid per axis. A group that exceeds them is not dispatched. The
     * grid is at most 64*48*64 = 196,608 cells, so the scratch array never grows past that.
     */
    private static final int MAX_DIM_XZ = 64;
    private static final int MAX_DIM_Y = 48;

    /** Shared pipeline reference for batched pathfinding. */
    private static volatile ComputePipeline<?, ?> pipeline;

    /**
     * Scratch navigation grid, rebuilt for every batch and only reallocated when it grows.
     */
    private static byte[] gridScratch = new byte[0];

    /**
     * Set the pipeline reference for batched pathfinding.
     */
    public static void setPipeline(ComputePipeline<?, ?> p) {
        pipeline = p;
    }

    public static ComputePipeline<?, ?> getPipeline() {
        return pipeline;
    }

    /**
     * Flush pending pathfinding requests through the pipeline as a single batched GPU dispatch.
     */
    public static void flushPathfindingBatch() {
        // Read the volatile field once so that the null check and the flush act on the same
        // pipeline.
        ComputePipeline<?, ?> p = pipeline;
        if (p != null && p.getPendingCount() > 0) {
            p.flush();
        }
    }

    /**
     * Solve a batch of PathRequests on the GPU.
     *
     * @param task     The PathfindingTask instance (shared for GPU engine access)
     * @param requests List of pathfinding requests (grouped by world internally)
     * @return List of PathResults in same order as requests
     */
    public static List<PathfindingTask.PathResult> solveBatch(
            PathfindingTask task,
            List<PathfindingTask.PathRequest> requests) {

        // A slot stays null when its request has no world, when its group's grid is too large, or
        // when fewer results come back than requests.
        PathfindingTask.PathResult[] out = new PathfindingTask.PathResult[requests.size()];

        // Group requests by world
        Map<class_1937, List<Integer>> byWorld = new HashMap<>();
        for (int i = 0; i < requests.size(); i++) {
            class_1937 w = requests.get(i).world;
            if (w == null) continue;
            // Requests without a world are never dispatched.
            byWorld.computeIfAbsent(w, k -> new ArrayList<>()).add(i);
        }

        // Solve each world group as a separate GPU dispatch
        for (Map.Entry<class_1937, List<Integer>> entry : byWorld.entrySet()) {
            class_1937 world = entry.getKey();
            List<Integer> indices = entry.getValue();

            // Compute bounding box covering all starts and goals in this group
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

            for (int idx : indices) {
                PathfindingTask.PathRequest r = requests.get(idx);
                minX = Math.min(minX, Math.min(r.startX, r.goalX));
                minY = Math.min(minY, Math.min(r.startY, r.goalY));
                minZ = Math.min(minZ, Math.min(r.startZ, r.goalZ));
                maxX = Math.max(maxX, Math.max(r.startX, r.goalX));
                maxY = Math.max(maxY, Math.max(r.startY, r.goalY));
                maxZ = Math.max(maxZ, Math.max(r.startZ, r.goalZ));
            }

            // Pad by 2 blocks for path exploration room
            minX -= 2; minY -= 2; minZ -= 2;
            maxX += 2; maxY += 2; maxZ += 2;

            // Padding is added before the size check, so starts and goals can span at most 59
            // blocks in X and Z and 43 in Y. For example, x from 10 to 20 becomes 8..22, giving
            // sizeX = 15.
            int sizeX = maxX - minX + 1;
            int sizeY = maxY - minY + 1;
            int sizeZ = maxZ - minZ + 1;

            // Skip if grid too large for GPU
            if (sizeX > MAX_DIM_XZ || sizeZ > MAX_DIM_XZ || sizeY > MAX_DIM_Y) {
                continue;
            }

            // Build navigation grid from world
            int totalBlocks = sizeX * sizeY * sizeZ;
            // This array is shared across groups and calls and only grows, so it can be longer
            // than this grid. Cells past totalBlocks hold stale data, which is why totalBlocks is
            // passed along with it.
            if (gridScratch.length < totalBlocks) {
                gridScratch = new byte[totalBlocks];
            }
            byte[] nav = gridScratch; // reuse pre-allocated array

            BlockStateRegistry registry = BlockStateRegistry.getInstance();
            byte[] passability = registry.getPassabilityTable();

            class_2338.class_2339 cursor = new class_2338.class_2339();

            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    for (int x = 0; x < sizeX; x++) {
                        cursor.method_10103(minX + x, minY + y, minZ + z);
                        class_2680 state = world.method_8320(cursor);
                        int id = registry.getGPUId(state);
                        // GPU ids beyond the passability table count as 0.
                        byte pass = (id < passability.length) ? passability[id] : 0;
                        // x varies fastest, then z, then y. With sizeX 15 and sizeZ 10, cell (x 2,
                        // y 1, z 3) lands at 150 + 45 + 2 = 197.
                        nav[y * sizeZ * sizeX + z * sizeX + x] = pass;
                    }
                }
            }

            // Collect this group's requests; coordinates are passed unchanged together with the grid origin
            List<PathfindingTask.PathRequest> localRequests = new ArrayList<>(indices.size());
            // This order fixes the result order: result i belongs to indices.get(i).
            for (int idx : indices) {
                localRequests.add(requests.get(idx));
            }

            // Run GPU pathfinding
            PathfindingTask.Input input = new PathfindingTask.Input(
                    localRequests,
                    nav,
                    totalBlocks,
                    sizeX, sizeY, sizeZ,
                    minX, minY, minZ,
                    GPUConfig.getInstance().pathfindingMaxIterations);

            PathfindingTask.Output output = task.executeSync(input);

            // Map results back to original indices
            for (int i = 0; i < indices.size() && i < output.results.size(); i++) {
                out[indices.get(i)] = output.results.get(i);
            }
        }

        // Arrays.asList gives a fixed-size list backed by out, so entries cannot be added or
        // removed.
        return Arrays.asList(out);
    }
}
