// Stand-in for Minecraft's lighting provider: stores each section's light nibbles per channel.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3568 {
    private final LightEngine field_15814;
    private final Map<class_1944, Map<class_4076, class_2804>> stored = new ConcurrentHashMap<>();

    public class_3568(Object chunkSource) {
        this.field_15814 = new LightEngine(chunkSource);
    }

    public void method_15558(class_1944 type, class_4076 pos, class_2804 nibbles) {
        stored.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(pos, nibbles);
    }

    /** The nibbles last stored for a section, or null. */
    public class_2804 stored(class_1944 type, class_4076 pos) {
        Map<class_4076, class_2804> byPos = stored.get(type);
        return byPos == null ? null : byPos.get(pos);
    }

    /** The block-light engine, which reads chunks through its chunk source. */
    public static class LightEngine {
        private final Object field_15795;

        LightEngine(Object chunkSource) {
            this.field_15795 = chunkSource;
        }
    }
}
