package com.bralerio.mod.density;

import com.bralerio.core.GPUEngine;
import com.bralerio.core.KernelManager;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.batch.BatchCoalescer;
import com.bralerio.mod.compat.ChunkyIntegration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;

/**
 * A compiled GPU density program, from one {@link DensityTranspiler} run. Owns the JOCL objects
 * created for it: a host staging buffer and device buffers per calling thread, plus the shared
 * noise-table and spline-table uploads.
 *
 * <p>Compilation is lazy (first {@link #fill}).</p>
 *
 * <p>Each program gets its own kernel name ({@code density_fill_<label>}) inside a single-kernel
 * source, so programs built from different labels never share a kernel name.</p>
 */
public final class DensityProgram implements AutoCloseable {
  /** NDRange work-group size. The global size rounds up to a multiple of this. */
  private static final int WORK_GROUP = 64;

  private final GPUEngine engine;
  private final DensityTranspiler.Program transpiled;
  private final String kernelName;
  private final String programKey;

  // Shared GPU tables - one set of device buffers for the whole program.
  private cl_mem permBuffer, offsetBuffer, amplitudeBuffer;
  private cl_mem splineKinds, splineConstants, splineSlots, splineStarts;
  private cl_mem splineCounts, splineLocations, splineDerivatives, splineChildren;

  /** Per-thread host staging and reusable device buffers, sized by high-water mark.
   *  Every scratch with buffers is also recorded in {@link #allScratch} so {@link #close()}
   *  can free it. */
  private static final class Scratch {
    cl_mem positions;
    cl_mem output;
    int capacity;
    ByteBuffer host;
  }

