// Stand-in for Minecraft's nibble array: one 4-bit light value per cell of a 16x16x16 section.
package net.minecraft;

public class class_2804 {
    private final byte[] values = new byte[4096];

    public void method_12145(int x, int y, int z, int value) {
        values[(y * 16 + z) * 16 + x] = (byte) (value & 0xF);
    }

    public int get(int x, int y, int z) {
        return values[(y * 16 + z) * 16 + x];
    }
}
