/*
 * Evaluates a batch of random-tick candidates with one GPU kernel launch and returns only the
 * records whose code is not RESULT_NO_CHANGE. executeSync packs each candidate's type, metadata,
 * light, position and a fresh random seed into five parallel device buffers, sets the kernel
 * arguments under a lock on the shared kernel, and reads back one four-int record per candidate.
 * Device buffers are returned to the engine's pool in a finally block, so they go back even when
 * the launch throws.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Batches random tick candidates for GPU evaluation. Each candidate represents
 * a block position along with the block's type, metadata, and light level.
 *
 * The GPU decides what happens to each one: no change, growth, removal,
 * spreading, or decay.
 */
public class RandomTickTask {

    // Result codes -- must match the kernel
    public static final int RESULT_NO_CHANGE = -1;
    /**
     * Codes the host reads from the first int of each result record; any code other than
     * RESULT_NO_CHANGE, including values not listed here, is passed through to the caller.
     */
    public static final int RESULT_GROW = 1;
    public static final int RESULT_REMOVE = 2;
    public static final int RESULT_SPREAD = 3;
    public static final int RESULT_DECAY = 4;

    private final GPUEngine engine;

    public RandomTickTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Synchronous JOCL dispatch of a batch of random tick candidates.
     * Only results other than {@link #RESULT_NO_CHANGE} are returned.
     */
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        int numTicks = input.candidates.size();
        // Returning before any acquisition avoids zero-byte buffers and a zero-sized kernel
        // launch.
        if (numTicks == 0) {
            return new Output(new ArrayList<>());
        }

        // Calculate buffer sizes
        int typesSize = numTicks * 2;
        // Sizes are per candidate times count: block types are shorts (2 bytes), metadata and
        // light 1 byte each, positions three ints (12 bytes), seeds one int (4 bytes), results
        // four ints (16 bytes); for 100 candidates that is 200, 100, 100, 1200, 400 and 1600
        // bytes.
        int metaSize = numTicks;
        int lightSize = numTicks;
        int posSize = numTicks * 3 * 4;
        int seedsSize = numTicks * 4;
        int outSize = numTicks * 4 * 4; // 4 ints per result

        // Acquire device buffers
        cl_mem dTypes = pool.acquireDevice(typesSize);
        cl_mem dMeta = pool.acquireDevice(metaSize);
        cl_mem dLight = pool.acquireDevice(lightSize);
        cl_mem dPos = pool.acquireDevice(posSize);
        cl_mem dSeeds = pool.acquireDevice(seedsSize);
        cl_mem dOut = pool.acquireDevice(outSize);

        // Everything up to the return runs with the six device buffers held; the finally below
        // returns them whatever happens.
        try {
            // Upload data
            ByteBuffer hTypes = pool.acquireHost(typesSize);
            ByteBuffer hMeta = pool.acquireHost(metaSize);
            ByteBuffer hLight = pool.acquireHost(lightSize);
            ByteBuffer hPos = pool.acquireHost(posSize);
            ByteBuffer hSeeds = pool.acquireHost(seedsSize);

            // Unseeded and created per call, so each call sends different seeds and the same
            // candidates can produce different results.
            Random rng = new Random();

            // Each candidate appends to all five buffers in the same step, keeping them
            // index-aligned so work item i reads candidate i in each.
            for (Candidate c : input.candidates) {
                hTypes.putShort(c.blockType);
                hMeta.put(c.metadata);
                hLight.put(c.light);
                hPos.putInt(c.x);
                hPos.putInt(c.y);
                hPos.putInt(c.z);
                hSeeds.putInt(rng.nextInt());
            }

            // Flipping sets each limit to the bytes just written and rewinds the position for
            // upload.
            hTypes.flip(); hMeta.flip(); hLight.flip();
            hPos.flip(); hSeeds.flip();

            write(queue, dTypes, typesSize, hTypes);
            write(queue, dMeta, metaSize, hMeta);
            write(queue, dLight, lightSize, hLight);
            write(queue, dPos, posSize, hPos);
            write(queue, dSeeds, seedsSize, hSeeds);

            // The writes were blocking, so the data is already on the device and these host
            // buffers can go back before the launch.
            pool.releaseHost(hTypes); pool.releaseHost(hMeta);
            pool.releaseHost(hLight); pool.releaseHost(hPos);
            pool.releaseHost(hSeeds);

            // Launch kernel — synchronised on the kernel object because its
            // arg slots are shared across calls.
            cl_kernel kernel = km.getKernel("process_random_ticks");
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dTypes));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dMeta));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dLight));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dPos));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dSeeds));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(dOut));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{numTicks}));

                // Only the enqueue result is checked; a failing code throws, and the finally still
                // returns the device buffers.
                int err = CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                        new long[]{numTicks}, null, 0, null, null);
                if (err != CL.CL_SUCCESS) {
                    throw new RuntimeException("process_random_ticks dispatch failed: " + err);
                }
            }

            // Read back results
            ByteBuffer hOut = pool.acquireHost(outSize);
            // Blocking read, so every record is present when it returns; rewind starts parsing at
            // the first one.
            CL.clEnqueueReadBuffer(queue, dOut, true, 0, outSize, Pointer.to(hOut), 0, null, null);
            hOut.rewind();

            // Records are read in candidate order, four ints each; the coordinates come from the
            // kernel's output, not from the candidate list, and records coded -1 are dropped.
            ArrayList<TickResult> results = new ArrayList<>();
            for (int i = 0; i < numTicks; i++) {
                int code = hOut.getInt();
                int x = hOut.getInt();
                int y = hOut.getInt();
                int z = hOut.getInt();

                if (code != RESULT_NO_CHANGE) {
                    results.add(new TickResult(code, x, y, z));
                }
            }

            pool.releaseHost(hOut);
            return new Output(results);

        } finally {
            // Always release device buffers on either success or failure.
            pool.releaseDevice(dTypes, typesSize); pool.releaseDevice(dMeta, metaSize);
            pool.releaseDevice(dLight, lightSize); pool.releaseDevice(dPos, posSize);
            pool.releaseDevice(dSeeds, seedsSize); pool.releaseDevice(dOut, outSize);
        }
    }

    /**
     * Blocking copy of size bytes from src into dst starting at offset zero.
     */
    private static void write(cl_command_queue queue, cl_mem dst, int size, ByteBuffer src) {
        CL.clEnqueueWriteBuffer(queue, dst, true, 0, size, Pointer.to(src), 0, null, null);
    }

    // --- Data Classes ---

    /**
     * A block position that is eligible for GPU random tick evaluation.
     */
    public static class Candidate {
        /**
         * Uploaded as two bytes per candidate; metadata and light are one byte each and x, y, z
         * are ints.
         */
        public final short blockType;
        public final byte metadata;
        public final byte light;
        public final int x, y, z;

        public Candidate(short blockType, byte metadata, byte light, int x, int y, int z) {
            this.blockType = blockType;
            this.metadata = metadata;
            this.light = light;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Result from random tick evaluation.
     */
    public static class TickResult {
        /**
         * One of the kernel's result codes; never RESULT_NO_CHANGE in executeSync's output.
         */
        public final int resultCode;
        public final int worldX, worldY, worldZ;

        public TickResult(int resultCode, int worldX, int worldY, int worldZ) {
            this.resultCode = resultCode;
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldZ = worldZ;
        }
    }

    // --- Input / Output wrapper types ---

    /**
     * Input wrapper holding the candidate list.
     */
    public static class Input {
        /**
         * List order sets the work-item index; an empty list returns an empty Output without
         * touching the GPU.
         */
        public final List<Candidate> candidates;
        public Input(List<Candidate> candidates) { this.candidates = candidates; }
    }

    /** Output wrapper holding the tick results. */
    public static class Output {
        /**
         * Holds only results whose code was not RESULT_NO_CHANGE, in candidate order.
         */
        public final List<TickResult> results;
        public Output(List<TickResult> results) { this.results = results; }
    }
}
