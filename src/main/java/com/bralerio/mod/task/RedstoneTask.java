/*
 * Runs power propagation for a flattened redstone network on the GPU. It uploads the arrays once,
 * then dispatches redstone_propagate with one work-item per component until a device-side changed
 * flag reads back as zero or the iteration cap is reached. Each pass reads one power buffer and
 * writes the other, and the two are swapped between passes, so only device memory carries state
 * from pass to pass.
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
 * Executes GPU redstone propagation.
 *
 * Takes a redstone network flattened into arrays,
 * runs the propagate kernel iteratively until convergence,
 * and returns updated power levels.
 */
public class RedstoneTask {
    private final GPUEngine engine;

    public RedstoneTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Run redstone propagation for a network of components.
     *
     * @param network Flattened redstone network
     * @param maxIterations Maximum propagation iterations
     * @return Updated power values per component
     */
    public int[] solve(RedstoneNetwork network, int maxIterations) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        // Every device buffer is sized from n, but uploads write each array's full length. So
        // power and sourcePower must hold n ints, types and isSources n bytes, and neighbors n*6
        // ints. For example, n = 10 gives 40-byte power buffers and a 240-byte neighbor buffer.
        int n = network.numComponents;

        // Allocate device buffers
        cl_mem dPower = pool.acquireDevice(n * 4);
        // dNextPower is never uploaded; it only receives kernel output, then becomes the input
        // after a swap.
        cl_mem dNextPower = pool.acquireDevice(n * 4);
        cl_mem dTypes = pool.acquireDevice(n);
        cl_mem dNeighbors = pool.acquireDevice(n * 6 * 4);
        cl_mem dSources = pool.acquireDevice(n);
        cl_mem dSourcePower = pool.acquireDevice(n * 4);
        cl_mem dChanged = pool.acquireDevice(4L); // single int

        // Upload
        uploadInts(queue, dPower, network.power);
        uploadBytes(queue, dTypes, network.types);
        uploadInts(queue, dNeighbors, network.neighbors);
        uploadBytes(queue, dSources, network.isSources);
        uploadInts(queue, dSourcePower, network.sourcePower);

        // Iterative propagation
        cl_kernel kernel = km.getKernel("redstone_propagate");
        long[] globalWork = {n};

        // With maxIterations of zero or less the loop never runs, and the result is just the
        // uploaded power values.
        for (int iter = 0; iter < maxIterations; iter++) {
            // Reset changed flag
            ByteBuffer hChanged = pool.acquireHost(4);
            // The flag is zeroed with a blocking write before every pass, so the value read
            // afterwards reflects that pass alone.
            hChanged.putInt(0).flip();
            CL.clEnqueueWriteBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);

            // Kernel arguments are stored on the shared kernel object, so setting them and
            // enqueueing happen under one lock. Otherwise another thread using the same kernel
            // could replace arguments before this dispatch is queued.
            synchronized (kernel) {
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(dPower));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dNextPower));
                CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dTypes));
                CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dNeighbors));
                CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dSources));
                CL.clSetKernelArg(kernel, 5, Sizeof.cl_mem, Pointer.to(dSourcePower));
                CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{n}));
                CL.clSetKernelArg(kernel, 7, Sizeof.cl_mem, Pointer.to(dChanged));
                CL.clEnqueueNDRangeKernel(queue, kernel, 1, null, globalWork, null, 0, null, null);
            }
            CL.clFinish(queue);

            // Check convergence
            hChanged.clear();
            CL.clEnqueueReadBuffer(queue, dChanged, true, 0, 4, Pointer.to(hChanged), 0, null, null);
            hChanged.rewind();
            int changed = hChanged.getInt();
            pool.releaseHost(hChanged);

            // Breaking here skips the swap, so the result is read from dPower, the buffer this
            // pass read from.
            if (changed == 0) break;

            // Swap buffers
            cl_mem temp = dPower;
            dPower = dNextPower;
            dNextPower = temp;
        }

        // Read final power
        int[] result = new int[n];
        ByteBuffer hResult = pool.acquireHost(n * 4);
        CL.clEnqueueReadBuffer(queue, dPower, true, 0, n * 4, Pointer.to(hResult), 0, null, null);
        hResult.rewind();
        hResult.asIntBuffer().get(result);

        // Clean up
        pool.releaseDevice(dPower, n * 4);
        pool.releaseDevice(dNextPower, n * 4);
        pool.releaseDevice(dTypes, n);
        pool.releaseDevice(dNeighbors, n * 6 * 4);
        pool.releaseDevice(dSources, n);
        pool.releaseDevice(dSourcePower, n * 4);
        pool.releaseDevice(dChanged, 4L);
        pool.releaseHost(hResult);

        return result;
    }

    /**
     * The write is blocking, so the host buffer can go back to the pool as soon as the call
     * returns.
     */
    private void uploadInts(cl_command_queue q, cl_mem buf, int[] data) {
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(data.length * 4);
        hBuf.asIntBuffer().put(data);
        hBuf.flip();
        CL.clEnqueueWriteBuffer(q, buf, true, 0, data.length * 4, Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }

    private void uploadBytes(cl_command_queue q, cl_mem buf, byte[] data) {
        ByteBuffer hBuf = engine.getBufferPool().acquireHost(data.length);
        hBuf.put(data);
        hBuf.flip();
        CL.clEnqueueWriteBuffer(q, buf, true, 0, data.length, Pointer.to(hBuf), 0, null, null);
        engine.getBufferPool().releaseHost(hBuf);
    }

    /**
     * Flattened redstone network data for GPU processing.
     */
    public static class RedstoneNetwork {
        public final int[] power;
        public final byte[] types;
        public final int[] neighbors;
        public final byte[] isSources;
        public final int[] sourcePower;
        public final int numComponents;

        public RedstoneNetwork(int[] power, byte[] types, int[] neighbors, byte[] isSources, int[] sourcePower, int numComponents) {
            this.power = power;
            this.types = types;
            this.neighbors = neighbors;
            this.isSources = isSources;
            this.sourcePower = sourcePower;
            this.numComponents = numComponents;
        }
    }
}
