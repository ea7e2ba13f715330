package com.bralerio.core;

import static org.jocl.CL.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jocl.Pointer;
import org.jocl.cl_context;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_program;

/**
 * Manages loading, compiling, and caching OpenCL kernels.
 * 
 * This class handles the lifecycle of GPU compute programs, kernel compilation,
 * and caching of compiled kernels for reuse.
 *
 * <h3>Concurrency</h3>
 * The program and kernel registries are {@link ConcurrentHashMap}s, so loading
 * and lookup may happen on different threads. The concurrent maps protect the
 * registry only; they do not make concurrent use of a single kernel safe.
 */
public class KernelManager
{
    /**
     * The context and device come from the caller and are never released here; shutdown frees only
     * kernels and programs.
     */
    private final cl_context context;
    private final cl_device_id device;

    private final ConcurrentHashMap<String, cl_program> programs;
    private final ConcurrentHashMap<String, cl_kernel> kernels;

    // Program each kernel name was built from, so pooled instances can be
    // created on demand, plus the per-name pools of spare kernel instances.
    private final ConcurrentHashMap<String, cl_program> kernelPrograms = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<cl_kernel>> kernelPool = new ConcurrentHashMap<>();
    // Every kernel instance created for a pool, so shutdown can release them
    // all, including ones still borrowed.
    private final ConcurrentLinkedQueue<cl_kernel> allPooled = new ConcurrentLinkedQueue<>();

    // Default build options for programs loaded from resources.
    private static final String BUILD_OPTIONS = "-cl-fast-relaxed-math -cl-mad-enable";

    /**
     * Build options for vanilla equivalent kernels. -cl-fast-relaxed-math is
     * left out, and -cl-fp32-correctly-rounded-divide-sqrt forces correctly
     * rounded divide and sqrt.
     */
    public static final String EXACT_BUILD_OPTIONS = "-cl-fp32-correctly-rounded-divide-sqrt";

    public KernelManager(cl_context context, cl_device_id device)
    {
        this.context = context;
        this.device = device;
        this.programs = new ConcurrentHashMap<>();
        this.kernels = new ConcurrentHashMap<>();
    }

    /**
     * Loads and compiles a kernel program from resources.
     * 
     * @param resourcePath path to the .cl file in resources
     * @param kernelNames names of kernels to extract from the program
     * @throws RuntimeException if loading or compilation fails
     */
    public void loadProgram(String resourcePath, String... kernelNames)
    {
        String source = readResource(resourcePath);
        buildProgram(resourcePath, source, BUILD_OPTIONS, kernelNames);
    }

    /**
     * Compiles a program supplied as source text rather than from resources.
     *
     * <p>It compiles through exactly the same path as {@link #loadProgram}, so
     * a generated kernel is cached and released the way a shipped one is.
     *
     * @param key used for diagnostics and as the program's registry name
     * @param buildOptions options passed unchanged to the OpenCL compiler
     */
    public void loadGeneratedProgram(String key, String source, String buildOptions, String... kernelNames)
    {
        buildProgram(key, source, buildOptions, kernelNames);
    }

    /**
     * Releases the kernels and program registered for a set of kernel names.
     *
     * <p>Unloading an unknown key or kernel is a no-op.
     */
    public void unloadProgram(String key, String... kernelNames)
    {
        // Pooled instances are released along with the shared one. An instance still borrowed at
        // this point is not in the pool, so it stays in allPooled and is released only by
        // shutdown.
        for (String kernelName : kernelNames)
        {
            cl_kernel kernel = kernels.remove(kernelName);
            if (kernel != null) clReleaseKernel(kernel);
            kernelPrograms.remove(kernelName);
            ConcurrentLinkedQueue<cl_kernel> pool = kernelPool.remove(kernelName);
            if (pool != null)
            {
                for (cl_kernel pooled : pool)
                {
                    allPooled.remove(pooled);
                    clReleaseKernel(pooled);
                }
            }
        }
        // The program is released last, after every kernel created from it, the same order
        // shutdown uses.
        cl_program program = programs.remove(key);
        if (program != null) clReleaseProgram(program);
    }

    private void buildProgram(String key, String source, String buildOptions, String... kernelNames)
    {
        int[] errCode = new int[1];
        cl_program program = clCreateProgramWithSource(
            context, 1, new String[]{source}, null, errCode);

        if (errCode[0] != CL_SUCCESS)
        {
            throw new RuntimeException("Failed to create program from " + key + ": " + errCode[0]);
        }

        int buildResult = clBuildProgram(program, 1, new cl_device_id[]{device},
                                         buildOptions, null, null);

        if (buildResult != CL_SUCCESS)
        {
            // The log is read for this manager's device, the only one the program was built for.
            String buildLog = getBuildLog(program);
            clReleaseProgram(program);
            throw new RuntimeException("Failed to compile " + key + ":\n" + buildLog);
        }

        // The program is registered before its kernels are created, so if a later kernel name
        // fails, the program and any kernels already made stay reachable for unloadProgram and
        // shutdown.
        programs.put(key, program);

        for (String kernelName : kernelNames)
        {
            // errCode is reused from program creation; clCreateKernel overwrites it on every call.
            cl_kernel kernel = clCreateKernel(program, kernelName, errCode);

            if (errCode[0] != CL_SUCCESS)
            {
                throw new RuntimeException("Failed to create kernel '" + kernelName +
                                           "' from " + key + ": " + errCode[0]);
            }
            // Kernel names key the registry across all programs, so a name registered by an
            // earlier program is replaced here.
            kernels.put(kernelName, kernel);
            kernelPrograms.put(kernelName, program);
        }
    }

