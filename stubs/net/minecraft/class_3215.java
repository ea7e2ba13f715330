// Stand-in for Minecraft's server chunk manager: loaded chunks by coordinates, and its tick.
package net.minecraft;

public class class_3215 {
    private final class_3218 field_13945;

    public class_3215(class_3218 world) {
        this.field_13945 = world;
    }

    public class_2818 method_21730(int chunkX, int chunkZ) {
        return field_13945.chunk(chunkX, chunkZ);
    }

    /** The chunk the light engine reads, or null when it is not loaded. */
    public Object method_12246(int chunkX, int chunkZ) {
        return field_13945.chunk(chunkX, chunkZ);
    }

    /** Chunk-manager tick: the stand-in has no vanilla chunk work; the mod's hooks run here. */
    public void method_14161() {
    }
}