  /**
   * Each thread gets its own Scratch, so concurrent fills never share staging or device buffers. A
   * thread's scratch cannot be reached through another thread, which is why close() walks
   * allScratch instead.
   */
  private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);
  /** Every scratch with live buffers from any thread, for final cleanup in close(). */
  private final Queue<Scratch> allScratch = new ConcurrentLinkedQueue<>();

  /** Concurrent callers coalesce their fills into one wide dispatch. */
  private final BatchCoalescer<FillRequest, Boolean> coalescer;
  private final AtomicLong dispatches = new AtomicLong();
  private final AtomicLong pointsComputed = new AtomicLong();
  private volatile boolean compiled;
  private volatile boolean closed;

  public DensityProgram(GPUEngine engine, DensityTranspiler.Program transpiled, String label) {
    this.engine = engine;
    this.transpiled = transpiled;
    this.kernelName = uniqueKernelName(label);
    // A generated cache key, distinct from any resource path.
    this.programKey = "generated:density:" + label;
    GPUConfig cfg = GPUConfig.getInstance();
    // The coalescer exists only when more than one request may share a dispatch. Otherwise fill
    // dispatches directly on the calling thread. The linger settings are in microseconds and are
    // scaled to nanoseconds, e.g. 200 becomes 200000.
    this.coalescer = cfg.chunkGenMaxBatch > 1
        ? new BatchCoalescer<>(
            cfg.chunkGenMaxBatch, cfg.chunkGenMinLingerMicros * 1000L, cfg.chunkGenMaxLingerMicros * 1000L,
            this::runBatch)
        : null;
    // Bulk mode while a pregeneration run is active.
    if (coalescer != null) coalescer.setBulkModeSignal(ChunkyIntegration::isPregenerationRunning);
  }

  public String kernelName() {
    return kernelName;
  }

  public boolean isBlendSensitive() {
    return transpiled.blendSensitive();
  }

  /** Compile the kernel and upload the tables. Idempotent; does nothing once closed. */
  public synchronized void ensureCompiled() {
    if (compiled || closed) return;
    // Rename the kernel so each program has its own kernel name.
    String source = transpiled.source().replace(
        "__kernel void density_fill", "__kernel void " + kernelName);
    // Requests correctly rounded single-precision divide and sqrt when building the kernel.
    engine.getKernelManager().loadGeneratedProgram(
        programKey, source, KernelManager.EXACT_BUILD_OPTIONS, kernelName);

    NoiseTable tables = transpiled.noiseTable();
    SplineTable splines = transpiled.splineTable();
    permBuffer = uploadBytes(tables.permutations());
    offsetBuffer = uploadDoubles(tables.offsets());
    amplitudeBuffer = uploadDoubles(tables.amplitudes());
    splineKinds = uploadInts(splines.kinds());
    splineConstants = uploadFloats(splines.constants());
    splineSlots = uploadInts(splines.coordSlots());
    splineStarts = uploadInts(splines.pointStarts());
    splineCounts = uploadInts(splines.pointCounts());
    splineLocations = uploadFloats(splines.locations());
    splineDerivatives = uploadFloats(splines.derivatives());
    splineChildren = uploadInts(splines.children());
    // Set only after every upload has succeeded. If an upload throws, this stays false and the
    // next fill calls ensureCompiled again.
    compiled = true;
  }

  /** A kernel name from the label sanitized to identifier chars, under a recognizable prefix. */
  private static String uniqueKernelName(String label) {
    StringBuilder name = new StringBuilder("density_fill_");
    for (int i = 0; i < label.length(); i++) {
      char value = label.charAt(i);
      // Any character that is not a letter or digit becomes its code between '_'s, e.g. label
      // "a/b-c" gives "density_fill_a_47_b_45_c", so distinct labels keep distinct names.
      name.append(Character.isLetterOrDigit(value) ? String.valueOf(value) : "_" + (int) value + "_");
    }
    return name.toString();
  }

  /** One fill's worth of work: sample positions in, densities out. */
  private record FillRequest(int[] positions, int count, double[] out) {}

  /** Merge a batch of callers' requests into one dispatch, then fan the densities back out. */
  private List<Boolean> runBatch(List<FillRequest> requests) {
    // The merged array holds 3 ints per sample, and each request keeps its place in list order.
    // For example, requests of 100 and 50 samples give total 150 and 450 merged ints. The second
    // request's positions start at index 300 and its densities at index 150.
    int total = 0;
    for (FillRequest request : requests) total += request.count();
    int[] merged = new int[total * 3];
    int offset = 0;
    for (FillRequest request : requests) {
      System.arraycopy(request.positions(), 0, merged, offset * 3, request.count() * 3);
      offset += request.count();
    }
    double[] results = new double[total];
    dispatch(merged, total, results);
    offset = 0;
    for (FillRequest request : requests) {
      System.arraycopy(results, offset, request.out(), 0, request.count());
      offset += request.count();
    }
    // The results have already been copied into each request's own out array, so every request
    // just gets TRUE.
    return Collections.nCopies(requests.size(), Boolean.TRUE);
  }

  /**
   * Upload the sample positions, dispatch one work-item per sample, read the densities back.
   *
   * @param positions {@code count * 3} ints: {@code x, y, z} per sample
   * @param count     sample count
   * @param out       filled with {@code count} densities
   */
  public void fill(int[] positions, int count, double[] out) {
    if (closed) throw new IllegalStateException("density program is closed");
    // An empty or negative count returns before compiling and leaves out untouched.
    if (count <= 0) return;
    // compiled is volatile for this unlocked check. ensureCompiled is synchronized and checks
    // again, so racing callers compile only once.
    if (!compiled) ensureCompiled();
    if (coalescer == null) {
      dispatch(positions, count, out);
    } else {
      // Densities reach out through runBatch, which copies this request's slice back. A null
      // result means the shared dispatch failed and nothing was copied.
      if (coalescer.submit(new FillRequest(positions, count, out)) == null)
        throw new IllegalStateException("coalesced density dispatch failed");
    }
  }

  private void dispatch(int[] positions, int count, double[] out) {
    // Exclusively borrowed: concurrent threads must not race on one cl_kernel's arguments.
    cl_kernel kernel = engine.getKernelManager().borrowKernel(kernelName);
    cl_command_queue queue = engine.getQueue(GPUEngine.QUEUE_CHUNK_GEN);
    try {
      // Reusable host+device scratch sized by high-water mark: no per-call allocate/free.
      Scratch built = staging(count);
      cl_mem positionBuffer = built.positions;
      cl_mem outputBuffer = built.output;
      ByteBuffer host = built.host;
      // clear() puts the position at 0 so the int view starts at byte 0. The view takes the
      // buffer's native order, which is the byte layout the device reads.
      host.clear();
      host.asIntBuffer().put(positions, 0, count * 3);
      // This is a blocking write because the same host buffer is overwritten by the readback
      // below.
      checkError(CL.clEnqueueWriteBuffer(queue, positionBuffer, true, 0,
          (long) count * 3 * 4, Pointer.to(host), 0, null, null), "upload sample positions");

      // The argument order must match the kernel's parameter list, with the sample count last at
      // index 13.
      int argument = 0;
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(positionBuffer));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(outputBuffer));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(permBuffer));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(offsetBuffer));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(amplitudeBuffer));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineKinds));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineConstants));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineSlots));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineStarts));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineCounts));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineLocations));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineDerivatives));
      CL.clSetKernelArg(kernel, argument++, Sizeof.cl_mem, Pointer.to(splineChildren));
      CL.clSetKernelArg(kernel, argument, Sizeof.cl_int, Pointer.to(new int[] { count }));

      // The global size rounds count up to a multiple of WORK_GROUP, e.g. 100 becomes 128 and 64
      // stays 64.
      long[] global = { (count + WORK_GROUP - 1L) / WORK_GROUP * WORK_GROUP };
      long[] local = { WORK_GROUP };
      checkError(CL.clEnqueueNDRangeKernel(queue, kernel, 1, null, global, local, 0, null, null),
          "dispatch density kernel");

      host.clear();
      // The readback needs 8 bytes per point, while host holds 12 bytes per point for the
      // positions, so the densities always fit. It is blocking so host is complete before it is
      // copied into out.
      checkError(CL.clEnqueueReadBuffer(queue, outputBuffer, true, 0, (long) count * 8,
          Pointer.to(host), 0, null, null), "read density output");
      host.rewind();
      host.asDoubleBuffer().get(out, 0, count);
      dispatches.incrementAndGet();
      pointsComputed.addAndGet(count);
    } finally {
      engine.getKernelManager().releaseKernel(kernelName, kernel);
    }
  }

  /** This thread's host staging plus device buffers, grown to cover {@code count} points.
   *  Every allocated scratch is registered in {@link #allScratch} for a real free at close(). */
  private Scratch staging(int count) {
    Scratch built = scratch.get();
    // Reuse the buffers when they already cover count. Otherwise grow them.
    if (built.capacity >= count && built.positions != null) return built;
    // releaseScratch also deregisters this scratch, and it is added back below once the new
    // buffers exist.
    releaseScratch(built); // grow: drop the old (smaller) buffers first
    // Rounds up to a power of two, never below 64. For example, count 100 gives
    // highestOneBit(99)=64, times 2 = 128; count 64 gives 64; count 1 gives 0*2, so 64.
    int capacity = Math.max(64, Integer.highestOneBit(count - 1) * 2);
    int[] result = new int[1];
    built.positions = CL.clCreateBuffer(engine.getContext(), CL.CL_MEM_READ_ONLY,
        (long) capacity * 3 * 4, null, result);
    checkError(result[0], "allocate sample positions");
    built.output = CL.clCreateBuffer(engine.getContext(), CL.CL_MEM_WRITE_ONLY,
        (long) capacity * 8, null, result);
    checkError(result[0], "allocate density output");
    // Sized for the 12 bytes per point of the positions upload, which also covers the 8 bytes per
    // point of the readback.
    built.host = ByteBuffer.allocateDirect(capacity * 3 * 4).order(ByteOrder.nativeOrder());
    built.capacity = capacity;
    allScratch.add(built);
    return built;
  }

  /** Free one scratch's device buffers and deregister it. */
  private void releaseScratch(Scratch built) {
    if (built.positions != null) {
      CL.clReleaseMemObject(built.positions);
      built.positions = null;
    }
    if (built.output != null) {
      CL.clReleaseMemObject(built.output);
      built.output = null;
    }
    allScratch.remove(built);
    built.capacity = 0;
  }

  /** Number of GPU dispatches so far. */
  public long dispatchCount() {
    return dispatches.get();
  }

  /** Total sample points computed on the GPU so far. */
  public long pointCount() {
    return pointsComputed.get();
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    // Before compilation no table buffers or program exist. The flag alone keeps ensureCompiled
    // from creating them later.
    if (!compiled) return; // nothing was created; ensureCompiled() no-ops once closed
    // Every thread's scratch is registered here, including those only reachable via other
    // threads' ThreadLocals.
    for (Scratch built : allScratch) {
      if (built.positions != null) CL.clReleaseMemObject(built.positions);
      if (built.output != null) CL.clReleaseMemObject(built.output);
      built.positions = null;
      built.output = null;
      built.capacity = 0;
    }
    allScratch.clear();
    for (cl_mem buffer : new cl_mem[] {
        permBuffer, offsetBuffer, amplitudeBuffer, splineKinds, splineConstants, splineSlots,
        splineStarts, splineCounts, splineLocations, splineDerivatives, splineChildren }) {
      if (buffer != null) CL.clReleaseMemObject(buffer);
    }
    engine.getKernelManager().unloadProgram(programKey, kernelName);
  }

  // --- Upload helpers (native-order direct buffers). -------

  private cl_mem uploadBytes(byte[] data) {
    // Never create a zero-size buffer: pad so an empty table is still legal.
    byte[] padded = data.length == 0 ? new byte[1] : data;
    ByteBuffer host = ByteBuffer.allocateDirect(padded.length)
        .order(ByteOrder.nativeOrder());
    // put() moves the position to the end, so rewind to let the upload start at byte 0.
    host.put(padded).rewind();
    return uploadHost(host, padded.length);
  }

  private cl_mem uploadDoubles(double[] data) {
    double[] padded = data.length == 0 ? new double[1] : data;
    ByteBuffer host = ByteBuffer.allocateDirect(padded.length * 8)
        .order(ByteOrder.nativeOrder());
    host.asDoubleBuffer().put(padded);
    return uploadHost(host, padded.length * 8L);
  }

  private cl_mem uploadFloats(float[] data) {
    float[] padded = data.length == 0 ? new float[1] : data;
    ByteBuffer host = ByteBuffer.allocateDirect(padded.length * 4)
        .order(ByteOrder.nativeOrder());
    host.asFloatBuffer().put(padded);
    return uploadHost(host, padded.length * 4L);
  }

  private cl_mem uploadInts(int[] data) {
    return uploadInts(data, data.length);
  }

  private cl_mem uploadInts(int[] data, int length) {
    // The buffer holds at least one int. Only length entries are copied, and the rest stay zero.
    int sized = Math.max(1, length);
    ByteBuffer host = ByteBuffer.allocateDirect(sized * 4)
        .order(ByteOrder.nativeOrder());
    host.asIntBuffer().put(data, 0, length);
    return uploadHost(host, sized * 4L);
  }

  private cl_mem uploadHost(ByteBuffer host, long sizeBytes) {
    int[] result = new int[1];
    // COPY_HOST_PTR copies the host bytes at creation, so the direct buffer is not needed after
    // this call.
    cl_mem buffer = CL.clCreateBuffer(engine.getContext(),
        CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
        sizeBytes, Pointer.to(host), result);
    checkError(result[0], "upload density table");
    return buffer;
  }

  private static void checkError(int code, String what) {
    if (code != CL.CL_SUCCESS) {
      throw new IllegalStateException("OpenCL failed to " + what + ": " + code);
    }
  }
}
