// Stand-in for Minecraft's chunk position.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    /** Packs chunk x and z into one key: x in the low 32 bits, z in the high. */
    public static long method_8331(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 p && p.field_9181 == field_9181 && p.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(method_8331(field_9181, field_9180));
    }
}
