/*
 * Traces explosion rays on the GPU and returns the set of block positions they hit. Each explosion
 * spawns NUM_RAYS work items that step through an uploaded blast-resistance grid. Each work item
 * writes up to maxStepsPerRay xyz triples plus a count. The host reads both buffers back, keeps
 * each ray's first count triples and packs them into longs in a HashSet, so blocks hit by several
 * rays or explosions appear once. Ray directions are built once and kept in a static device buffer
 * that every later call reuses.
 */
package com.bralerio.mod.task;

import com.bralerio.core.BufferPool;
import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * GPU-accelerated explosion ray tracing.
 * <p>
 * Each explosion launches 1352 rays.
 * GPU traces rays through the block grid against its blast resistance values.
 */
public class ExplosionTask {

    /**
     * Sets the length of the direction table, the number of work items per explosion and the
     * number of output slots per explosion.
     */
    public static final int NUM_RAYS = 1352;
    private final GPUEngine engine;
    /**
     * Acquired from the pool of whichever engine first reaches initRayDirections, and kept for
     * every later call and instance.
     */
    private static cl_mem rayDirsBuffer;
    /**
     * Read and written only inside the synchronized initRayDirections.
     */
    private static boolean rayDirsInitialized = false;

    public ExplosionTask(GPUEngine engine) {
        this.engine = engine;
    }

    /**
     * Input: list of explosion centers and power values.
     * Also provides the block grid's blast resistance array.
     */
    public static class Input {
        public final List<ExplosionParams> explosions;
        /**
         * One byte per grid cell; its length alone sets the upload size.
         */
        public final byte[] blastResistance;
        public final int gridSizeX, gridSizeY, gridSizeZ;
        public final int gridOffsetX, gridOffsetY, gridOffsetZ;
        /**
         * Bounds how many triples each ray may write, and so the output stride per ray.
         */
        public final int maxStepsPerRay;

        public Input(List<ExplosionParams> explosions, byte[] blastResistance,
                     int gridSizeX, int gridSizeY, int gridSizeZ,
                     int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                     int maxStepsPerRay) {
            this.explosions = explosions;
            this.blastResistance = blastResistance;
            this.gridSizeX = gridSizeX;
            this.gridSizeY = gridSizeY;
            this.gridSizeZ = gridSizeZ;
            this.gridOffsetX = gridOffsetX;
            this.gridOffsetY = gridOffsetY;
            this.gridOffsetZ = gridOffsetZ;
            this.maxStepsPerRay = maxStepsPerRay;
        }
    }

    public static class ExplosionParams {
        /**
         * Uploaded as five floats per explosion, with a zero fifth float after power.
         */
        public final float centerX, centerY, centerZ, power;