    public cl_kernel getKernel(String kernelName)
    {
        // This is one shared instance per name; callers that set arguments concurrently take
        // separate instances from borrowKernel.
        cl_kernel kernel = kernels.get(kernelName);
        if (kernel == null)
        {
            throw new IllegalStateException("Kernel not loaded: " + kernelName);
        }
        return kernel;
    }

    /**
     * Borrows a separate {@code cl_kernel} instance for {@code kernelName}
     * from its pool, creating one from the already built program if the pool
     * is empty.
     *
     * @param kernelName a kernel previously registered via
     *                   {@link #loadProgram(String, String...)} or
     *                   {@link #loadGeneratedProgram(String, String, String, String...)}
     * @return a kernel instance to be handed back with
     *         {@link #releaseKernel(String, cl_kernel)}
     * @throws IllegalStateException if {@code kernelName} was never loaded
     */
    public cl_kernel borrowKernel(String kernelName)
    {
        ConcurrentLinkedQueue<cl_kernel> pool = kernelPool.computeIfAbsent(
            kernelName, k -> new ConcurrentLinkedQueue<>());
        // A spare instance is reused first; only an empty pool leads to a new clCreateKernel.
        cl_kernel pooled = pool.poll();
        if (pooled != null)
        {
            return pooled;
        }
        cl_program program = kernelPrograms.get(kernelName);
        if (program == null)
        {
            throw new IllegalStateException("Kernel not loaded: " + kernelName);
        }
        int[] errCode = new int[1];
        cl_kernel created = clCreateKernel(program, kernelName, errCode);
        if (errCode[0] != CL_SUCCESS)
        {
            throw new RuntimeException("Failed to create pooled kernel '" + kernelName +
                                       "': " + errCode[0]);
        }
        // Tracked at creation rather than at return, so shutdown also releases instances still out
        // on loan.
        allPooled.add(created);
        return created;
    }

    /**
     * Returns a kernel previously obtained from {@link #borrowKernel(String)}
     * back to its pool for reuse. Does nothing if the pool no longer exists.
     *
     * @param kernelName the same name that was passed to
     *                   {@link #borrowKernel(String)}
     * @param kernel the instance to return
     */
    public void releaseKernel(String kernelName, cl_kernel kernel)
    {
        // Uses get rather than computeIfAbsent, so a kernel handed back after its name was
        // unloaded does not recreate a pool.
        ConcurrentLinkedQueue<cl_kernel> pool = kernelPool.get(kernelName);
        if (pool != null)
        {
            pool.offer(kernel);
        }
    }

    public boolean hasKernel(String kernelName)
    {
        return kernels.containsKey(kernelName);
    }

    private String getBuildLog(cl_program program)
    {
        long[] logSize = new long[1];
        // The first call asks only for the size and the second fills the buffer. The size counts
        // the terminating NUL, which trim() strips along with trailing newlines.
        clGetProgramBuildInfo(program, device, CL_PROGRAM_BUILD_LOG, 0, null, logSize);

        byte[] logData = new byte[(int) logSize[0]];
        clGetProgramBuildInfo(program, device, CL_PROGRAM_BUILD_LOG,
                             logData.length, Pointer.to(logData), null);

        return new String(logData, StandardCharsets.UTF_8).trim();
    }

    private String readResource(String path)
    {
        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package.
        try (InputStream is = getClass().getResourceAsStream(path))
        {
            if (is == null)
            {
                throw new RuntimeException("Kernel resource not found: " + path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to read kernel resource: " + path, e);
        }
    }

    /**
     * Releases all GPU resources.
     */
    public void shutdown()
    {
        // Kernels, shared and pooled, are released before the programs they were created from.
        for (cl_kernel kernel : kernels.values())
        {
            clReleaseKernel(kernel);
        }
        for (cl_kernel kernel : allPooled)
        {
            clReleaseKernel(kernel);
        }
        // Emptying every map means a later releaseKernel is a no-op and programs can be loaded
        // again.
        allPooled.clear();
        kernelPool.clear();
        kernelPrograms.clear();
        for (cl_program program : programs.values())
        {
            clReleaseProgram(program);
        }
        kernels.clear();
        programs.clear();
    }
}
