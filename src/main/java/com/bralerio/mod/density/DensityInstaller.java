package com.bralerio.mod.density;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_6910;

/**
 * Finds the transpilable subtrees of a noise router and swaps them for {@link GpuDensityFunction}
 * wrappers.
 */
public final class DensityInstaller {

    /**
     * Config values below 1 are raised to 1, so 0 or a negative size admits every node.
     */
    private static int minSubtree() { return Math.max(1, GPUConfig.getInstance().chunkGenMinSubtree); }

    private DensityInstaller() {}

    /**
     * Builds the visitor callback for the router's {@code method_41544}. Identity for anything
     * already wrapped, too small, or not transpilable.
     *
     * Each distinct expression tree is compiled once and its kernel shared by every wrapper around
     * it, keyed by the translator's structural fingerprint.
     */
    public static class_6910.class_6915 visitor(GPUEngine engine, String label,
                                                AtomicInteger counter) {
        // Kernels are shared only within one visitor, that is, one router install. The counter is
        // passed in so labels stay unique across installs.
        Map<String, DensityProgram> byFingerprint = new HashMap<>();

        return node -> {
            // This makes a second pass over an already rewritten router leave it unchanged.
            if (node instanceof GpuDensityFunction) return node;   // already wrapped, idempotent
            if (DensityTrees.size(node) < minSubtree()) return node;

            DensityTranspiler.Program program;
            try {
                program = DensityTranspiler.transpile(node);
            } catch (DensityUnsupportedException e) {
                // Not transpilable as a whole; leave it to the CPU.
                return node;
            }

            // The counter advances only when a new fingerprint creates a program. A repeated tree
            // reuses the existing kernel and label.
            DensityProgram shared = byFingerprint.computeIfAbsent(program.fingerprint(), key ->
                    new DensityProgram(engine, program, label + "_" + counter.incrementAndGet()));
            return new GpuDensityFunction(node, shared);
        };
    }

    /**
     * Eagerly compiles every covered kernel rather than leaving it to the first chunk batch, so a
     * failure surfaces inside the install call where {@link DensityIntegration} catches it and
     * falls back to vanilla. Returns the node count covered, for logging.
     */
    public static int compileAll(List<GpuDensityFunction> live) {
        int covered = 0;
        for (GpuDensityFunction wrapper : live) {
            wrapper.program().ensureCompiled();
            // Nodes are counted per wrapper, so a kernel shared by two wrappers adds its tree size
            // twice.
            covered += DensityTrees.size(wrapper.unwrap());
        }
        return covered;
    }
}
