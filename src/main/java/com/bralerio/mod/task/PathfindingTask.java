package com.bralerio.mod.task;

import com.bralerio.core.ComputeTask;
import com.bralerio.core.GPUEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * GPU-accelerated batch pathfinding.
 * <p>
 * Each {@link PathRequest} carries a reference to the {@link class_1937}
 * it should pathfind in.
 */
public class PathfindingTask extends ComputeTask<PathfindingTask.Input, PathfindingTask.Output> {

    public static final int MAX_PATH_LENGTH = 64;
    /**
     * 2 + 64 × 3 = 194 ints per result record. unmarshal reads exactly this layout.
     */
    private static final int RESULT_INTS_PER_REQUEST = 2 + MAX_PATH_LENGTH * 3; // success + pathLength + waypoints

    /**
     * Stashed per-dispatch nav buffer. A ThreadLocal so concurrent dispatches
     * on different threads don't stomp each other's navigation data.
     * setExtraKernelArgs/releaseExtraKernelArgs take only the kernel/input,
     * so this is how the device handle is passed between them within a
     * single dispatch.
     */
    private final ThreadLocal<cl_mem> navInFlight = new ThreadLocal<>();

    public PathfindingTask(GPUEngine engine) {
        super(engine);
    }

    @Override
    public String getQueueCategory() { return GPUEngine.QUEUE_PATHFINDING; }

    @Override
    public String getKernelName() { return "batch_pathfind"; }

    /**
     * The record size must equal the eight putInt calls in marshal.
     */
    @Override
    public int getInputBufferSize(Input input) {
        // 8 ints per request = 32 bytes each
        return input.requests.size() * 8 * 4;
    }

    @Override
    public int getOutputBufferSize(Input input) {
        // success(i) + length(i) + 64 * (x,y,z) ints = 194 ints = 776 bytes per request
        return input.requests.size() * RESULT_INTS_PER_REQUEST * 4;
    }

    @Override
    public void marshal(Input input, ByteBuffer buffer) {
        // Field order is the kernel's input record: start x, y, z, goal x, y, z, entity type, step
        // height.
        for (PathRequest req : input.requests) {
            buffer.putInt(req.startX);
            buffer.putInt(req.startY);
            buffer.putInt(req.startZ);
            buffer.putInt(req.goalX);
            buffer.putInt(req.goalY);
            buffer.putInt(req.goalZ);
            buffer.putInt(req.entityType);
            // Step height travels as its raw IEEE float bits in an int slot.
            buffer.putInt(Float.floatToIntBits(req.stepHeight));
        }
    }

    @Override
    public Output unmarshal(Input input, ByteBuffer buffer) {
        List<PathResult> results = new ArrayList<>();
        for (int i = 0; i < input.requests.size(); i++) {
            // Only the value 1 counts as success; any other value is failure.
            int success = buffer.getInt();
            int pathLen = buffer.getInt();

            // Clamp path length to the valid range
            if (pathLen < 0) pathLen = 0;
            if (pathLen > MAX_PATH_LENGTH) pathLen = MAX_PATH_LENGTH;

            // The arrays are sized to the clamped length, so a PathResult never carries more than
            // MAX_PATH_LENGTH waypoints.
            int[] wx = new int[pathLen];
            int[] wy = new int[pathLen];
            int[] wz = new int[pathLen];

            // All 64 waypoint slots are consumed even for shorter paths, so the buffer stays
            // aligned on the next request's 194-int record.
            for (int j = 0; j < MAX_PATH_LENGTH; j++) {
                int x = buffer.getInt();
                int y = buffer.getInt();
                int z = buffer.getInt();
                if (j < pathLen) {
                    wx[j] = x;
                    wy[j] = y;
                    wz[j] = z;
                }
            }

            results.add(new PathResult(success == 1, pathLen, wx, wy, wz));
        }
        return new Output(results);
    }

    @Override
    public long[] getGlobalWorkSize(Input input) {
        // One work item per request.
        return new long[]{input.requests.size()};
    }

