// Stand-in for Minecraft's server lighting provider: lights chunks as the server asks.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class class_3227 extends class_3568 {
    private final Set<class_1923> vanillaLit = ConcurrentHashMap.newKeySet();

    public class_3227(class_3215 chunkManager) {
        super(chunkManager);
    }

    /** Vanilla lighting is an engine of its own, not modelled: the chunk is only marked as lit here. */
    public CompletableFuture<class_2791> method_17310(class_2791 chunk, boolean excludeBlocks) {
        vanillaLit.add(chunk.method_12004());
        return CompletableFuture.completedFuture(chunk);
    }

    public boolean litByVanilla(class_1923 pos) {
        return vanillaLit.contains(pos);
    }
}
