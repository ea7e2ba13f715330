package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.ModTestSupport;
import org.jocl.*;
import org.junit.jupiter.api.Test;

/**
 * Exercises KernelManager with a program built from source. Each borrowKernel call lends a
 * separate cl_kernel, distinct from the shared one getKernel returns, and a returned instance is
 * lent again. After unloadProgram the name is gone and both lookups throw IllegalStateException.
 * The second test checks the message prefixes for a source that fails to compile and for a kernel
 * name the program lacks.
 */
class KernelManagerTest {
    static final String NAME = "bralerio_km_add";
    // The non-ASCII comment must not cut the end of the source off.
    static final String SRC = "// \u03a3 \u00e9\u00e9\u00e9\u00e9\n__kernel void " + NAME
        + "(__global int *o, int k) { int i = get_global_id(0); o[i] = i + k; }\n";

    @Test
    void generatedProgramLendsSeparateInstancesReusesThemAndUnloads() {
        ModTestSupport.startMod();
        GPUEngine engine = GPUEngine.getInstance();
        KernelManager km = engine.getKernelManager();
        // Each work item of the kernel writes its index plus k into o at that index.
        km.loadGeneratedProgram("test:km", SRC, KernelManager.EXACT_BUILD_OPTIONS, NAME);
        assertTrue(km.hasKernel(NAME));
        cl_kernel a = km.borrowKernel(NAME), b = km.borrowKernel(NAME);
        assertNotSame(a, b);
        assertNotSame(km.getKernel(NAME), a);
        cl_command_queue q = engine.getQueue(GPUEngine.QUEUE_GENERAL);
        cl_mem out = CL.clCreateBuffer(engine.getContext(), CL.CL_MEM_READ_WRITE, 16, null, null);
        // Each instance keeps its own arguments.
        for (int k = 0; k < 2; k++) {
            // a gets k = 7 and b gets k = 100, both writing to the same buffer.
            CL.clSetKernelArg(k == 0 ? a : b, 0, Sizeof.cl_mem, Pointer.to(out));
            CL.clSetKernelArg(k == 0 ? a : b, 1, Sizeof.cl_int, Pointer.to(new int[]{k == 0 ? 7 : 100}));
        }
        // Only a runs, over four work items. A result of 7, 8, 9, 10 shows that setting b's
        // argument to 100 did not change a's.
        CL.clEnqueueNDRangeKernel(q, a, 1, null, new long[]{4}, null, 0, null, null);
        int[] r = new int[4];
        // The read is blocking, so r is filled once the call returns; 16 bytes is four ints.
        CL.clEnqueueReadBuffer(q, out, true, 0, 16, Pointer.to(r), 0, null, null);
        CL.clReleaseMemObject(out);
        assertArrayEquals(new int[]{7, 8, 9, 10}, r);
        km.releaseKernel(NAME, a);
        // With a returned and b still out, the next borrow must reuse a rather than create a third
        // instance.
        assertSame(a, km.borrowKernel(NAME), "a returned instance is lent again");
        km.releaseKernel(NAME, a);
        km.releaseKernel(NAME, b);
        km.unloadProgram("test:km", NAME);
        assertFalse(km.hasKernel(NAME));
        assertThrows(IllegalStateException.class, () -> km.borrowKernel(NAME));
        assertThrows(IllegalStateException.class, () -> km.getKernel(NAME));
    }

    @Test
    void buildAndKernelFailuresThrow() {
        ModTestSupport.startMod();
        KernelManager km = GPUEngine.getInstance().getKernelManager();
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> km.loadGeneratedProgram("test:bad", "__kernel void x( {", "", "x"));
        assertTrue(e.getMessage().startsWith("Failed to compile test:bad"), e.getMessage());
        // This source compiles, so the failure can only come from asking for a kernel name it does
        // not define.
        e = assertThrows(RuntimeException.class,
            () -> km.loadGeneratedProgram("test:nokernel", SRC, "", "missing"));
        assertTrue(e.getMessage().startsWith("Failed to create kernel 'missing'"), e.getMessage());
        km.unloadProgram("test:nokernel", "missing");
    }
}