    @Override
    protected void setExtraKernelArgs(cl_kernel kernel, Input input, int argIndex) {
        // Allocate the navigation buffer fresh per call; it is released in
        // releaseExtraKernelArgs.
        cl_command_queue queue = engine.getQueue(getQueueCategory());
        // navGrid must hold at least navGridLength bytes; the put with offset and length throws
        // otherwise.
        int navBytes = input.navGridLength;
        cl_mem navBuffer = engine.getBufferPool().acquireDevice(navBytes);
        // The buffer is stored before the upload so releaseExtraKernelArgs on this thread can find
        // it.
        navInFlight.set(navBuffer);

        ByteBuffer hNav = engine.getBufferPool().acquireHost(navBytes);
        hNav.put(input.navGrid, 0, navBytes);
        hNav.flip();
        CL.clEnqueueWriteBuffer(queue, navBuffer, true, 0, navBytes, Pointer.to(hNav), 0, null, null);
        // The write is blocking, so the staging buffer can go back to the pool right away.
        engine.getBufferPool().releaseHost(hNav);

        // Slots from argIndex onward follow the kernel's parameter order: grid buffer, grid size
        // x, y, z, grid offset x, y, z, request count, iteration limit.
        CL.clSetKernelArg(kernel, argIndex,     Sizeof.cl_mem, Pointer.to(navBuffer));
        CL.clSetKernelArg(kernel, argIndex + 1, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeX}));
        CL.clSetKernelArg(kernel, argIndex + 2, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeY}));
        CL.clSetKernelArg(kernel, argIndex + 3, Sizeof.cl_int, Pointer.to(new int[]{input.gridSizeZ}));
        CL.clSetKernelArg(kernel, argIndex + 4, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetX}));
        CL.clSetKernelArg(kernel, argIndex + 5, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetY}));
        CL.clSetKernelArg(kernel, argIndex + 6, Sizeof.cl_int, Pointer.to(new int[]{input.gridOffsetZ}));
        CL.clSetKernelArg(kernel, argIndex + 7, Sizeof.cl_int, Pointer.to(new int[]{input.requests.size()}));
        CL.clSetKernelArg(kernel, argIndex + 8, Sizeof.cl_int, Pointer.to(new int[]{input.maxIterations}));
    }

    @Override
    protected void releaseExtraKernelArgs(Input input) {
        // When no buffer is pending for this thread, this does nothing.
        cl_mem nav = navInFlight.get();
        if (nav != null) {
            // The handle is cleared so a later dispatch on this thread never sees it. It is
            // released with the same navGridLength used to acquire it.
            navInFlight.remove();
            engine.getBufferPool().releaseDevice(nav, input.navGridLength);
        }
    }

    /**
     * Input for a single dispatch. Per-request world references live inside each
     * {@link PathRequest}.
     */
    public static class Input {
        public final List<PathRequest> requests;
        public final byte[] navGrid;
        public final int navGridLength;
        public final int gridSizeX, gridSizeY, gridSizeZ;
        public final int gridOffsetX, gridOffsetY, gridOffsetZ;
        public final int maxIterations;

        public Input(List<PathRequest> requests, byte[] navGrid, int navGridLength,
                     int gridSizeX, int gridSizeY, int gridSizeZ,
                     int gridOffsetX, int gridOffsetY, int gridOffsetZ,
                     int maxIterations) {
            this.requests = requests;
            this.navGrid = navGrid;
            this.navGridLength = navGridLength;
            this.gridSizeX = gridSizeX;
            this.gridSizeY = gridSizeY;
            this.gridSizeZ = gridSizeZ;
            this.gridOffsetX = gridOffsetX;
            this.gridOffsetY = gridOffsetY;
            this.gridOffsetZ = gridOffsetZ;
            this.maxIterations = maxIterations;
        }
    }

    /**
     * A single pathfinding request. Carries its own world reference.
     * <p>
     * Also caches a {@link #goalKey} derived from the goal coordinates,
     * computed once in the constructor.
     */
    public static class PathRequest {
        public final int startX, startY, startZ;
        public final int goalX, goalY, goalZ;
        public final int entityType;
        public final float stepHeight;
        public final class_1937 world;
        public final long goalKey;

        public PathRequest(int startX, int startY, int startZ,
                           int goalX, int goalY, int goalZ,
                           int entityType, float stepHeight, class_1937 world) {
            this.startX = startX; this.startY = startY; this.startZ = startZ;
            this.goalX = goalX; this.goalY = goalY; this.goalZ = goalZ;
            this.entityType = entityType; this.stepHeight = stepHeight;
            this.world = world;
            // Computed once here, so goalKey always matches the final goal fields.
            this.goalKey = PathfindingTask.packGoal(goalX, goalY, goalZ);
        }
    }

    /**
     * Packs a goal coordinate triple into a single {@code long} key.
     *
     * <p>Bit layout: {@code [x:26][z:26][y:12]} packed top to bottom. X and Z
     * are masked to their low 26 bits and Y to its low 12 bits, so
     * out-of-range values alias onto other keys.
     */
    public static long packGoal(int x, int y, int z) {
        // For example, x=1, y=64, z=2 gives (1<<38) | (2<<12) | 64 = 274877915200. Masking before
        // widening keeps negative inputs from sign-extending, so x=-1 fills all 26 x bits and sets
        // the key's top bit.
        return ((long) (x & 0x3FFFFFF) << 38)
             | ((long) (z & 0x3FFFFFF) << 12)
             | (y & 0xFFF);
    }

    /**
     * Output of a single dispatch. Results are emitted in the same order as
     * the request list passed in {@link Input#requests}.
     */
    public static class Output {
        public final List<PathResult> results;

        public Output(List<PathResult> results) {
            this.results = results;
        }
    }

    /**
     * The waypoint arrays have exactly pathLength entries, between 0 and MAX_PATH_LENGTH.
     */
    public static class PathResult {
        public final boolean success;
        public final int[] waypointsX;
        public final int[] waypointsY;
        public final int[] waypointsZ;
        public final int pathLength;

        public PathResult(boolean success, int pathLength,
                          int[] waypointsX, int[] waypointsY, int[] waypointsZ) {
            this.success = success;
            this.pathLength = pathLength;
            this.waypointsX = waypointsX;
            this.waypointsY = waypointsY;
            this.waypointsZ = waypointsZ;
        }
    }
}
