/*
 * Lazily created singleton that owns the OpenCL device, context, per-category command queues,
 * buffer pool, kernel manager and a dispatch thread pool. initialize must be called before the
 * getters return anything useful. It chooses a device, builds the context and five queues, then
 * the pool and kernel manager, and loads the kernel programs. Any failure returns false and leaves
 * available false. Tasks fetch queues, buffers and kernels through the getters. shutdown stops the
 * executor and then releases kernels, pooled buffers, queues and finally the context.
 */
package com.bralerio.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jocl.CL;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;
import org.jocl.cl_queue_properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton managing the OpenCL context, device, and command queues.
 * Entry point for all GPU compute operations.
 */
public class GPUEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    /**
     * getInstance only constructs the object; it does not call initialize, so fields stay null
     * until that runs.
     */
    private static GPUEngine instance;

    private cl_context context;
    private cl_device_id device;
    private GPUCapabilities capabilities;
    private KernelManager kernelManager;
    private BufferPool bufferPool;
    /**
     * Volatile so threads calling isAvailable see the change made by initialize or shutdown on
     * another thread.
     */
    private volatile boolean available;

    private final ConcurrentHashMap<String, cl_command_queue> queues = new ConcurrentHashMap<>();
    /**
     * Four daemon threads run asynchronous task submissions, and being daemons they do not keep
     * the JVM alive on exit.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "BraleRio-Dispatch");
        t.setDaemon(true);
        return t;
    });

    // Queue category names
    public static final String QUEUE_CHUNK_GEN = "chunkgen";
    public static final String QUEUE_LIGHTING = "lighting";
    public static final String QUEUE_PATHFINDING = "pathfinding";
    public static final String QUEUE_PHYSICS = "physics";
    public static final String QUEUE_GENERAL = "general";

    private GPUEngine() {}

    public static synchronized GPUEngine getInstance() {
        if (instance == null) {
            instance = new GPUEngine();
        }
        return instance;
    }

    /**
     * Initialize the OpenCL subsystem.
     * If no device is found, the engine remains unavailable.
     */
    public boolean initialize() {
        try {
            // With exceptions disabled, JOCL calls report failures through return values and
            // errCode arrays, which the code below checks itself.
            CL.setExceptionsEnabled(false);

            // Get platforms
            int[] numPlatforms = new int[1];
            // The first call only reads the platform count; the second fills an array sized from
            // it.
            CL.clGetPlatformIDs(0, null, numPlatforms);
            if (numPlatforms[0] == 0) {
                LOGGER.warn("[BraleRio] No OpenCL platforms found");
                available = false;
                return false;
            }

            cl_platform_id[] platforms = new cl_platform_id[numPlatforms[0]];
            CL.clGetPlatformIDs(platforms.length, platforms, null);

            // Find the first GPU device on any platform
            cl_device_id selectedDevice = null;
            cl_platform_id selectedPlatform = null;

            for (cl_platform_id platform : platforms) {
                int[] numDevices = new int[1];
                // The first pass takes the first device of the first platform that reports any
                // GPU.
                int result = CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_GPU, 0, null, numDevices);
                if (result == CL.CL_SUCCESS && numDevices[0] > 0) {
                    cl_device_id[] devices = new cl_device_id[numDevices[0]];
                    CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_GPU, devices.length, devices, null);
                    selectedDevice = devices[0];
                    selectedPlatform = platform;
                    break;
                }
            }

            // Fallback to any device type
            if (selectedDevice == null) {
                // The second pass runs only when no GPU was found and accepts any device type,
                // such as a CPU device.
                for (cl_platform_id platform : platforms) {
                    int[] numDevices = new int[1];
                    int result = CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, 0, null, numDevices);
                    if (result == CL.CL_SUCCESS && numDevices[0] > 0) {
                        cl_device_id[] devices = new cl_device_id[numDevices[0]];
                        CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, devices.length, devices, null);
                        selectedDevice = devices[0];
                        selectedPlatform = platform;
                        break;
                    }
                }
            }

            if (selectedDevice == null) {
                LOGGER.warn("[BraleRio] No OpenCL devices found");
                available = false;
                return false;
            }

            this.device = selectedDevice;
            // Capabilities are read before the context exists; isUnifiedMemory later decides
            // whether BufferPool adds CL_MEM_ALLOC_HOST_PTR.
            this.capabilities = new GPUCapabilities(device);
            LOGGER.info("[BraleRio] Found GPU: " + capabilities);

            // Create context
            cl_context_properties contextProps = new cl_context_properties();
            contextProps.addProperty(CL.CL_CONTEXT_PLATFORM, selectedPlatform);

            int[] errCode = new int[1];
            this.context = CL.clCreateContext(contextProps, 1, new cl_device_id[]{device},
                null, null, errCode);
            if (errCode[0] != CL.CL_SUCCESS) {
                LOGGER.error("[BraleRio] Failed to create CL context: " + errCode[0]);
                available = false;
                return false;
            }

            // Create command queues for each category
            for (String category : new String[]{QUEUE_CHUNK_GEN, QUEUE_LIGHTING,
                    QUEUE_PATHFINDING, QUEUE_PHYSICS, QUEUE_GENERAL}) {
                cl_queue_properties queueProps = new cl_queue_properties();
                // Each category gets its own queue with default properties; errCode is reused
                // across iterations and overwritten by every creation call.
                cl_command_queue queue = CL.clCreateCommandQueueWithProperties(context, device,
                    queueProps, errCode);
                // If the newer creation call fails, the older clCreateCommandQueue is tried. Only
                // when both fail does the whole initialization stop.
                if (errCode[0] != CL.CL_SUCCESS) {
                    // Fallback for older OpenCL
                    queue = CL.clCreateCommandQueue(context, device, 0, errCode);
                }
                if (errCode[0] != CL.CL_SUCCESS) {
                    LOGGER.error("[BraleRio] Failed to create command queue '" + category + "': " + errCode[0]);
                    available = false;
                    return false;
                }
                queues.put(category, queue);
            }

            // Initialize subsystems
            this.bufferPool = new BufferPool(context, capabilities.isUnifiedMemory());
            // Both subsystems need the context, so they are built after it. The kernel manager
            // must exist before loadAllKernels.
            this.kernelManager = new KernelManager(context, device);

            // Load all kernels
            loadAllKernels();

            // available turns true only after every queue and kernel program was set up; an
            // exception from loadProgram lands in the Throwable handler instead.
            available = true;
            LOGGER.info("[BraleRio] GPU engine initialized successfully!");
            return true;

        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // No JOCL native runtime (or its OpenCL dependency) on this machine:
            // log the first line of the reason and stay CPU-only.
            String reason = String.valueOf(e.getMessage());
            // Only the text before the first newline is logged; a null message becomes the string
            // "null" via String.valueOf.
            int firstLine = reason.indexOf('\n');
            LOGGER.warn("[BraleRio] No OpenCL runtime available on this machine ({}). Every task stays on the CPU; the server is unaffected.",
                firstLine > 0 ? reason.substring(0, firstLine) : reason);
            available = false;
            return false;
        } catch (Throwable e) {
            // Any other failure, including exceptions from kernel loading, is logged and reported
            // as unavailable rather than thrown.
            LOGGER.error("[BraleRio] GPU initialization failed: " + e.getMessage());
            available = false;
            return false;
        }
    }

    /**
     * Build and load all kernel programs.
     */
    private void loadAllKernels() {
        // Lighting kernels
        kernelManager.loadProgram("/kernels/lighting.cl",
            "propagate_block_light", "propagate_sky_light", "init_sky_light");

        // Pathfinding
        kernelManager.loadProgram("/kernels/pathfinding.cl",
            "batch_pathfind");

        // Explosion raytracing
        kernelManager.loadProgram("/kernels/explosion.cl",
            "explosion_raytrace");

        // Redstone graph evaluation
        kernelManager.loadProgram("/kernels/redstone.cl",
            "redstone_propagate");

        // Random tick processing
        kernelManager.loadProgram("/kernels/random_tick.cl",
            "process_random_ticks");

        // Structure generation
        kernelManager.loadProgram("/kernels/structure_gen.cl",
            "compute_feature_positions");

        // Entity physics
        kernelManager.loadProgram("/kernels/entity_physics.cl",
            "update_entity_physics");
    }

    public cl_command_queue getQueue(String category) {
        // An unknown category falls back to the general queue; before initialize the map is empty
        // and null is returned.
        cl_command_queue q = queues.get(category);
        if (q == null) {
            return queues.get(QUEUE_GENERAL);
        }
        return q;
    }

    /**
     * These return null (or false for isAvailable) until initialize has succeeded.
     */
    public cl_context getContext() { return context; }
    public cl_device_id getDevice() { return device; }
    public GPUCapabilities getCapabilities() { return capabilities; }
    public KernelManager getKernelManager() { return kernelManager; }
    public BufferPool getBufferPool() { return bufferPool; }
    public boolean isAvailable() { return available; }
    public ExecutorService getExecutor() { return executor; }

    /**
     * Shutdown the GPU engine and release all resources.
     */
    public void shutdown() {
        LOGGER.info("[BraleRio] Shutting down GPU engine...");
        // Cleared first so callers checking isAvailable stop submitting work while resources are
        // torn down.
        available = false;

        executor.shutdown();
        try {
            // Waits at most five seconds; the release steps below run even if tasks are still
            // running after that.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }

        // Kernels and pooled buffers are released before the queues and the context they were
        // created from.
        release("kernels", () -> {
            if (kernelManager != null) kernelManager.shutdown();
        });
        release("buffer pool", () -> {
            if (bufferPool != null) bufferPool.shutdown();
        });

        for (cl_command_queue q : queues.values()) {
            // Each queue is released in its own guarded step, so one failure does not skip the
            // remaining queues or the context.
            release("command queue", () -> CL.clReleaseCommandQueue(q));
        }
        queues.clear();

        release("context", () -> {
            if (context != null) CL.clReleaseContext(context);
        });

        LOGGER.info("[BraleRio] GPU engine shut down.");
    }

    /**
     * Run a release step, logging instead of propagating any failure.
     */
    private static void release(String what, Runnable action) {
        // Catching Throwable lets every later release step run even if one step throws an Error.
        try {
            action.run();
        } catch (Throwable e) {
            LOGGER.warn("[BraleRio] Failed to release {}: {}", what, e.toString());
        }
    }

}
