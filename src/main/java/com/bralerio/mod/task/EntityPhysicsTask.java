/*
 * Updates entity positions and velocities with the update_entity_physics kernel on the physics
 * queue. The data is laid out as structure-of-arrays: 3 position floats, 3 velocity floats and 4
 * property floats per entity. The marshal, unmarshal and size methods describe one packed buffer,
 * but executeSync is overridden to upload each array into its own device buffer. It runs the
 * kernel once per entity and reads back only positions and velocities.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.ComputeTask;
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
 * GPU-accelerated entity physics update.
 * <p>
 * Input: separate arrays for entity positions, velocities, and properties.
 */
public class EntityPhysicsTask extends ComputeTask<EntityPhysicsTask.Input, EntityPhysicsTask.Output> {

    /**
     * The engine passed here is the one executeSync later reads its buffer pool, kernel manager
     * and queue from.
     */
    public EntityPhysicsTask(GPUEngine engine) {
        super(engine);
    }

    @Override
    public String getQueueCategory() { return GPUEngine.QUEUE_PHYSICS; }

    @Override
    public String getKernelName() { return "update_entity_physics"; }

    @Override
    public int getInputBufferSize(Input input) {
        // Ten floats, or 40 bytes, per entity; 100 entities need 2400 bytes for positions and
        // velocities plus 1600 for properties, 4000 in all.
        return input.numEntities * 3 * Float.BYTES * 2  // positions + velocities
            + input.numEntities * 4 * Float.BYTES;       // properties
    }

    @Override
    public int getOutputBufferSize(Input input) {
        // Properties are inputs only, so the output is 6 floats, or 24 bytes, per entity.
        return input.numEntities * 3 * Float.BYTES * 2; // updated positions + velocities
    }

    /**
     * Writes whole arrays back to back rather than interleaving per entity, and writes each array
     * at its full length, so the lengths must be numEntities × 3, × 3 and × 4 to fill exactly the
     * size above.
     */
    @Override
    public void marshal(Input input, ByteBuffer buffer) {
        // Positions
        for (float f : input.positions) buffer.putFloat(f);
        // Velocities
        for (float f : input.velocities) buffer.putFloat(f);
        // Properties (4 floats per entity)
        for (float f : input.properties) buffer.putFloat(f);
    }

    @Override
    public Output unmarshal(Input input, ByteBuffer buffer) {
        // Reads positions, then velocities, in the same order marshal wrote them.
        int n = input.numEntities * 3;
        float[] positions = new float[n];
        float[] velocities = new float[n];
        for (int i = 0; i < n; i++) positions[i] = buffer.getFloat();
        for (int i = 0; i < n; i++) velocities[i] = buffer.getFloat();
        return new Output(positions, velocities);
    }

    @Override
    public long[] getGlobalWorkSize(Input input) {
        // One work item per entity.
        return new long[]{ input.numEntities };
    }

    /**
     * Uploads positions, velocities and properties into separate buffers,
     * runs the kernel, and downloads updated positions and velocities.
     */
    @Override
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        cl_command_queue queue = engine.getQueue(getQueueCategory());

        // Each size must match the length of its array, since the host loops write every element
        // of the array.
        int posSize = input.numEntities * 3 * Float.BYTES;
        int velSize = input.numEntities * 3 * Float.BYTES;
        int propSize = input.numEntities * 4 * Float.BYTES;

        // Each device buffer is released at the end with the same size it was acquired with.
        cl_mem d_pos = pool.acquireDevice(posSize);
        cl_mem d_vel = pool.acquireDevice(velSize);
        cl_mem d_prop = pool.acquireDevice(propSize);

        ByteBuffer hPos = pool.acquireHost(posSize);
        for (float f : input.positions) hPos.putFloat(f);
        // flip sets position 0 and limits the buffer to the bytes just written before it is handed
        // to the write.
        hPos.flip();
        // The write is blocking, so the host buffer holds no pending data once the call returns.
        CL.clEnqueueWriteBuffer(queue, d_pos, true, 0, posSize, Pointer.to(hPos), 0, null, null);

        ByteBuffer hVel = pool.acquireHost(velSize);
        for (float f : input.velocities) hVel.putFloat(f);
        hVel.flip();
        CL.clEnqueueWriteBuffer(queue, d_vel, true, 0, velSize, Pointer.to(hVel), 0, null, null);

        ByteBuffer hProp = pool.acquireHost(propSize);
        for (float f : input.properties) hProp.putFloat(f);
        hProp.flip();
        CL.clEnqueueWriteBuffer(queue, d_prop, true, 0, propSize, Pointer.to(hProp), 0, null, null);

        cl_kernel kernel = km.getKernel(getKernelName());
        // Kernel arguments are state on the shared cl_kernel, so setting them and enqueuing must
        // not interleave with another thread using the same kernel.
        synchronized (kernel) {
            CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(d_pos));
            CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(d_vel));
            CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(d_prop));
            // Scalars are passed through one-element arrays; indices 0–4 must match the kernel's
            // parameter order.
            CL.clSetKernelArg(kernel, 3, Sizeof.cl_float, Pointer.to(new float[]{ input.dt }));
            CL.clSetKernelArg(kernel, 4, Sizeof.cl_int, Pointer.to(new int[]{ input.numEntities }));

            // A null local size leaves the work-group size to the OpenCL runtime.
            CL.clEnqueueNDRangeKernel(queue, kernel, 1, null,
                new long[]{ input.numEntities }, null, 0, null, null);
        }

        // Download results
        hPos.clear();
        CL.clEnqueueReadBuffer(queue, d_pos, true, 0, posSize, Pointer.to(hPos), 0, null, null);
        hPos.rewind();
        float[] outPos = new float[input.numEntities * 3];
        // The float view starts at the rewound position, so the first 3 × numEntities floats are
        // copied out.
        hPos.asFloatBuffer().get(outPos);

        hVel.clear();
        CL.clEnqueueReadBuffer(queue, d_vel, true, 0, velSize, Pointer.to(hVel), 0, null, null);
        hVel.rewind();
        float[] outVel = new float[input.numEntities * 3];
        hVel.asFloatBuffer().get(outVel);

        // Buffers go back to the pool only after the results are copied into plain arrays.
        pool.releaseDevice(d_pos, posSize);
        pool.releaseDevice(d_vel, velSize);
        pool.releaseDevice(d_prop, propSize);
        pool.releaseHost(hPos);
        pool.releaseHost(hVel);
        pool.releaseHost(hProp);

        return new Output(outPos, outVel);
    }

    // ── Inner types ──

    public static class Input {
        public final float[] positions;
        public final float[] velocities;
        /**
         * Entity i's properties occupy indices 4i to 4i+3.
         */
        public final float[] properties; // 4 floats per entity
        public final int numEntities;
        /**
         * Passed to the kernel as argument 3.
         */
        public final float dt;

        public Input(float[] positions, float[] velocities, float[] properties,
                     int numEntities, float dt) {
            this.positions = positions;
            this.velocities = velocities;
            this.properties = properties;
            this.numEntities = numEntities;
            this.dt = dt;
        }
    }

    public static class Output {
        /**
         * Entity i's values occupy indices 3i to 3i+2 in each array.
         */
        public final float[] positions;
        public final float[] velocities;

        public Output(float[] positions, float[] velocities) {
            this.positions = positions;
            this.velocities = velocities;
        }
    }
}
