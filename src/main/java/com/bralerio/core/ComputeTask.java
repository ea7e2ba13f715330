package com.bralerio.core;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * Abstract base class for all GPU compute tasks.
 * Manages buffer lifecycle, kernel dispatch, and async execution.
 *
 * @param <I> Input data type
 * @param <O> Output data type
 */
public abstract class ComputeTask<I, O> {

    protected final GPUEngine engine;

    protected ComputeTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns the queue category for this task type.
     */
    public abstract String getQueueCategory();

    /**
     * Returns the OpenCL kernel name to execute.
     */
    public abstract String getKernelName();

    /**
     * Returns the input buffer size in bytes.
     */
    public abstract int getInputBufferSize(I input);

    /**
     * Returns the output buffer size in bytes.
     */
    public abstract int getOutputBufferSize(I input);

    /**
     * Serialize input data into the host buffer for GPU upload.
     */
    public abstract void marshal(I input, ByteBuffer buffer);

    /**
     * Deserialize output data from the host buffer after GPU download.
     */
    public abstract O unmarshal(I input, ByteBuffer buffer);

    /**
     * Returns the global work size for kernel dispatch.
     */
    public abstract long[] getGlobalWorkSize(I input);

    /**
     * Returns the local work size (work group size). Null = auto.
     */
    public long[] getLocalWorkSize(I input) {
        return null;
    }

    /**
     * Set additional kernel arguments beyond input/output.
     * Override this if the kernel needs extra parameters.
     */
    protected void setExtraKernelArgs(cl_kernel kernel, I input, int argIndex) {
        // Default: no extra args
    }

    /**
     * Release any extra device buffers allocated for additional kernel args.
     */
    protected void releaseExtraKernelArgs(I input) {
        // Default: nothing extra to release
    }

    /**
     * Submit this task for asynchronous GPU execution.
     */
    public CompletableFuture<O> submit(I input) {
        // Runs on the engine's shared pool of four threads. Any exception from executeSync
        // surfaces through the returned future.
        return CompletableFuture.supplyAsync(() -> executeSync(input),
            engine.getExecutor());
    }

    /**
     * Execute synchronously on the calling thread.
     */
    public O executeSync(I input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(getQueueCategory());

        // Both sizes are asked for once and reused for upload, download and release, so each
        // buffer returns to the bucket it was acquired from.
        int inputSize = getInputBufferSize(input);
        int outputSize = getOutputBufferSize(input);

        ByteBuffer hostInput = null;
        ByteBuffer hostOutput = null;
        cl_mem deviceInput = null;
        cl_mem deviceOutput = null;

        try {
            // Acquire buffers
            hostInput = pool.acquireHost(inputSize);
            hostOutput = pool.acquireHost(outputSize);
            deviceInput = pool.acquireDevice(inputSize);
            deviceOutput = pool.acquireDevice(outputSize);

            // Marshal input data
            hostInput.clear();
            // clear() undoes the limit set by acquireHost, so marshal may write up to the bucket
            // capacity. flip then marks what was written, but the upload still copies inputSize
            // bytes from the start.
            marshal(input, hostInput);
            hostInput.flip();

            // Upload to GPU
            CL.clEnqueueWriteBuffer(queue, deviceInput, true, 0,
                inputSize, Pointer.to(hostInput), 0, null, null);

            // Get and configure kernel
            cl_kernel kernel = km.borrowKernel(getKernelName());
            // The upload is blocking, so hostInput is no longer needed by the device once it
            // returns.
            try {
                // Set standard args: input buffer, output buffer
                CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(deviceInput));
                CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(deviceOutput));

                // Set any extra kernel args
                setExtraKernelArgs(kernel, input, 2);

                // Dispatch
                long[] globalWork = getGlobalWorkSize(input);
                long[] localWork = getLocalWorkSize(input);
                // A null local size lets the OpenCL runtime choose the work-group size. The
                // dimension count comes from the length of the global size array.
                int err = CL.clEnqueueNDRangeKernel(queue, kernel,
                    globalWork.length, null, globalWork, localWork,
                    0, null, null);
                if (err != CL.CL_SUCCESS) {
                    throw new RuntimeException("Kernel '" + getKernelName()
                        + "' dispatch failed: " + err);
                }
            } finally {
                // The kernel goes back to the manager even when dispatch fails.
                km.releaseKernel(getKernelName(), kernel);
            }

            // Download result
            CL.clEnqueueReadBuffer(queue, deviceOutput, true, 0,
                outputSize, Pointer.to(hostOutput), 0, null, null);
            // The blocking read is queued behind the kernel on an in-order queue, so hostOutput
            // holds the finished result. rewind resets the position to 0 for unmarshal.
            hostOutput.rewind();

            // Unmarshal output
            return unmarshal(input, hostOutput);
        } finally {
            // This runs on every path, including failures before setExtraKernelArgs was called, so
            // overrides must cope with having nothing to release. The null checks skip buffers
            // that were never acquired.
            releaseExtraKernelArgs(input);
            // Return buffers to pool
            if (deviceInput != null) pool.releaseDevice(deviceInput, inputSize);
            if (deviceOutput != null) pool.releaseDevice(deviceOutput, outputSize);
            if (hostInput != null) pool.releaseHost(hostInput);
            if (hostOutput != null) pool.releaseHost(hostOutput);
        }
    }
}