        public ExplosionParams(float centerX, float centerY, float centerZ, float power) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.power = power;
        }
    }

    /**
     * Output: set of affected block positions packed as long values.
     */
    public static class Output {
        /**
         * Each long is built by packPosition from the kernel's integer coordinates.
         */
        public final Set<Long> affectedBlockPositions;

        public Output(Set<Long> affectedBlockPositions) {
            this.affectedBlockPositions = affectedBlockPositions;
        }
    }

    /**
     * Execute explosion trace synchronously.
     */
    public Output executeSync(Input input) {
        BufferPool pool = engine.getBufferPool();
        KernelManager km = engine.getKernelManager();
        // Runs on the general queue rather than a task-specific one.
        cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_GENERAL);

        int numExplosions = input.explosions.size();
        int maxSteps = input.maxStepsPerRay;

        // Ensure ray directions buffer exists
        initRayDirections(engine, queue);

        // Upload blast resistance grid
        int gridSize = input.blastResistance.length;
        cl_mem dResistance = pool.acquireDevice(gridSize);
        ByteBuffer hRes = pool.acquireHost(gridSize);
        hRes.put(input.blastResistance);
        hRes.flip();
        CL.clEnqueueWriteBuffer(queue, dResistance, true, 0, gridSize,
            Pointer.to(hRes), 0, null, null);
        // The blocking write has already copied the data, so the host buffer can go back to the
        // pool at once.
        pool.releaseHost(hRes);

        // Upload explosion params
        int paramsSize = numExplosions * 5 * Float.BYTES;
        cl_mem dParams = pool.acquireDevice(paramsSize);
        ByteBuffer hParams = pool.acquireHost(paramsSize);
        for (ExplosionParams e : input.explosions) {
            hParams.putFloat(e.centerX);
            hParams.putFloat(e.centerY);
            hParams.putFloat(e.centerZ);
            hParams.putFloat(e.power);
            hParams.putFloat(0); // padding
        }
        hParams.flip();
        CL.clEnqueueWriteBuffer(queue, dParams, true, 0, paramsSize,
            Pointer.to(hParams), 0, null, null);
        pool.releaseHost(hParams);

        // Allocate output buffers
        int blocksOutSize = numExplosions * NUM_RAYS * maxSteps * 3 * Integer.BYTES;
        int countsOutSize = numExplosions * NUM_RAYS * Integer.BYTES;

        cl_mem dAffectedBlocks = pool.acquireDevice(blocksOutSize);
        cl_mem dAffectedCounts = pool.acquireDevice(countsOutSize);

        // Execute kernel
        cl_kernel kernel = km.getKernel("explosion_raytrace");
        // Arguments are set and the kernel is enqueued under the kernel's lock so another thread
        // cannot swap arguments in between.
        synchronized (kernel) {
            CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(rayDirsBuffer));
            CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(dResistance));
            CL.clSetKernelArg(kernel, 2, Sizeof.cl_mem, Pointer.to(dParams));
            CL.clSetKernelArg(kernel, 3, Sizeof.cl_mem, Pointer.to(dAffectedBlocks));
            CL.clSetKernelArg(kernel, 4, Sizeof.cl_mem, Pointer.to(dAffectedCounts));
            CL.clSetKernelArg(kernel, 5, Sizeof.cl_int, Pointer.to(new int[]{ input.gridSizeX }));
            CL.clSetKernelArg(kernel, 6, Sizeof.cl_int, Pointer.to(new int[]{ input.gridSizeY }));
            CL.clSetKernelArg(kernel, 7, Sizeof.cl_int, Pointer.to(new int[]{ input.gridSizeZ }));
            CL.clSetKernelArg(kernel, 8, Sizeof.cl_int, Pointer.to(new int[]{ input.gridOffsetX }));
            CL.clSetKernelArg(kernel, 9, Sizeof.cl_int, Pointer.to(new int[]{ input.gridOffsetY }));
            CL.clSetKernelArg(kernel, 10, Sizeof.cl_int, Pointer.to(new int[]{ input.gridOffsetZ }));
            CL.clSetKernelArg(kernel, 11, Sizeof.cl_int, Pointer.to(new int[]{ numExplosions }));
            CL.clSetKernelArg(kernel, 12, Sizeof.cl_int, Pointer.to(new int[]{ maxSteps }));

            // The product is taken in long before it is stored as the global size, one item per
            // explosion-ray pair.
            long[] globalWork = { numExplosions * (long) NUM_RAYS };
            CL.clEnqueueNDRangeKernel(queue, kernel, 1, null, globalWork, null, 0, null, null);
        }

        // Read back affected counts + blocks
        ByteBuffer hCounts = pool.acquireHost(countsOutSize);
        CL.clEnqueueReadBuffer(queue, dAffectedCounts, true, 0, countsOutSize,
            Pointer.to(hCounts), 0, null, null);
        hCounts.rewind();
        int[] counts = new int[numExplosions * NUM_RAYS];
        hCounts.asIntBuffer().get(counts);

        ByteBuffer hBlocks = pool.acquireHost(blocksOutSize);
        // The whole block buffer is read, including slots beyond each ray's count, which are then
        // skipped.
        CL.clEnqueueReadBuffer(queue, dAffectedBlocks, true, 0, blocksOutSize,
            Pointer.to(hBlocks), 0, null, null);
        hBlocks.rewind();

        // Collect affected positions
        Set<Long> positions = new HashSet<>();
        for (int e = 0; e < numExplosions; e++) {
            for (int r = 0; r < NUM_RAYS; r++) {
                int rayIdx = e * NUM_RAYS + r;
                // Clamping to maxSteps keeps the reads inside this ray's own slot region.
                int count = Math.min(counts[rayIdx], maxSteps);
                // Offsets are counted in ints and turned into bytes by the × 4 in getInt; for ray
                // 2 with maxSteps 16 the base is 96, so step 1's x is int 99, byte 396.
                int base = rayIdx * maxSteps * 3;
                for (int b = 0; b < count; b++) {
                    int bx = hBlocks.getInt((base + b * 3) * 4);
                    int by = hBlocks.getInt((base + b * 3 + 1) * 4);
                    int bz = hBlocks.getInt((base + b * 3 + 2) * 4);
                    positions.add(packPosition(bx, by, bz));
                }
            }
        }

        // Release buffers
        pool.releaseDevice(dResistance, gridSize);
        pool.releaseDevice(dParams, paramsSize);
        pool.releaseDevice(dAffectedBlocks, blocksOutSize);
        pool.releaseDevice(dAffectedCounts, countsOutSize);
        pool.releaseHost(hCounts);
        pool.releaseHost(hBlocks);

        return new Output(positions);
    }

    /**
     * Initialize the ray directions buffer (upload once to GPU).
     * 1352 rays distributed on a sphere using a uniform sampling.
     */
    private static synchronized void initRayDirections(GPUEngine engine, cl_command_queue queue) {
        // The method is static and synchronized, so concurrent first calls upload the table only
        // once.
        if (rayDirsInitialized) return;

        // Generate uniform direction vectors on a sphere (Fibonacci sphere)
        float[] dirs = new float[NUM_RAYS * 3];
        double golden = (1.0 + Math.sqrt(5.0)) / 2.0;
        for (int i = 0; i < NUM_RAYS; i++) {
            // Turning by 2π/golden per ray spreads the longitudes, while phi makes cos(phi) fall
            // in equal steps from just under 1 to just over -1; ray 0 gets z = 1 − 1/1352 ≈
            // 0.99926.
            double theta = 2.0 * Math.PI * i / golden;
            double phi = Math.acos(1.0 - (2.0 * (i + 0.5)) / NUM_RAYS);
            // sin²(phi)(cos² + sin²)(theta) + cos²(phi) = 1, so every direction is a unit vector.
            dirs[i * 3] = (float) (Math.sin(phi) * Math.cos(theta));
            dirs[i * 3 + 1] = (float) (Math.sin(phi) * Math.sin(theta));
            dirs[i * 3 + 2] = (float) Math.cos(phi);
        }

        int size = NUM_RAYS * 3 * Float.BYTES;
        rayDirsBuffer = engine.getBufferPool().acquireDevice(size);
        ByteBuffer hDirs = engine.getBufferPool().acquireHost(size);
        hDirs.asFloatBuffer().put(dirs);
        hDirs.flip();
        CL.clEnqueueWriteBuffer(queue, rayDirsBuffer, true, 0, size,
            Pointer.to(hDirs), 0, null, null);
        engine.getBufferPool().releaseHost(hDirs);

        // The flag is set only after the upload returns, so a failure before this point leaves it
        // false and the next call tries again.
        rayDirsInitialized = true;
    }

    /**
     * x goes in bits 38–63, z in bits 12–37 and y in bits 0–11; the masks keep the low bits of
     * negative values. For example (1, 2, 3) packs to 2^38 + 3·2^12 + 2 = 274877919234.
     */
    private static long packPosition(int x, int y, int z) {
        // Pack block position into long: 26 bits x, 12 bits y, 26 bits z
        return ((long) (x & 0x3FFFFFF) << 38)
             | ((long) (z & 0x3FFFFFF) << 12)
             | (y & 0xFFF);
    }
}
