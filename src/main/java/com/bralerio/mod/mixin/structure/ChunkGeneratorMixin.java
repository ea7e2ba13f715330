/*
 * Before vanilla feature generation runs for a chunk, samples the chunk's column heights and
 * passes them, with the world seed and a fixed sea level of 63, to a synchronous GPU task. The
 * task's placement list is then turned into small clusters of ore blocks written straight into the
 * world. The injection never cancels, so vanilla generation always continues afterwards, including
 * after a logged failure.
 */
package com.bralerio.mod.mixin.structure;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.StructureGenTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_5138;
import net.minecraft.class_5281;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts chunk generation for GPU-accelerated ore placement.
 *
 * Strategy: before feature generation, build a heightmap of the chunk, let the GPU
 * compute a placement list for it, and place small ore veins at the ore placements.
 * Non-ore placements are skipped.
 *
 * The GPU task runs synchronously; on failure the error is logged and vanilla
 * generation proceeds.
 */
@Mixin(class_2794.class)
public abstract class ChunkGeneratorMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    /**
     * Shared by all generator instances and threads; it only advances while performance logging is
     * on, because the && in the log check skips the increment otherwise.
     */
    private static final AtomicInteger chunkCounter = new AtomicInteger();

    @Inject(method = "method_12102",
            at = @At("HEAD"))
    private void gpuPrecomputeFeatures(class_5281 world, class_2791 chunk, class_5138 structureAccessor, CallbackInfo ci) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().structureGenEnabled) return;

        try {
            GPUEngine engine = GPUEngine.getInstance();
            StructureGenTask task = new StructureGenTask(engine);

            int chunkX = chunk.method_12004().field_9181;
            int chunkZ = chunk.method_12004().field_9180;

            // Build heightmap for this chunk
            int[] heightmap = new int[256]; // 16x16
            // Columns use chunk-local x and z from 0 to 15, scanning each from the top build
            // height down to the bottom. The first non-air y is stored at index z*16+x. A column
            // with no solid block keeps the default 0.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Find surface height (simplified: top non-air block)
                    for (int y = chunk.method_31607() + chunk.method_31605() - 1;
                         y >= chunk.method_31607(); y--) {
                        if (!chunk.method_8320(new class_2338(x, y, z))
                                .method_26215()) { // not air
                            heightmap[z * 16 + x] = y;
                            break;
                        }
                    }
                }
            }

            // One chunk per call, so each coordinate array holds a single entry.
            StructureGenTask.Input input = new StructureGenTask.Input(
                new int[]{chunkX},
                new int[]{chunkZ},
                heightmap,
                world.method_8412(), // world seed
                63 // sea level
            );

            StructureGenTask.Output output = task.executeSync(input);
            // Index 0 matches the single chunk sent in the input.
            List<StructureGenTask.FeaturePlacement> placements =
                output.placementsPerChunk[0];

            // Apply ore vein placements
            int placedCount = 0;
            for (StructureGenTask.FeaturePlacement placement : placements) {
                // Only types 0 to 7 map to ores below; a negative type passes this check but falls
                // to the null default and places nothing.
                if (placement.featureType >= 8) {
                    // Not an ore: skipped here
                    continue;
                }
                
                // Ore vein: place a cluster of blocks around the placement position
                int hash = placement.x * 73856093 ^ placement.y * 19349663 ^ placement.z * 83492791;
                // Masking the sign bit keeps the remainder non-negative, so veins hold 3 to 8
                // blocks; a placement at (0,0,0) gives hash 0 and size 3.
                int veinSize = 3 + (hash & 0x7FFFFFFF) % 6;
                
                for (int i = 0; i < veinSize; i++) {
                    int dx = 0, dy = 0, dz = 0;
                    if (i > 0) {
                        // Block 0 is the placement itself. Other blocks take each offset from
                        // separate bit groups of this hash: for hash 0 and i=1, 48611 gives dx=1,
                        // dy=1, dz=-1. A negative hash yields remainders down to -2, so offsets
                        // can reach -3. Repeated offsets make some vein blocks hit the same
                        // position.
                        int offsetHash = hash ^ (i * 48611);
                        dx = (offsetHash % 3) - 1;
                        dy = ((offsetHash >> 4) % 3) - 1;
                        dz = ((offsetHash >> 8) % 3) - 1;
                    }
                    
                    int bx = placement.x + dx;
                    int by = placement.y + dy;
                    int bz = placement.z + dz;

                    // Only place ores in stone or deepslate.
                    class_2338 pos = new class_2338(bx, by, bz);
                    class_2680 existing = world.method_8320(pos);
                    boolean isStone = existing.method_27852(class_2246.field_10340);
                    boolean isDeepslate = existing.method_27852(class_2246.field_28888);

                    // Non-stone targets such as air, water or other ores are left untouched and
                    // not counted.
                    if (isStone || isDeepslate) {
                        boolean useDeepslate = by < 0; // Simple heuristic: deepslate variants below Y=0
                        
                        // Each type picks a deepslate or regular block pair; the choice depends
                        // only on the block's y, not on what it replaces.
                        class_2680 oreBlock = switch (placement.featureType) {
                            case 0 -> (useDeepslate ? class_2246.field_29219 : class_2246.field_10418).method_9564();
                            case 1 -> (useDeepslate ? class_2246.field_29027 : class_2246.field_10212).method_9564();
                            case 2 -> (useDeepslate ? class_2246.field_29026 : class_2246.field_10571).method_9564();
                            case 3 -> (useDeepslate ? class_2246.field_29029 : class_2246.field_10442).method_9564();
                            case 4 -> (useDeepslate ? class_2246.field_29028 : class_2246.field_10090).method_9564();
                            case 5 -> (useDeepslate ? class_2246.field_29030 : class_2246.field_10080).method_9564();
                            case 6 -> (useDeepslate ? class_2246.field_29220 : class_2246.field_10013).method_9564();
                            case 7 -> (useDeepslate ? class_2246.field_29221 : class_2246.field_27120).method_9564();
                            default -> null;
                        };

                        if (oreBlock != null) {
                            world.method_8652(pos, oreBlock, 2); // Flag 2: no neighbor updates
                            placedCount++;
                        }
                    }
                }
            }

            int chunkNumber;
            // Logs every 50th counted chunk; placedCount counts writes, so a position set twice
            // counts twice.
            if (GPUConfig.getInstance().logPerformance && (chunkNumber = chunkCounter.incrementAndGet()) % 50 == 0) {
                LOGGER.info("[BraleRio] Placed " + placedCount + " ore blocks from " + placements.size() +
                          " GPU placements for chunk [" + chunkX + ", " + chunkZ + "] (chunk #" + chunkNumber + ")");
            }

        } catch (Throwable e) {
            // Blocks already placed before the failure stay in the world.
            BraleRio.logTaskFailure("[BraleRio] Structure gen GPU failed: ", e);
        }
    }
}
