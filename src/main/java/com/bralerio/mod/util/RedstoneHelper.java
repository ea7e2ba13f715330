package com.bralerio.mod.util;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.RedstoneTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2457;
import net.minecraft.class_2680;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redstone helper that batches redstone wire updates and dispatches
 * power propagation to the GPU.
 *
 * <p>Pending redstone positions are collected, the connected wire network
 * around them is scanned into a graph, and the graph is solved in one GPU pass.
 */
public class RedstoneHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    /**
     * Each call on this list is synchronized on its own. The copy-and-clear in
     * flushRedstoneUpdates holds the list's lock, so no add lands between the copy and the clear.
     */
    private static final List<class_2338> pendingUpdates =
        Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so other threads see the flag. It stays true for the whole scan, solve and
     * write-back.
     */
    private static volatile boolean processingBatch = false;

    /**
     * Returns true if the redstone batch is currently being processed.
     */
    public static boolean isProcessingBatch() {
        return processingBatch;
    }

    /**
     * Adds a changed redstone position to the pending list.
     */
    public static void addPendingUpdate(class_2338 pos) {
        pendingUpdates.add(pos);
    }

    /**
     * Flush all pending redstone updates as one GPU dispatch.
     */
    public static void flushRedstoneUpdates(class_1937 world) {
        if (pendingUpdates.isEmpty()) return;
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().redstoneEnabled) {
            // When the GPU is not ready or redstone is disabled, pending positions are discarded
            // rather than kept for a later flush.
            pendingUpdates.clear();
            return;
        }

        // Copy and clear pending list
        List<class_2338> updates;
        synchronized (pendingUpdates) {
            updates = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
        }

        try {
            processingBatch = true;

            // Scan around each changed position to build a redstone graph
            Set<class_2338> scanned = new HashSet<>();
            List<class_2338> components = new ArrayList<>();

            for (class_2338 pos : updates) {
                scanRedstoneNetwork(world, pos, scanned, components);
            }

            // Returning here still runs the finally block, which clears processingBatch.
            if (components.isEmpty()) return;

            int n = components.size();
            int[] power = new int[n];
            byte[] types = new byte[n];
            // Each node has six slots in the order of dirs below. A slot stays -1 when that
            // neighbour is not a node of this graph.
            int[] neighbors = new int[n * 6];
            byte[] sources = new byte[n];
            int[] sourcePower = new int[n];

            // Build node-to-index map
            Map<class_2338, Integer> posToIdx = new HashMap<>();
            for (int i = 0; i < n; i++) {
                posToIdx.put(components.get(i), i);
            }
            Arrays.fill(neighbors, -1);

            for (int i = 0; i < n; i++) {
                class_2338 pos = components.get(i);
                class_2680 state = world.method_8320(pos);
                // The block is read again here. If it is no longer class_2457, its type, power and
                // source stay at their zero defaults.
                if (state.method_26204() instanceof class_2457) {
                    types[i] = 0; // wire
                    power[i] = state.method_11654(class_2457.field_11432);

                    // Check if wire receives power from external sources
                    class_2457 wire = (class_2457) state.method_26204();
                    int injected = wire.method_61746(world, pos);
                    if (injected > 0) {
                        sources[i] = 1;
                        // Injected power is capped at 15.
                        sourcePower[i] = Math.min(15, injected);
                    }
                }

                // Neighbour slots follow this array's order, not the order in which the scan
                // queues neighbours.
                class_2338[] dirs = {
                    pos.method_10078(), pos.method_10067(), pos.method_10084(),
                    pos.method_10074(), pos.method_10072(), pos.method_10095()
                };
                for (int d = 0; d < 6; d++) {
                    Integer neighborIdx = posToIdx.get(dirs[d]);
                    if (neighborIdx != null) {
                        neighbors[i * 6 + d] = neighborIdx;
                    }
                }
            }

            // Solve on GPU
            GPUEngine engine = GPUEngine.getInstance();
            RedstoneTask task =
                new RedstoneTask(engine);
            RedstoneTask.RedstoneNetwork network =
                new RedstoneTask.RedstoneNetwork(
                    power, types, neighbors, sources, sourcePower, n);
            int[] newPower = task.solve(network, 15);

            // Apply results back to world
            for (int i = 0; i < n; i++) {
                // Only nodes whose power changed are written, and only if the block is still
                // class_2457 when read again.
                if (newPower[i] != power[i]) {
                    class_2338 pos = components.get(i);
                    class_2680 state = world.method_8320(pos);
                    if (state.method_26204() instanceof class_2457) {
                        // Set POWER without causing cascade (flags=2)
                        world.method_8652(pos,
                            state.method_11657(class_2457.field_11432, newPower[i]),
                            2);
                    }
                }
            }

        } catch (Exception e) {
            // On any failure the batch is lost, since its positions were already removed from the
            // pending list.
            LOGGER.warn("[BraleRio] Redstone GPU failed: " + e.getMessage());
        } finally {
            processingBatch = false;
        }
    }

    /**
     * BFS scan for all continuous redstone wire components starting from {@code start}.
     */
    private static void scanRedstoneNetwork(
            class_1937 world, class_2338 start,
            Set<class_2338> scanned, List<class_2338> components) {

        // Positions that are not class_2457 are also marked scanned. They end the search on that
        // side and are not read again during this flush.
        if (scanned.contains(start)) return;

        Deque<class_2338> queue = new LinkedList<>();
        queue.add(start);

        while (!queue.isEmpty()) {
            class_2338 pos = queue.poll();
            if (scanned.contains(pos)) continue;

            scanned.add(pos);

            class_2680 state = world.method_8320(pos);
            if (!(state.method_26204() instanceof class_2457)) continue;

            components.add(pos);

            // Explore all 6 neighbors (redstone uses 3D adjacency)
            queue.add(pos.method_10078());
            queue.add(pos.method_10067());
            queue.add(pos.method_10095());
            queue.add(pos.method_10072());
            queue.add(pos.method_10084());
            queue.add(pos.method_10074());
        }
    }
}
