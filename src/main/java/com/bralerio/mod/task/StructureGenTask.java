/*
 * Computes feature placement candidates for a batch of chunks on the GPU. Chunk coordinates and
 * the heightmap are uploaded, then compute_feature_positions runs with one work-item per chunk and
 * feature type. The single output buffer is read back and unpacked into per-chunk lists of
 * FeaturePlacement. Device buffers go back to the pool in a finally block, so they return even
 * when a call throws.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Executes GPU structure generation for multiple chunks at once.
 *
 * For each chunk, computes feature placement candidates
 * (feature type plus x, y, z position).
 *
 * The GPU kernel runs one work-item per (chunk, feature_type) pair,
 * producing up to MAX_PLACEMENTS_PER_CHUNK candidates each.
 */
public class StructureGenTask {
    /**
     * Each chunk and feature slot in the output buffer has room for this many x, y, z triples, and
     * counts read back are capped to it.
     */
    public static final int MAX_PLACEMENTS_PER_CHUNK = 256;
    public static final int NUM_FEATURE_TYPES = 12;

    private final GPUEngine engine;

    public StructureGenTask(GPUEngine engine) {
        this.engine = engine;
    }

    public static class FeaturePlacement {
        public final int featureType;
        public final int x, y, z;

        public FeaturePlacement(int featureType, int x, int y, int z) {
            this.featureType = featureType;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * The batch size comes from chunkX, so chunkZ must be at least that long; the heightmap is
     * uploaded whole, and its length sets its own buffer size.
     */
    public static class Input {
        public final int[] chunkX;
        public final int[] chunkZ;
        public final int[] heightmap;
        public final long worldSeed;
        public final int seaLevel;

        public Input(int[] chunkX, int[] chunkZ, int[] heightmap,
                     long worldSeed, int seaLevel) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.heightmap = heightmap;
            this.worldSeed = worldSeed;
            this.seaLevel = seaLevel;
        }

        public int numChunks() { return chunkX.length; }
    }

    public static class Output {
        /** placementsPerChunk[chunkIdx] = list of FeaturePlacements */
        public final List<FeaturePlacement>[] placementsPerChunk;

        @SuppressWarnings("unchecked")
        public Output(int numChunks) {
            // Java cannot create a generic array directly, so a raw List array is cast and the
            // warning suppressed. Every chunk gets an empty list up front, so a chunk with no
            // candidates yields an empty list rather than null.
            placementsPerChunk = (List<FeaturePlacement>[]) new List[numChunks];
            for (int i = 0; i < numChunks; i++) {
                placementsPerChunk[i] = new ArrayList<>();
            }
        }
    }

    /**
     * Generate structures for a batch of chunks synchronously.
     */
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_CHUNK_GEN);

        int n = input.numChunks();

        // Chunk coordinates are uploaded as interleaved x,z pairs
        int coordsSize = n * 2 * 4;
        int hmSize = input.heightmap.length * 4;
        // For n = 2, placements take 2 * 12 * 256 * 3 * 4 = 73728 bytes and counts take 2 * 12 * 4
        // = 96 bytes. The output buffer is therefore 73824 bytes, with counts starting at byte
        // 73728.
        int placementsSize = n * NUM_FEATURE_TYPES * MAX_PLACEMENTS_PER_CHUNK * 3 * 4;
        int countsSize = n * NUM_FEATURE_TYPES * 4;
        int outputSize = placementsSize + countsSize;

        cl_mem dCoords = pool.acquireDevice(coordsSize);
        cl_mem dHeightmap = pool.acquireDevice(hmSize);
        cl_mem dOutput = pool.acquireDevice(outputSize);

        try {
            // Upload coordinates (interleaved pairs)
            ByteBuffer hCoords = pool.acquireHost(coordsSize);
            // Chunk i lands at ints 2i and 2i+1, so x and z sit side by side.
            for (int i = 0; i < n; i++) {
                hCoords.putInt(input.chunkX[i]);
                hCoords.putInt(input.chunkZ[i]);
            }
            hCoords.flip();
            CL.clEnqueueWriteBuffer(queue, dCoords, true, 0, coordsSize, Pointer.to(hCoords), 0, null, null);
            pool.releaseHost(hCoords);

            // Upload heightmap
            ByteBuffer hHm = pool.acquireHost(hmSize);
            hHm.asIntBuffer().put(input.heightmap);
            hHm.flip();
            CL.clEnqueueWriteBuffer(queue, dHeightmap, true, 0, hmSize, Pointer.to(hHm), 0, null, null);
            pool.releaseHost(hHm);

            cl_kernel kernel = km.getKernel("compute_feature_positions");
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dCoords));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dHeightmap));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dOutput));
                // The 64-bit seed is split into two int arguments: the low 32 bits here and the
                // arithmetic-shifted high 32 bits next. For seed 0x100000005 this passes 5 and 1.
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{(int)(input.worldSeed & 0xFFFFFFFFL)}));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{(int)(input.worldSeed >> 32)}));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{n}));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{NUM_FEATURE_TYPES}));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{input.seaLevel}));
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                    new long[]{n * (long)NUM_FEATURE_TYPES}, null, 0, null, null);
            }

            // Read output — read placements first, then counts
            ByteBuffer hOutput = pool.acquireHost(outputSize);
            CL.clEnqueueReadBuffer(queue, dOutput, true, 0, outputSize,
                Pointer.to(hOutput), 0, null, null);
            hOutput.rewind();

            // Deserialize: first n*12*256*3*4 bytes = placements, then n*12*4 = counts
            Output output = new Output(n);
            int[][][] placements = new int[n][NUM_FEATURE_TYPES][];
            for (int c = 0; c < n; c++) {
                for (int f = 0; f < NUM_FEATURE_TYPES; f++) {
                    // Reading is sequential, so placements for every chunk and feature must be
                    // consumed first; the cursor then sits at the start of the counts section.
                    placements[c][f] = new int[MAX_PLACEMENTS_PER_CHUNK * 3];
                    for (int p = 0; p < MAX_PLACEMENTS_PER_CHUNK * 3; p++) {
                        placements[c][f][p] = hOutput.getInt();
                    }
                }
            }
            // Now read counts
            for (int c = 0; c < n; c++) {
                for (int f = 0; f < NUM_FEATURE_TYPES; f++) {
                    int count = hOutput.getInt();
                    // Clamping keeps the loop inside the 768-int slot: a count of 300 becomes 256,
                    // and -1 becomes 0.
                    count = Math.max(0, Math.min(count, MAX_PLACEMENTS_PER_CHUNK));
                    for (int p = 0; p < count; p++) {
                        // The feature type recorded is the loop index f, the slot the triple was
                        // read from.
                        output.placementsPerChunk[c].add(new FeaturePlacement(
                            f,
                            placements[c][f][p * 3],
                            placements[c][f][p * 3 + 1],
                            placements[c][f][p * 3 + 2]
                        ));
                    }
                }
            }

            pool.releaseHost(hOutput);
            return output;

        } finally {
            pool.releaseDevice(dCoords, coordsSize);
            pool.releaseDevice(dHeightmap, hmSize);
            pool.releaseDevice(dOutput, outputSize);
        }
    }
}
