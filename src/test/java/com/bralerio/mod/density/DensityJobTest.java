package com.bralerio.mod.density;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_5284;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7138;
import net.minecraft.class_7871;
import org.junit.jupiter.api.Test;

/**
 * Checks that density functions evaluated on the OpenCL device give exactly the CPU's values. A
 * noise config made with chunk generation on installs a GpuDensityFunction whose fill equals
 * vanilla in one dispatch, and verify mode counts every sample. Fills from four threads are merged
 * into one dispatch, and all of them fall back when it fails. Two programs whose labels differ
 * only in punctuation keep separate kernels. Shared config fields are restored in finally blocks.
 */
class DensityJobTest {
    /** Points spread over a 4096-block square and the world's height. */
    static class_6910.class_6911 points(long seed, int count) {
        // A fixed seed makes the points, and so the expected CPU values, repeat from run to run.
        Random random = new Random(seed);
        class_6910.Point[] points = new class_6910.Point[count];
        for (int i = 0; i < count; i++) {
            // x and z fall in -2048 to 2047, and y in -64 to 319.
            points[i] = new class_6910.Point(random.nextInt(4096) - 2048, random.nextInt(384) - 64, random.nextInt(4096) - 2048,
                class_6748.method_39336());
        }
        return i -> points[i];
    }

    static double[] fill(class_6910 function, class_6910.class_6911 points, int count) {
        // Fills count values from the given function into a fresh array, for element-by-element
        // comparison.
        double[] out = new double[count];
        function.method_40470(out, points);
        return out;
    }

    @Test
    void noiseConfigMadeAfterStartFillsFinalDensityOnTheDeviceAsTheCpuDoes() {
        ModTestSupport.startMod();
        GPUConfig cfg = GPUConfig.getInstance();
        // Built before chunk generation is enabled, so this router's final density stays the CPU
        // tree used as the reference.
        class_6910 vanilla = new class_7138(new class_5284(), new class_7871<>(), 7L).router().comp_430();
        cfg.chunkGenEnabled = true;
        try {
            // Built after enabling, so the same seed and settings must now yield the device
            // wrapper.
            class_6910 installed = new class_7138(new class_5284(), new class_7871<>(), 7L).router().comp_430();
            assertInstanceOf(GpuDensityFunction.class, installed);
            class_6910.class_6911 points = points(1, 1000);
            long dispatches = DensityIntegration.dispatchCount(), failures = DensityIntegration.dispatchFailures();
            assertArrayEquals(fill(vanilla, points, 1000), fill(installed, points, 1000));
            // All 1000 points must go in a single dispatch with no failure.
            assertEquals(dispatches + 1, DensityIntegration.dispatchCount());
            assertEquals(failures, DensityIntegration.dispatchFailures());

            cfg.chunkGenVerify = true;
            long verified = DensityIntegration.verifiedSamples(), mismatches = DensityIntegration.mismatches();
            assertArrayEquals(fill(vanilla, points, 1000), fill(installed, points, 1000));
            // With verify on, each of the 1000 samples is counted as verified and none as a
            // mismatch.
            assertEquals(verified + 1000, DensityIntegration.verifiedSamples());
            assertEquals(mismatches, DensityIntegration.mismatches());
        } finally {
            cfg.chunkGenEnabled = false;
            cfg.chunkGenVerify = false;
        }
    }

    /** Four threads' fills ride one dispatch and each gets its own values; when it fails, every caller falls back. */
    @Test
    void concurrentFillsShareOneDispatch() throws Exception {
        ModTestSupport.startMod();
        GPUConfig cfg = GPUConfig.getInstance();
        // The current values are saved so finally can put them back for later tests.
        int maxBatch = cfg.chunkGenMaxBatch;
        long minLinger = cfg.chunkGenMinLingerMicros, maxLinger = cfg.chunkGenMaxLingerMicros;
        // A batch limit of 4 and a 10-second linger let all four fills meet in one dispatch
        // instead of leaving early.
        cfg.chunkGenMaxBatch = 4;
        cfg.chunkGenMinLingerMicros = cfg.chunkGenMaxLingerMicros = 10_000_000;
        try {
            class_6910 tree = DensityTranspilerTest.covered();
            // The program is labelled coalesced; the unload below uses the matching
            // generated:density:coalesced label.
            DensityProgram program = new DensityProgram(GPUEngine.getInstance(), DensityTranspiler.transpile(tree), "coalesced");
            GpuDensityFunction wrapper = new GpuDensityFunction(tree, program);
            // Compiling before the fills keeps the build out of the coalescing window.
            program.ensureCompiled();
            fillFromFourThreads(tree, wrapper);
            assertEquals(1, program.dispatchCount());
            // Unloading the kernel from under the program makes the next dispatch fail. That must
            // count four failures, one per caller, while each caller still gets the CPU values.
            GPUEngine.getInstance().getKernelManager().unloadProgram("generated:density:coalesced", program.kernelName());
            long failures = DensityIntegration.dispatchFailures();
            fillFromFourThreads(tree, wrapper);
            assertEquals(failures + 4, DensityIntegration.dispatchFailures());
            program.close();
        } finally {
            cfg.chunkGenMaxBatch = maxBatch;
            cfg.chunkGenMinLingerMicros = minLinger;
            cfg.chunkGenMaxLingerMicros = maxLinger;
        }
    }

    @Test
    void programsWhoseLabelsDifferOnlyInPunctuationKeepTheirOwnKernels() {
        ModTestSupport.startMod();
        class_6910 tree = DensityTranspilerTest.covered();
        // The tripled tree gives different values from tree, so if the two labels shared a kernel,
        // one of the fills below would not match.
        class_6910 tripled = DensityTranspilerTest.op(class_6916.Op.MUL, new class_6916.class_6923(3.0), tree);
        GPUEngine engine = GPUEngine.getInstance();
        // The labels a/b and a-b differ only in punctuation.
        DensityProgram first = new DensityProgram(engine, DensityTranspiler.transpile(tree), "a/b");
        DensityProgram second = new DensityProgram(engine, DensityTranspiler.transpile(tripled), "a-b");
        first.ensureCompiled();
        second.ensureCompiled();
        class_6910.class_6911 points = points(4, 64);
        assertArrayEquals(fill(tree, points, 64), fill(new GpuDensityFunction(tree, first), points, 64));
        assertArrayEquals(fill(tripled, points, 64), fill(new GpuDensityFunction(tripled, second), points, 64));
        // Each program dispatched once for its own 64 points.
        assertEquals(1, first.dispatchCount());
        assertEquals(1, second.dispatchCount());
        first.close();
        second.close();
    }

    static void fillFromFourThreads(class_6910 tree, class_6910 wrapper) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> fills = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Counts of 40, 50, 60 and 70 points give each thread a differently sized share of
                // the dispatch.
                int count = 40 + t * 10;
                class_6910.class_6911 points = points(t, count);
                // Expected values come from the plain tree on the submitting thread, before the
                // wrapper is called.
                double[] expected = fill(tree, points, count);
                fills.add(pool.submit(() -> assertArrayEquals(expected, fill(wrapper, points, count))));
            }
            // get rethrows any assertion failure from a thread; 60 seconds leaves room for the
            // 10-second linger.
            for (Future<?> fill : fills) fill.get(60, TimeUnit.SECONDS);
        } finally {
            pool.shutdown();
        }
    }
}
