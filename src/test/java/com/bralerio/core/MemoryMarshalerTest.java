package com.bralerio.core;

import static com.bralerio.core.MemoryMarshaler.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

/**
 * Checks MemoryMarshaler's static helpers. Block coordinates flatten with x fastest, then z, then
 * y. Two nibbles pack into one byte, high nibble first. The bulk writers and readers move through
 * a ByteBuffer in that buffer's byte order.
 */
class MemoryMarshalerTest {
    @Test
    void indexRunsXThenZThenY() {
        // The index is (y * sizeZ + z) * sizeX + x, so x=1, y=2, z=3 in a 16 by 16 layer gives
        // (2*16+3)*16+1 = 561.
        assertEquals(561, coordToIndex(1, 2, 3, 16, 16));
        assertEquals((3 * 5 + 2) * 4 + 1, coordToIndex(1, 3, 2, 4, 5));
        assertEquals(2 * 7 + 3, coordToIndex2D(3, 2, 7));
    }

    @Test
    void nibblesPackHighThenLowAndUnpackDespiteSign() {
        byte p = pack4Bit(0xA, 0x3);
        assertEquals((byte) 0xA3, p);
        // 0xA3 is negative as a Java byte, yet the high nibble must read as 10, not as a
        // sign-extended value.
        assertEquals(10, unpackHigh4(p));
        assertEquals(3, unpackLow4(p));
        // 0x1F keeps only F and 0x21 keeps only 1, giving 0xF1.
        assertEquals((byte) 0xF1, pack4Bit(0x1F, 0x21), "only the low 4 bits of each survive");
    }

    @Test
    void bulkWritesAdvanceTheBufferInItsOrder() {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        writeInt(b, 9);
        writeInts(b, new int[]{1, 2});
        writeSoAPositions(b, new double[]{1, 2}, new double[]{3, 4}, new double[]{5, 6});
        writeFloats(b, new float[]{7.5f});
        // 4 bytes for the int, 8 for two ints, 24 for six position values stored as 4-byte floats
        // and 4 for the float make 40.
        assertEquals(40, b.position());
        // Byte 4 is the first byte of the int 1, which equals 1 only in little-endian order.
        assertEquals(1, b.get(4), "little-endian low byte first");
        b.flip();
        assertEquals(9, b.getInt());
        assertArrayEquals(new int[]{1, 2}, readInts(b, 2));
        float[] x = new float[2], y = new float[2], z = new float[2];
        readSoAPositions(b, x, y, z);
        // The doubles come back as floats, laid out as all x, then all y, then all z.
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, new float[]{x[0], x[1], y[0], y[1], z[0], z[1]});
        assertArrayEquals(new float[]{7.5f}, readFloats(b, 1));
        assertEquals(40, b.position());
    }
}
