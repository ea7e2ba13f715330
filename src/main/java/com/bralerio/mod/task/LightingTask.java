/*
 * Runs block-light and sky-light propagation as GPU kernels over a 3D region whose sizes and
 * per-block byte arrays come in a LightInput. Both methods follow the same sequence: take device
 * and host buffers from the engine's pool, upload them with blocking writes, then repeatedly
 * launch a propagation kernel that reads one buffer and writes the other, zeroing and reading back
 * a 4-byte change flag around each launch. The loop stops once the flag reads 0 or after
 * maxIterations passes, and the final buffer is copied into a new byte array. Sky light adds a
 * per-column initialisation kernel before the loop and uses no emitters.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Computes block light and sky light propagation on the GPU.
 * Uses iterative propagation: each iteration runs the kernel once, and the kernel
 * reports whether any values changed so we can stop early.
 */
public class LightingTask {

    /**
     * Supplies the buffer pool, the kernel manager and the lighting command queue on every call.
     */
    private final GPUEngine engine;

    public LightingTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Computes block light for a 3D region.
     *
     * @param input coordinates, opacity array, emitter array
     * @return computed light levels (one byte per block)
     */
    public byte[] computeBlockLight(LightInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_LIGHTING);

        int totalBlocks = input.totalBlocks();
        // Every region buffer holds one byte per block, so bufSize equals the block count; a 16 x
        // 16 x 16 region gives 4096 bytes for each of the four grids.
        int bufSize = totalBlocks;

        // Device buffers
        cl_mem dCurrent = pool.acquireDevice(bufSize);
        cl_mem dNext = pool.acquireDevice(bufSize);
        cl_mem dEmitters = pool.acquireDevice(bufSize);
        cl_mem dOpacity = pool.acquireDevice(bufSize);
        // Holds a single int that the host zeroes before each pass and reads after it; a nonzero
        // value means the kernel changed something.
        cl_mem dChanged = pool.acquireDevice(4);

        // Upload opacity
        ByteBuffer hOpacity = pool.acquireHost(bufSize);
        hOpacity.put(input.opacity);
        hOpacity.flip();
        // The write is blocking, so the data has been copied to the device before the method
        // continues; the host buffers themselves go back to the pool only at the end.
        CL.clEnqueueWriteBuffer(queue, dOpacity, true, 0, bufSize, Pointer.to(hOpacity), 0, null, null);

        // Upload emitters
        ByteBuffer hEmitters = pool.acquireHost(bufSize);
        hEmitters.put(input.emitters);
        hEmitters.flip();
        CL.clEnqueueWriteBuffer(queue, dEmitters, true, 0, bufSize, Pointer.to(hEmitters), 0, null, null);

        // Upload current light (or copy emitters as starting point)
        ByteBuffer hCurrent = pool.acquireHost(bufSize);
        // Without prior light values the first pass starts from the emitter levels alone, so a
        // fresh region begins with only its light sources lit.
        if (input.currentLight != null) {
            hCurrent.put(input.currentLight);
        } else {
            hCurrent.put(input.emitters);
        }
        hCurrent.flip();
        CL.clEnqueueWriteBuffer(queue, dCurrent, true, 0, bufSize, Pointer.to(hCurrent), 0, null, null);

        cl_kernel kernel = km.getKernel("propagate_block_light");
        // One work item per block, laid out as sizeX x sizeY x sizeZ.
        long[] globalWork = {input.sizeX, input.sizeY, input.sizeZ};

        // If maxIterations is zero or negative, no pass runs and the uploaded starting values are
        // returned unchanged.
        for (int iter = 0; iter < input.maxIterations; iter++) {
            // Reset changed flag
            ByteBuffer hChanged = pool.acquireHost(4);
            hChanged.putInt(0);
            hChanged.flip();
            CL.clEnqueueWriteBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);

