package com.bralerio.mod.density;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_6910;
import net.minecraft.class_6953;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the GPU into world generation.
 *
 * <p>{@link #installRouter} rewrites a noise router so its qualifying density subtrees run on the
 * GPU, compiles every program at install time, and falls back to the original router on any
 * failure. This class also keeps the dispatch, failure and verification counters.
 */
public final class DensityIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    private static final AtomicInteger KERNEL_COUNTER = new AtomicInteger();
    private static final AtomicLong DISPATCH_FAILURES = new AtomicLong();

    /** Every program installed so far, for the dispatch and sample counters. Cleared on shutdown. */
    private static final List<DensityProgram> PROGRAMS = new ArrayList<>();

    /**
     * Wraps the router's qualifying subtrees in GPU-backed functions.
     *
     * Every failure past the admission check is contained here and returns {@code router}
     * unchanged, so terrain generation never depends on the GPU path succeeding.
     */
    public static class_6953 installRouter(class_6953 router, long seed) {
        // These admission checks return before any work and log nothing.
        if (router == null || !BraleRio.isGPUReady()) return router;
        if (!GPUConfig.getInstance().chunkGenEnabled) return router;

        long startedAt = System.nanoTime();
        List<GpuDensityFunction> live = new ArrayList<>();
        try {
            // The seed is written as unsigned hex, so a negative seed has no minus sign. For
            // example, -1 becomes "seedffffffffffffffff".
            String label = "seed" + Long.toUnsignedString(seed, 16);
            class_6953 rewritten = router.method_41544(
                    DensityInstaller.visitor(GPUEngine.getInstance(), label, KERNEL_COUNTER));

            // Gather the wrappers reachable from each of the router's entries.
            for (class_6910 entry : routerEntries(rewritten)) {
                // The same program can appear under several wrappers here, because identical trees
                // share one kernel.
                DensityTrees.collectWrappers(entry, live);
            }
            if (live.isEmpty()) {
                LOGGER.info("[BraleRio] No density subtree qualified for the GPU; keeping vanilla");
                return router;
            }

            // Compile every kernel now so a failure falls back to vanilla here.
            int covered = DensityInstaller.compileAll(live);
            int kernels;
            synchronized (PROGRAMS) {
                // An identity set registers each program once even when wrappers repeat it. Its
                // size is the kernel count for this install.
                Set<DensityProgram> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
                for (GpuDensityFunction wrapper : live) {
                    if (distinct.add(wrapper.program())) PROGRAMS.add(wrapper.program());
                }
                kernels = distinct.size();
            }

            // Integer division truncates, so 1,999,999 ns logs as 1 ms.
            long millis = (System.nanoTime() - startedAt) / 1_000_000L;
            LOGGER.info("[BraleRio] Density on GPU: {} kernel(s), {} node(s) covered, compiled in {} ms",
                    kernels, covered, millis);
            if (GPUConfig.getInstance().chunkGenVerify || GPUConfig.getInstance().debugMode) {
                for (GpuDensityFunction wrapper : live) {
                    LOGGER.info("[BraleRio]   {} covers {} nodes rooted at {}",
                            wrapper.program().kernelName(), DensityTrees.size(wrapper.unwrap()),
                            wrapper.unwrap().getClass().getName());
                }
            }
            return rewritten;
        } catch (Throwable t) {
            // Release the kernels built for a router that is being discarded.
            for (GpuDensityFunction wrapper : live) {
                // Each close is isolated so one failure does not stop the rest. A shared program
                // may be closed once per wrapper that holds it.
                try { wrapper.program().close(); } catch (Throwable ignored) {}
            }
            LOGGER.warn("[BraleRio] Keeping vanilla density functions: {}", t.toString());
            return router;
        }
    }

    /**
     * Reads the router's root functions off the record by accessor. If an accessor is missing the
     * lookup throws, which the caller logs before keeping vanilla.
     */
    private static List<class_6910> routerEntries(class_6953 router) {
        List<class_6910> entries = new ArrayList<>();
        // Any accessor that cannot be read aborts the whole install rather than being skipped.
        // Values that are not density functions are dropped.
        for (String accessor : new String[] {
                "comp_414", "comp_415", "comp_416", "comp_417", "comp_420",
                "comp_539", "comp_484", "comp_423", "comp_424", "comp_485", "comp_4450",
                "comp_487", "comp_428", "comp_429", "comp_430"
        }) {
            try {
                Method method = class_6953.class.getMethod(accessor);
                method.setAccessible(true);
                Object value = method.invoke(router);
                if (value instanceof class_6910 function) entries.add(function);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("noise router shape changed; cannot read " + accessor, e);
            }
        }
        return entries;
    }

    /**
     * After this, dispatchCount and pointCount read zero. Failure and verification counters are
     * never reset.
     */
    public static void shutdown() {
        synchronized (PROGRAMS) {
            for (DensityProgram program : PROGRAMS) {
                try { program.close(); } catch (Throwable t) {
                    LOGGER.warn("[BraleRio] Failed to release a density program", t);
                }
            }
            PROGRAMS.clear();
        }
    }

    /**
     * Dispatch failures are counted rather than logged individually; only the first is reported
     * in full.
     */
    public static void reportDispatchFailure(Throwable cause) {
        // getAndIncrement returns the previous value, so only the call that moves the count from 0
        // to 1 logs.
        if (DISPATCH_FAILURES.getAndIncrement() == 0L) {
            LOGGER.warn("[BraleRio] Density dispatch failed, using the CPU for this array." +
                    " Terrain is unaffected; further failures are counted only.", cause);
        }
    }

    public static long dispatchFailures() { return DISPATCH_FAILURES.get(); }

    /** Total dispatches across every installed program. */
    public static long dispatchCount() {
        long total = 0;
        synchronized (PROGRAMS) {
            for (DensityProgram program : PROGRAMS) total += program.dispatchCount();
        }
        return total;
    }

    public static long pointCount() {
        long total = 0;
        synchronized (PROGRAMS) {
            for (DensityProgram program : PROGRAMS) total += program.pointCount();
        }
        return total;
    }

    // ------------------------------------------------------------------
    // Verification
    // ------------------------------------------------------------------

    /** Verification statistics: samples compared against the CPU and the mismatches found. */
    private static final AtomicLong VERIFIED_SAMPLES = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    private static final Map<String, AtomicLong> MISMATCHES_BY_PROGRAM = new ConcurrentHashMap<>();

    public static void reportMismatch(String program, String rootType,
                                      int x, int y, int z, double expected, double actual) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first reports for one
        // program share a single counter.
        MISMATCHES_BY_PROGRAM.computeIfAbsent(program, k -> new AtomicLong()).incrementAndGet();
        // Each call gets a distinct value, so even under concurrency exactly mismatches 1–10 are
        // logged in full and one notice is logged at 11.
        long seen = MISMATCHES.incrementAndGet();
        // Full coordinates for the first few; after that only the per-program counts, or a single
        // misbehaving formula floods the log.
        if (seen <= 10) {
            LOGGER.error("[BraleRio] VERIFY mismatch #{} in {} (root {}) at ({}, {}, {}): vanilla {}, GPU {}, delta {}",
                    seen, program, rootType, x, y, z, expected, actual, actual - expected);
        } else if (seen == 11) {
            LOGGER.error("[BraleRio] VERIFY: further mismatches are counted per program only");
        }
    }

    public static String mismatchSummary() {
        StringBuilder out = new StringBuilder();
        // Iteration order is unspecified, for example
        // "density_fill_seed1a_2=1, density_fill_seed1a_1=3".
        MISMATCHES_BY_PROGRAM.forEach((program, count) -> {
            if (out.length() > 0) out.append(", ");
            out.append(program).append('=').append(count.get());
        });
        return out.length() == 0 ? "none" : out.toString();
    }

    public static void reportVerified(int samples) { VERIFIED_SAMPLES.addAndGet(samples); }

    public static long verifiedSamples() { return VERIFIED_SAMPLES.get(); }

    public static long mismatches() { return MISMATCHES.get(); }

    private DensityIntegration() {}
}
