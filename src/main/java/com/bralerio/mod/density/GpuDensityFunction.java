package com.bralerio.mod.density;

import com.bralerio.mod.GPUConfig;

import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_7243;

/**
 * A wrapper around a compiled density-function tree. Single-point evaluation and visiting go to
 * the wrapped tree; the array fill ({@link #method_40470}) is served by a GPU dispatch when
 * the batch is large enough.
 *
 * <p>Every decision to fall back is made per call: exceptions from the GPU machinery are caught
 * and served by the wrapped tree.</p>
 */
public final class GpuDensityFunction implements class_6910 {
  /** Below this batch size the wrapped tree fills the array directly. */
  private static final int MIN_BATCH = 32;
  /** The shared no-blending blender instance. */
  private static final class_6748 NO_BLENDING = class_6748.method_39336();
  /** Per-thread sample positions, reused across calls. */
  private static final ThreadLocal<int[]> POSITION_SCRATCH = new ThreadLocal<>();

  private final class_6910 wrapped;
  private final DensityProgram program;

  public GpuDensityFunction(class_6910 wrapped, DensityProgram program) {
    this.wrapped = wrapped;
    this.program = program;
  }

  /** The original tree. */
  public class_6910 unwrap() {
    return wrapped;
  }

  public DensityProgram program() {
    return program;
  }

  @Override
  public double method_40464(class_6912 pos) {
    return wrapped.method_40464(pos);
  }

  @Override
  public void method_40470(double[] out, class_6911 applier) {
    int count = out.length;
    // Batches below MIN_BATCH never touch the GPU program, not even to compile it.
    if (count < MIN_BATCH) {
      wrapped.method_40470(out, applier);
      return;
    }
    try {
      // Only point 0's blender is checked, and it stands for the whole batch.
      class_6912 first = applier.method_40477(0);
      // Blend-sensitive programs get GPU filling only for blend-free calls;
      // a blended view falls through to the wrapped tree.
      if (program.isBlendSensitive() && first.method_39327() != NO_BLENDING) {
        wrapped.method_40470(out, applier);
        return;
      }
      // The reused array may be longer than count * 3. fill reads only the first count * 3 ints.
      int[] positions = positions(count, applier);
      program.fill(positions, count, out);
      if (GPUConfig.getInstance().chunkGenVerify) {
        verify(out, positions, count, applier);
      }
    } catch (RuntimeException | LinkageError e) {
      // Chunk generation must never fail because of the GPU path - report, then compute vanilla.
      DensityIntegration.reportDispatchFailure(e);
      wrapped.method_40470(out, applier);
    }
  }

  /**
   * Verify mode: fill the batch from the wrapped tree too and report every bit-mismatching point.
   * The wrapped tree's values replace the GPU values in {@code gpu}.
   */
  private void verify(double[] gpu, int[] positions, int count, class_6911 applier) {
    double[] reference = new double[count];
    wrapped.method_40470(reference, applier);
    for (int i = 0; i < count; i++) {
      // Double.compare distinguishes -0.0 from 0.0 and treats NaN as equal to NaN, so this is a
      // bit-level comparison.
      if (Double.compare(reference[i], gpu[i]) != 0) {
        DensityIntegration.reportMismatch(
            program.kernelName(), wrapped.getClass().getName(),
            positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2],
            reference[i], gpu[i]);
      }
      // Replaced after the comparison, so callers always receive the wrapped tree's values in
      // verify mode.
      gpu[i] = reference[i];
    }
    DensityIntegration.reportVerified(count);
  }

  /** Sample positions as {@code x, y, z} triples, in the applier's order. */
  private int[] positions(int count, class_6911 applier) {
    int[] positions = POSITION_SCRATCH.get();
    // The array only grows, so the largest batch a thread has seen decides its size.
    if (positions == null || positions.length < count * 3) {
      positions = new int[count * 3];
      POSITION_SCRATCH.set(positions);
    }
    for (int i = 0; i < count; i++) {
      class_6912 pos = applier.method_40477(i);
      positions[i * 3] = pos.comp_371();
      positions[i * 3 + 1] = pos.comp_372();
      positions[i * 3 + 2] = pos.comp_373();
    }
    return positions;
  }

  @Override
  public class_6910 method_40469(class_6915 visitor) {
    class_6910 visited = wrapped.method_40469(visitor);
    // Returns this wrapper itself when the visitor left the tree unchanged.
    return visited == wrapped ? this : new GpuDensityFunction(visited, program);
  }

  @Override
  public double comp_377() {
    return wrapped.comp_377();
  }

  @Override
  public double comp_378() {
    return wrapped.comp_378();
  }

  @Override
  public class_7243<? extends class_6910> method_41062() {
    return wrapped.method_41062();
  }
}
