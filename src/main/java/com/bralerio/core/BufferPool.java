package com.bralerio.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jocl.CL;
import org.jocl.cl_context;
import org.jocl.cl_mem;

/**
 * GPU memory buffer pool using power-of-2 bucket sizes.
 * Reuses released buffers to avoid allocation overhead during runtime.
 * Provides both device (GPU) and host (CPU-side DirectByteBuffer) pools.
 */
public class BufferPool {
    // Bucket sizes: 4KB, 16KB, 64KB, 256KB, 1MB, 4MB, 16MB
    private static final int[] BUCKET_SIZES = {4096, 16384, 65536, 262144, 1048576, 4194304, 16777216};

    private final cl_context context;
    private final boolean unifiedMemory;

    // Device-side buffer pools
    private final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<cl_mem>> devicePools;
    // Host-side direct ByteBuffers
    private final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<ByteBuffer>> hostPools;

    public BufferPool(cl_context context, boolean unifiedMemory) {
        this.context = context;
        this.unifiedMemory = unifiedMemory;
        this.devicePools = new ConcurrentHashMap<>();
        this.hostPools = new ConcurrentHashMap<>();

        for (int size : BUCKET_SIZES) {
            devicePools.put(size, new ConcurrentLinkedQueue<>());
            hostPools.put(size, new ConcurrentLinkedQueue<>());
        }
    }

    /**
     * Returns the smallest bucket that fits. For example, 5000 bytes maps to 16384, and exactly
     * 4096 stays 4096. Anything above 16777216 gives -1, and zero or negative sizes fall into the
     * 4096 bucket.
     */
    private int findBucket(long sizeBytes) {
        for (int bucket : BUCKET_SIZES) {
            if (bucket >= sizeBytes) return bucket;
        }
        return -1; // Too large for pooling
    }

    /**
     * Acquire a device buffer of at least the requested size.
     */
    public cl_mem acquireDevice(long sizeBytes) {
        // A pooled hit is returned as is, so its real size is the bucket size, not sizeBytes. A
        // miss allocates the full bucket size so the buffer can later serve any request in that
        // bucket.
        int bucket = findBucket(sizeBytes);
        if (bucket > 0) {
            ConcurrentLinkedQueue<cl_mem> pool = devicePools.get(bucket);
            cl_mem buf = pool.poll();
            if (buf != null) return buf;
            // Create new at bucket size
            sizeBytes = bucket;
        }

        // Create new device buffer
        long flags = CL.CL_MEM_READ_WRITE;
        // With unified memory, the buffer is requested in host-accessible memory.
        if (unifiedMemory) {
            flags |= CL.CL_MEM_ALLOC_HOST_PTR;
        }

        int[] errCode = new int[1];
        cl_mem buffer = CL.clCreateBuffer(
            context, flags, sizeBytes, null, errCode);
        if (errCode[0] != CL.CL_SUCCESS) {
            throw new RuntimeException("Failed to allocate CL buffer of size "
                + sizeBytes + ": error " + errCode[0]);
        }
        return buffer;
    }

    /**
     * Release a device buffer back to the pool.
     */
    public void releaseDevice(cl_mem buffer, long originalRequestSize) {
        // The bucket is derived from the requested size, not from the buffer itself, so callers
        // must pass the same size they acquired with. Each bucket keeps at most 32 buffers; extra
        // and oversized ones are freed at once.
        int bucket = findBucket(originalRequestSize);
        if (bucket > 0) {
            ConcurrentLinkedQueue<cl_mem> pool = devicePools.get(bucket);
            if (pool.size() < 32) { // Limit pool growth
                pool.offer(buffer);
                return;
            }
        }
        CL.clReleaseMemObject(buffer);
    }

    /**
     * Acquire a host-side direct ByteBuffer of at least the requested size.
     */
    public ByteBuffer acquireHost(int sizeBytes) {
        int bucket = findBucket(sizeBytes);
        if (bucket > 0) {
            ConcurrentLinkedQueue<ByteBuffer> pool = hostPools.get(bucket);
            ByteBuffer buf = pool.poll();
            if (buf != null) {
                // clear() restores the full bucket capacity before the limit is cut back to the
                // caller's size.
                buf.clear();
                buf.limit(sizeBytes);
                return buf;
            }
            sizeBytes = bucket;
        }
        return ByteBuffer.allocateDirect(sizeBytes).order(ByteOrder.nativeOrder());
    }

    /**
     * Release a host buffer back to the pool.
     */
    public void releaseHost(ByteBuffer buffer) {
        // Host buffers carry their own capacity, so no size is passed in. Oversized or surplus
        // buffers are simply dropped.
        int bucket = findBucket(buffer.capacity());
        if (bucket > 0) {
            ConcurrentLinkedQueue<ByteBuffer> pool = hostPools.get(bucket);
            if (pool.size() < 32) {
                pool.offer(buffer);
                return;
            }
        }
        // Let GC handle oversized or excess buffers
    }

    /**
     * Flush all pools and release GPU resources.
     */
    public void shutdown() {
        // Only device buffers need an explicit release; pooled host buffers are left to the
        // garbage collector.
        for (ConcurrentLinkedQueue<cl_mem> pool : devicePools.values()) {
            cl_mem buf;
            while ((buf = pool.poll()) != null) {
                CL.clReleaseMemObject(buf);
            }
        }
        devicePools.clear();
        hostPools.clear();
    }
}
