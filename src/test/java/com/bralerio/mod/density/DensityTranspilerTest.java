package com.bralerio.mod.density;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_5216;
import net.minecraft.class_6492;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916.*;
import net.minecraft.class_6953;
import org.junit.jupiter.api.Test;

/**
 * Checks DensityTranspiler and the router install. Three node kinds are refused with a reason and
 * stay on the CPU, while the identical covered trees around them are wrapped and share one
 * program. A subtree used twice is emitted once. The wrapper serves blended points and failed
 * dispatches from the CPU, and only the failure is counted.
 */
class DensityTranspilerTest {
    /**
     * A single holder shared by every tree, so each call to covered builds trees that compare
     * equal.
     */
    static final NoiseHolder NOISE = new NoiseHolder(new class_5216(3L, 1 / 64.0, 1.0, 1.0));

    static class_6910 op(Op op, class_6910 left, class_6910 right) {
        return new class_7055(op, left, right);
    }

    /** Nine nodes, enough for the default minimum subtree of 8. */
    static class_6910 covered() {
        return op(Op.ADD, op(Op.MUL, new class_6923(2.0), new class_6931(NOISE, 0.5, 0.25)), op(Op.ADD,
            new class_6922(new class_6925(Op.SQUARE, new class_6934(NOISE)), -1.0, 1.0), new class_6945(-64, 320, 1.0, -1.0)));
    }

    @Test
    void refusedNodesStayOnTheCpuAndIdenticalCoveredTreesShareOneKernel() {
        ModTestSupport.startMod();
        class_6910 sampled = new class_6931(NOISE, 1.0, 1.0);
        class_6910[] refused = {
            new class_11599(sampled, 100, -64),
            new class_7052(Op.INTERPOLATED, sampled),
            new class_6944(sampled, new class_6944.Rarity(new class_6944.Scale(new double[] {0.0}, new double[] {1.0, 2.0})), NOISE)};
        // Text that each refusal's message must contain, matched by position in refused.
        String[] reasons = {"find_top_surface", "interpolated", "rarity mapping"};
        class_6910 zero = new class_6923(0.0);
        // Each of the first three router slots adds a covered tree to one refused node; the other
        // twelve slots are constant zero.
        class_6953 router = new class_6953(op(Op.ADD, covered(), refused[0]), op(Op.ADD, covered(), refused[1]),
            op(Op.ADD, covered(), refused[2]), zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
        GPUConfig.getInstance().chunkGenEnabled = true;
        try {
            // Installing must wrap each covered operand while leaving the refused operand in
            // place.
            class_6953 installed = DensityIntegration.installRouter(router, 5L);
            List<GpuDensityFunction> wrappers = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                int index = i;
                assertTrue(assertThrows(DensityUnsupportedException.class, () -> DensityTranspiler.transpile(refused[index]))
                    .getMessage().contains(reasons[i]));
                // The first three router slots, in order, are each still an add node.
                class_7055 entry = (class_7055) (i == 0 ? installed.comp_414() : i == 1 ? installed.comp_415() : installed.comp_416());
                // The refused operand keeps its own node class, so it was not wrapped.
                assertSame(refused[i].getClass(), entry.comp_376().getClass());
                wrappers.add((GpuDensityFunction) entry.comp_375());
                assertEquals(covered(), wrappers.get(i).unwrap());
                // The three identical covered trees all share the first wrapper's program.
                assertSame(wrappers.get(0).program(), wrappers.get(i).program());
            }
            class_6910.class_6911 points = DensityJobTest.points(2, 64);
            long dispatches = wrappers.get(0).program().dispatchCount();
            assertArrayEquals(DensityJobTest.fill(covered(), points, 64), DensityJobTest.fill(wrappers.get(2), points, 64));
            // Filling through the third wrapper adds exactly one dispatch on the shared program.
            assertEquals(dispatches + 1, wrappers.get(0).program().dispatchCount());
        } finally {
            GPUConfig.getInstance().chunkGenEnabled = false;
        }
    }

    @Test
    void sharedSubtreeIsEmittedOnce() {
        class_6910 shared = new class_6931(NOISE, 1.0, 1.0);
        // The same node object sits on both sides, and the noise table must hold a stack count of
        // 2.
        assertEquals(2, DensityTranspiler.transpile(op(Op.ADD, shared, shared)).noiseTable().stackCount());
    }

    /** A blended context and a failed dispatch are both served by the CPU; only the failure is counted. */
    @Test
    void wrapperFallsBackToTheCpu() {
        ModTestSupport.startMod();
        // The lone constant spline declares no coordinate, yet the program must build.
        class_6910 tree = op(Op.MUL, op(Op.ADD, new class_6919(), new class_7076(new class_6492.class_6494(0.25f))), covered());
        GpuDensityFunction wrapper = new GpuDensityFunction(tree,
            new DensityProgram(GPUEngine.getInstance(), DensityTranspiler.transpile(tree), "fallback"));
        class_6910.class_6911 plain = DensityJobTest.points(3, 64);
        // Same coordinates as plain, but each point carries a new class_6748 instead of the
        // method_39336 one.
        class_6910.class_6911 blended = i -> {
            class_6910.class_6912 p = plain.method_40477(i);
            return new class_6910.Point(p.comp_371(), p.comp_372(), p.comp_373(), new class_6748());
        };
        double[] expected = DensityJobTest.fill(tree, plain, 64);
        long failures = DensityIntegration.dispatchFailures();
        assertArrayEquals(expected, DensityJobTest.fill(wrapper, blended, 64));
        // The blended fill must not reach the device.
        assertEquals(0, wrapper.program().dispatchCount());
        assertArrayEquals(expected, DensityJobTest.fill(wrapper, plain, 64));
        assertEquals(1, wrapper.program().dispatchCount());
        // After close, the next fill's dispatch fails, so the values come from the CPU and the
        // failure count rises by one.
        wrapper.program().close();
        assertArrayEquals(expected, DensityJobTest.fill(wrapper, plain, 64));
        assertEquals(failures + 1, DensityIntegration.dispatchFailures());
    }
}
