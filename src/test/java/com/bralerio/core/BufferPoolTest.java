package com.bralerio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.ModTestSupport;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.jocl.*;
import org.junit.jupiter.api.Test;

/**
 * Checks BufferPool's size buckets on a running engine. A 5000-byte request is served from a
 * 16384-byte bucket, and a released device buffer comes back only for a request in the same
 * bucket. A pooled host buffer is handed out in native byte order, with position reset to 0 and
 * limit set to the requested size.
 */
class BufferPoolTest {
    @Test
    void bucketsRoundUpAndReuseReleasedBuffers() {
        ModTestSupport.startMod();
        BufferPool pool = new BufferPool(GPUEngine.getInstance().getContext(), false);
        cl_mem d = pool.acquireDevice(5000);
        long[] size = new long[1];
        CL.clGetMemObjectInfo(d, CL.CL_MEM_SIZE, Sizeof.size_t, Pointer.to(size), null);
        assertEquals(16384, size[0], "a miss allocates the whole bucket");
        pool.releaseDevice(d, 5000);
        cl_mem small = pool.acquireDevice(4096);
        // 4096 fits a smaller bucket, so the 16384-byte buffer released under 5000 must not be
        // lent for it.
        assertNotSame(d, small, "4096 is the smaller bucket");
        assertSame(d, pool.acquireDevice(16384));
        pool.releaseDevice(d, 16384);
        pool.releaseDevice(small, 4096);

        // A host miss is rounded up the same way as a device miss, to the 16384-byte bucket.
        ByteBuffer h = pool.acquireHost(5000);
        assertEquals(16384, h.capacity());
        assertEquals(ByteOrder.nativeOrder(), h.order());
        h.position(100);
        pool.releaseHost(h);
        ByteBuffer again = pool.acquireHost(9000);
        assertSame(h, again);
        assertEquals(0, again.position());
        assertEquals(9000, again.limit());
        // 16777217 is one byte over 16777216; as the message states, that lies past the last
        // bucket, so the capacity is exactly the request.
        assertEquals(16777217, pool.acquireHost(16777217).capacity(), "past the last bucket: exact size");
        pool.shutdown();
    }
}
