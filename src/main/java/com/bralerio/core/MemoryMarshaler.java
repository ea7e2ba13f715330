package com.bralerio.core;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Utility class for marshaling data between Java types and OpenCL buffers.
 * 
 * This class provides helpers for common conversions.
 */
public final class MemoryMarshaler
{
    private MemoryMarshaler()
    {
        // Utility class
    }

    // ==================== INT CONVERSIONS ====================

    /**
     * Writes an int array to a ByteBuffer.
     */
    public static void writeInts(ByteBuffer buffer, int[] data)
    {
        // The view starts at the buffer's current position and keeps its own position, so the byte
        // buffer is advanced by hand: 5 ints move it 20 bytes. Values follow the buffer's byte
        // order.
        IntBuffer ib = buffer.asIntBuffer();
        ib.put(data);
        buffer.position(buffer.position() + data.length * 4);
    }

    /**
     * Reads an int array from a ByteBuffer.
     */
    public static int[] readInts(ByteBuffer buffer, int count)
    {
        int[] data = new int[count];
        IntBuffer ib = buffer.asIntBuffer();
        ib.get(data);
        buffer.position(buffer.position() + count * 4);
        return data;
    }

    // ==================== FLOAT CONVERSIONS ====================

    /**
     * Writes a float array to a ByteBuffer.
     */
    public static void writeFloats(ByteBuffer buffer, float[] data)
    {
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(data);
        buffer.position(buffer.position() + data.length * 4);
    }

    /**
     * Reads a float array from a ByteBuffer.
     */
    public static float[] readFloats(ByteBuffer buffer, int count)
    {
        float[] data = new float[count];
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.get(data);
        buffer.position(buffer.position() + count * 4);
        return data;
    }

    // ==================== LONG CONVERSIONS ====================

    /**
     * Writes a long value to a ByteBuffer.
     */
    public static void writeLong(ByteBuffer buffer, long value)
    {
        buffer.putLong(value);
    }

    // ==================== PRIMITIVE WRITES ====================

    /**
     * Writes a single int to a ByteBuffer.
     */
    public static void writeInt(ByteBuffer buffer, int value)
    {
        buffer.putInt(value);
    }

    /**
     * Writes a single float to a ByteBuffer.
     */
    public static void writeFloat(ByteBuffer buffer, float value)
    {
        buffer.putFloat(value);
    }

    // ==================== BINARY PACKING ====================

    /**
     * Packs two 4-bit values into a single byte.
     * 
     * @param high high 4 bits (0-15)
     * @param low low 4 bits (0-15)
     * @return packed byte
     */
    public static byte pack4Bit(int high, int low)
    {
        // Only the low 4 bits of each argument survive: pack4Bit(0xA, 0x3) gives 0xA3, which is
        // -93 as a signed byte.
        return (byte) (((high & 0xF) << 4) | (low & 0xF));
    }

    /**
     * Unpacks high 4 bits from a packed byte.
     */
    public static int unpackHigh4(byte packed)
    {
        // The byte is sign-extended before the shift, so the mask is required: -93 >> 4 is -6, and
        // -6 & 0xF is 10.
        return (packed >> 4) & 0xF;
    }

    /**
     * Unpacks low 4 bits from a packed byte.
     */
    public static int unpackLow4(byte packed)
    {
        return packed & 0xF;
    }

    // ==================== SPATIAL HELPERS ====================

    /**
     * Converts 3D coordinates to 1D array index (row-major order).
     * 
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @param sizeX width of X dimension
     * @param sizeZ width of Z dimension
     * @return linear index
     */
    public static int coordToIndex(int x, int y, int z, int sizeX, int sizeZ)
    {
        // x varies fastest, then z, then y, and the Y extent is not needed. With sizeX = sizeZ =
        // 16, (1, 2, 3) maps to (2*16+3)*16+1 = 561. No bounds are checked.
        return (y * sizeZ + z) * sizeX + x;
    }

    /**
     * Converts 2D coordinates to 1D array index (row-major order).
     */
    public static int coordToIndex2D(int x, int z, int sizeX)
    {
        return z * sizeX + x;
    }

    // ==================== SOA HELPERS ====================

    /**
     * Writes positions in Struct-of-Arrays format.
     * 
     * @param buffer destination buffer
     * @param x array of X coordinates
     * @param y array of Y coordinates
     * @param z array of Z coordinates
     */
    public static void writeSoAPositions(ByteBuffer buffer, double[] x, double[] y, double[] z)
    {
        // Layout is all X, then all Y, then all Z, narrowed to float. The count comes from x, so y
        // and z need at least that many elements. Two points take 6 floats, or 24 bytes.
        int count = x.length;
        FloatBuffer fb = buffer.asFloatBuffer();

        // Write all X coordinates
        for (int i = 0; i < count; i++)
        {
            fb.put((float) x[i]);
        }

        // Write all Y coordinates
        for (int i = 0; i < count; i++)
        {
            fb.put((float) y[i]);
        }

        // Write all Z coordinates
        for (int i = 0; i < count; i++)
        {
            fb.put((float) z[i]);
        }

        buffer.position(buffer.position() + count * 3 * 4);
    }

    /**
     * Reads positions from SoA format.
     */
    public static void readSoAPositions(ByteBuffer buffer, float[] x, float[] y, float[] z)
    {
        int count = x.length;
        FloatBuffer fb = buffer.asFloatBuffer();

        fb.get(x);
        fb.get(y);
        fb.get(z);

        // The advance assumes all three arrays share x's length; each get reads as many floats as
        // its own array holds.
        buffer.position(buffer.position() + count * 3 * 4);
    }
}
