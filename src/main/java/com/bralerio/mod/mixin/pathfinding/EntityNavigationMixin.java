package com.bralerio.mod.mixin.pathfinding;

import com.bralerio.core.ComputePipeline;
import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.PathfindingTask;
import com.bralerio.mod.util.PathfindingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1408;
import net.minecraft.class_2338;
import net.minecraft.class_9;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts Minecraft's pathfinding to use GPU-accelerated A*.
 *
 * Strategy: Cache-first optimistic execution.
 *
 * When AI queries a path to a target, we check the cache for a precomputed result
 * from a previous GPU batch run. If found, return it immediately (zero latency).
 * If not found, queue an async GPU request so the result is ready for the next query.
 *
 * This means the first query to a NEW target uses vanilla A*, but subsequent queries
 * to that same target use the GPU result.
 */
@Mixin(class_1408.class)
public abstract class EntityNavigationMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    @Shadow @Final
    protected class_1308 field_6684; // The entity

    // --- Cache keyed by (entityId, targetPacked) -> PathResult ---
    // One per navigation, so it goes with its mob when the mob dies or unloads.
    private final Map<Long, PathfindingTask.PathResult> resultCache = new ConcurrentHashMap<>();

    @Inject(method = "method_6348", at = @At("HEAD"), cancellable = true)
    private void gpuFindPath(class_2338 target, int distance, CallbackInfoReturnable<class_11> cir) {
        // Both switches are read on every call, so a config change takes effect on the next query.
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().pathfindingEnabled) return;

        try {
            // The null check is repeated inside the synchronized initPipeline, so concurrent first
            // calls still build only one pipeline.
            if (pipeline == null) initPipeline();

            int entityId = field_6684.method_5628();
            // The key ignores the distance argument, so queries that differ only in distance share
            // one cache entry.
            long key = cacheKey(entityId, target);

            // Check if we have a cached GPU result for this exact query
            PathfindingTask.PathResult cached = resultCache.remove(key);
            // Results for other targets are stale once the mob asks for this one.
            resultCache.clear();
            class_2338 entityPos = field_6684.method_24515();
            // The entry was taken out with remove, so each GPU result serves at most one query. A
            // failed or empty result is dropped, and vanilla runs for this call. So is a path
            // from where the mob stood before it moved, which would lead it back there.
            if (cached != null && cached.success && cached.pathLength > 0
                    && cached.waypointsX[0] == entityPos.method_10263()
                    && cached.waypointsY[0] == entityPos.method_10264()
                    && cached.waypointsZ[0] == entityPos.method_10260()) {
                // Waypoint arrays must hold at least pathLength entries. Nodes keep the array
                // order from index 0 upward.
                ArrayList<class_9> nodes = new ArrayList<>(cached.pathLength);
                for (int i = 0; i < cached.pathLength; i++) {
                    nodes.add(new class_9(
                        cached.waypointsX[i], cached.waypointsY[i], cached.waypointsZ[i]));
                }
                class_11 path = new class_11(nodes, target, true);
                // Setting a return value on a cancellable HEAD inject skips the original method.
                cir.setReturnValue(path);
                return;
            }

            // No cache hit -- let vanilla handle this call, but queue GPU async
            PathfindingTask.PathRequest request = new PathfindingTask.PathRequest(
                entityPos.method_10263(), entityPos.method_10264(), entityPos.method_10260(),
                target.method_10263(), target.method_10264(), target.method_10260(),
                0,
                field_6684.method_49476(), field_6684.method_73183()
            );

            // Fire-and-forget: result will be cached for future queries
            CompletableFuture<PathfindingTask.PathResult> future = pipeline.enqueue(request);
            // This can run on whichever thread completes the future, hence the concurrent map.
            // Unsuccessful results are never stored, and a stored result stays until the mob's
            // next query.
            future.thenAccept(result -> {
                if (result != null && result.success) {
                    resultCache.put(key, result);
                }
            });

            // Don't cancel - vanilla A* runs as normal for this call.
            // GPU result will be available next time this target is queried.

        } catch (Throwable e) {
            // Because no return value was set, vanilla pathfinding still runs after any failure
            // here, including one during pipeline setup.
            BraleRio.logTaskFailure("[BraleRio] Pathfinding GPU enqueue failed", e);
        }
    }

    /** Create a long key from entity ID and target block position. */
    private static long cacheKey(int entityId, class_2338 target) {
        // Example: entity id 5 becomes 0x0000000500000000 before the XOR. If packGoal sets bits in
        // the upper half, keys from different entities can coincide.
        return ((long) entityId << 32) ^ PathfindingTask.packGoal(
            target.method_10263(), target.method_10264(), target.method_10260());
    }

    // --- Pipeline ---

    private static ComputePipeline<PathfindingTask.PathRequest, PathfindingTask.PathResult> pipeline;

    /**
     * The task and the minimum batch size are fixed when the pipeline is built. Later changes to
     * pathfindingMinBatch don't affect it.
     */
    private static synchronized void initPipeline() {
        if (pipeline != null) return;
        GPUEngine engine = GPUEngine.getInstance();
        PathfindingTask task = new PathfindingTask(engine);
        pipeline = new ComputePipeline<>(new ComputePipeline.BatchProcessor<>() {
            @Override
            public List<PathfindingTask.PathResult> processBatch(List<PathfindingTask.PathRequest> requests) {
                return PathfindingHelper.solveBatch(task, requests);
            }
        }, GPUConfig.getInstance().pathfindingMinBatch);
        // The helper receives the same pipeline instance that this mixin enqueues to.
        PathfindingHelper.setPipeline(pipeline);
    }
}
