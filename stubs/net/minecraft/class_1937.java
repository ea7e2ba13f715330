// Stand-in for Minecraft's world: loaded chunks of block states over a fixed height.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class class_1937 {
    protected final int minY;
    protected final int height;
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();

    protected class_1937(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int minY() { return minY; }

    public int height() { return height; }

    /** The loaded chunk at chunk coordinates, or null. */
    public class_2818 chunk(int chunkX, int chunkZ) {
        return chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    /** The chunk at chunk coordinates, loaded empty when absent. */
    public class_2818 loadChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ),
            key -> new class_2818(new class_1923(chunkX, chunkZ), minY, height));
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = chunk(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return loadChunk(pos.method_10263() >> 4, pos.method_10260() >> 4).method_8652(pos, state, flags) != null;
    }
}
