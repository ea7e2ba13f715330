/*
 * Checks that StructureGenTask places features the same way for the same seed, and only inside the
 * chunk it is given and below that chunk's heightmap. ores() runs the task synchronously for chunk
 * (3, -2) alone and keeps the placements whose featureType is under 8. text() turns them into
 * strings, so two lists compare by type, coordinates and order. The mod is started once, in
 * engineOnDevice, before any test uses the engine from GPUEngine.getInstance().
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureGenTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    static List<StructureGenTask.FeaturePlacement> ores(long seed, int[] heightmap) {
        return new StructureGenTask(engine).executeSync(new StructureGenTask.Input(
                new int[]{3}, new int[]{-2}, heightmap, seed, 63))
            .placementsPerChunk[0].stream().filter(p -> p.featureType < 8).collect(Collectors.toList());
    }

    static List<String> text(List<StructureGenTask.FeaturePlacement> ps) {
        return ps.stream().map(p -> p.featureType + ":" + p.x + "," + p.y + "," + p.z).collect(Collectors.toList());
    }

    @Test
    void sameSeedGivesSameOresUnderTheSurface() {
        int[] heightmap = new int[256];
        Arrays.fill(heightmap, 70);
        List<StructureGenTask.FeaturePlacement> first = ores(0x123456789ABCDEFL, heightmap);
        assertFalse(first.isEmpty());
        assertEquals(text(first), text(ores(0x123456789ABCDEFL, heightmap)));
        assertNotEquals(text(first), text(ores(42L, heightmap)));
        for (StructureGenTask.FeaturePlacement p : first) {
            assertTrue(p.y < 70, "below the surface");
            // Chunk 3 spans x 48..63 and chunk -2 spans z -32..-17, at 16 blocks per chunk.
            assertTrue(p.x >= 48 && p.x < 64 && p.z >= -32 && p.z < -16, "inside chunk (3, -2)");
        }
    }
}