            // Set kernel args (lock for thread safety)
            synchronized (kernel) {
            int a = 0;
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_mem, Pointer.to(dCurrent));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_mem, Pointer.to(dNext));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_mem, Pointer.to(dEmitters));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_mem, Pointer.to(dOpacity));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));
            CL.clSetKernelArg(kernel, a++, Sizeof.cl_mem, Pointer.to(dChanged));

            // Execute
            CL.clEnqueueNDRangeKernel(queue, kernel, 3, null, globalWork, null, 0, null, null);
            }

            // Waits for the pass to complete so that the flag read below reflects this pass.
            CL.clFinish(queue);

            // Check if anything changed
            hChanged.clear();
            CL.clEnqueueReadBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            // A zero flag means the last pass changed nothing, so dCurrent, that pass's input, is
            // already the settled result and is read back without swapping.
            if (changed == 0) break;

            // Swap current and next buffers
            cl_mem temp = dCurrent;
            dCurrent = dNext;
            dNext = temp;
        }

        // Read back result
        ByteBuffer hResult = pool.acquireHost(bufSize);
        // After a swap dCurrent names the latest pass's output; the read is blocking, so the array
        // is filled before the buffers are released.
        CL.clEnqueueReadBuffer(queue, dCurrent, true, 0, bufSize, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        byte[] result = new byte[totalBlocks];
        hResult.get(result);

        // Release
        pool.releaseDevice(dCurrent, bufSize);
        pool.releaseDevice(dNext, bufSize);
        pool.releaseDevice(dEmitters, bufSize);
        pool.releaseDevice(dOpacity, bufSize);
        pool.releaseDevice(dChanged, 4);
        pool.releaseHost(hOpacity);
        pool.releaseHost(hEmitters);
        pool.releaseHost(hCurrent);
        pool.releaseHost(hResult);

        return result;
    }

    /**
     * Computes sky light for a 3D region. Sky light is first initialised per
     * column, then propagated iteratively.
     */
    public byte[] computeSkyLight(LightInput input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_LIGHTING);

        int totalBlocks = input.totalBlocks();
        int bufSize = totalBlocks;

        cl_mem dOpacity = pool.acquireDevice(bufSize);
        // The init kernel fills this grid, so neither emitters nor currentLight from the input is
        // used for sky light.
        cl_mem dSkyLight = pool.acquireDevice(bufSize);
        cl_mem dNext = pool.acquireDevice(bufSize);
        cl_mem dChanged = pool.acquireDevice(4);

        // Upload opacity
        ByteBuffer hOpacity = pool.acquireHost(bufSize);
        hOpacity.put(input.opacity);
        hOpacity.flip();
        CL.clEnqueueWriteBuffer(queue, dOpacity, true, 0, bufSize, Pointer.to(hOpacity), 0, null, null);

        // Initialize sky light, one work item per (x, z) column
        cl_kernel initKernel = km.getKernel("init_sky_light");
        // Same lock pattern as the propagation kernels; the launch is 2D with one work item per
        // (x, z) column, so 16 x 16 columns give 256 items.
        synchronized (initKernel) {
        CL.clSetKernelArg(initKernel, 0, Sizeof.cl_mem, Pointer.to(dOpacity));
        CL.clSetKernelArg(initKernel, 1, Sizeof.cl_mem, Pointer.to(dSkyLight));
        CL.clSetKernelArg(initKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
        CL.clSetKernelArg(initKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
        CL.clSetKernelArg(initKernel, 4, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));
        CL.clEnqueueNDRangeKernel(queue, initKernel, 2, null,
                new long[]{input.sizeX, input.sizeZ}, null, 0, null, null);
        }

        // The column values must be complete before the first propagation pass reads dSkyLight.
        CL.clFinish(queue);

        // Iteratively propagate
        cl_kernel propKernel = km.getKernel("propagate_sky_light");
        long[] globalWork = {input.sizeX, input.sizeY, input.sizeZ};

        // Same ping-pong loop as block light: zero the flag, launch, wait, read the flag, stop on
        // zero, otherwise swap dSkyLight and dNext.
        for (int iter = 0; iter < input.maxIterations; iter++) {
            ByteBuffer hChanged = pool.acquireHost(4);
            hChanged.putInt(0);
            hChanged.flip();
            CL.clEnqueueWriteBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);

            synchronized (propKernel) {
            int a = 0;
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_mem, Pointer.to(dSkyLight));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_mem, Pointer.to(dNext));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_mem, Pointer.to(dOpacity));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeX}));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeY}));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_int, Pointer.to(new int[]{input.sizeZ}));
            CL.clSetKernelArg(propKernel, a++, Sizeof.cl_mem, Pointer.to(dChanged));

            CL.clEnqueueNDRangeKernel(queue, propKernel, 3, null, globalWork, null, 0, null, null);
            }
            CL.clFinish(queue);

            hChanged.clear();
            CL.clEnqueueReadBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            if (changed == 0) break;

            cl_mem temp = dSkyLight;
            dSkyLight = dNext;
            dNext = temp;
        }

        // Read back
        ByteBuffer hResult = pool.acquireHost(bufSize);
        // Reads whichever handle dSkyLight names after the last swap, the settled grid or the last
        // one produced when the pass limit was hit.
        CL.clEnqueueReadBuffer(queue, dSkyLight, true, 0, bufSize, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        byte[] result = new byte[totalBlocks];
        hResult.get(result);

        // Release
        pool.releaseDevice(dOpacity, bufSize);
        pool.releaseDevice(dSkyLight, bufSize);
        pool.releaseDevice(dNext, bufSize);
        pool.releaseDevice(dChanged, 4);
        pool.releaseHost(hOpacity);
        pool.releaseHost(hResult);

        return result;
    }

    /**
     * Region description shared by both methods; the arrays are stored as given and uploaded as
     * one byte per block, so each is expected to hold sizeX*sizeY*sizeZ values.
     */
    public static class LightInput {
        public final byte[] opacity;
        public final byte[] emitters;
        /**
         * May be null; only computeBlockLight reads it, falling back to emitters.
         */
        public final byte[] currentLight;
        public final int sizeX, sizeY, sizeZ;
        /**
         * Upper bound on propagation passes; the loop can end earlier when a pass reports no
         * change.
         */
        public final int maxIterations;

        public LightInput(byte[] opacity, byte[] emitters, byte[] currentLight,
                          int sizeX, int sizeY, int sizeZ, int maxIterations) {
            this.opacity = opacity;
            this.emitters = emitters;
            this.currentLight = currentLight;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.maxIterations = maxIterations;
        }

        /**
         * Computed in int arithmetic; also the byte size of each region buffer.
         */
        public int totalBlocks() { return sizeX * sizeY * sizeZ; }
    }
}
