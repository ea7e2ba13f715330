/*
 * Tests how ChunkDataSerializer turns a chunk into per-block byte arrays and writes GPU block ids
 * back into it. JUnit makes a new instance for each test, so every test starts from a fresh chunk
 * (0, 0), which set() fills one block at a time. Navigability and the blast-resistance cube must
 * read missing sections as air, and applyBlockStates must leave those sections missing.
 */
package com.bralerio.mod.util;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

class ChunkDataSerializerTest {
    final ChunkDataSerializer ser = new ChunkDataSerializer();
    final BlockStateRegistry reg = BlockStateRegistry.getInstance();
    // World y -64..63: sections -4..3; only those written to exist.
    final class_2818 chunk = new class_3218(1L, -64, 128).loadChunk(0, 0);

    void set(int x, int y, int z, class_2248 block) {
        chunk.method_8652(new class_2338(x, y, z), block.method_9564(), 2);
    }

    /**
     * Example: idx(5, 1, 2) = (1*16 + 2)*16 + 5 = 293; y counts from the range's lower bound, so
     * in a range starting at -64 it is world y -63.
     */
    static int idx(int x, int y, int z) { return (y * 16 + z) * 16 + x; }

    @Test
    void extractsInYZXOrderAndReadsNullSectionsAsAir() {
        set(5, -63, 2, class_2246.GLOWSTONE);   // section -4, level 1
        set(2, -62, 5, class_2246.field_10340);
        set(0, -49, 0, class_2246.field_10340); // section -4, level 15
        set(0, -40, 0, class_2246.field_10340); // section -3
        // The range -64..-32 spans 32 levels with the upper bound excluded, so each array holds
        // 16*32*16 = 8192 entries and world y -64 is level 0.
        byte[] op = ser.extractOpacity(chunk, -64, -32);
        byte[] em = ser.extractLightEmission(chunk, -64, -32);
        byte[] nav = ser.extractNavigability(chunk, -64, -32);
        assertEquals(16 * 32 * 16, op.length);
        assertEquals(15, em[idx(5, 1, 2)]);
        // Level 1 at (2, 5) is the air under the block set at y -62, which sits at level 2.
        assertEquals(0, em[idx(2, 1, 5)]);
        assertEquals(0, op[idx(5, 1, 2)]);
        assertEquals(15, op[idx(2, 2, 5)]);
        // World y -49 is level 15, the last level of section -4, so the section boundary is
        // covered.
        assertEquals(15, op[idx(0, 15, 0)]);
        assertEquals(0, nav[idx(2, 2, 5)]);
        assertEquals(1, nav[idx(3, 3, 3)], "air in an existing section is passable");
        // Section -2 (y -32..-17) is null: all air, so passable.
        byte[] upper = ser.extractNavigability(chunk, -48, -16);
        assertEquals(1, upper[idx(3, 0, 3)]);
        for (int i = idx(0, 16, 0); i < upper.length; i++) assertEquals(1, upper[i]);
    }

    @Test
    void blastResistanceCubeZeroOutsideTheChunkAndInNullSections() {
        set(0, 63, 0, class_2246.OBSIDIAN);     // top level of the world
        set(1, 62, 0, class_2246.field_10382);
        set(0, 62, 1, class_2246.field_10340);
        // A last argument of 1 gives a cube 3 cells a side, 27 cells in all, centred on (0, 63,
        // 0); the read-back further down passes 0 and reads only index 0.
        byte[] r = ser.extractBlastResistance(chunk, 0, 63, 0, 1);
        assertEquals(27, r.length);
        // Index ((dy+1)*3 + dz+1)*3 + dx+1.
        assertEquals((byte) 240, r[(1 * 3 + 1) * 3 + 1], "obsidian at the centre");
        // Index (0*3 + 1)*3 + 2 = 5 is dy=-1, dz=0, dx=+1, that is block (1, 62, 0).
        assertEquals(20, r[(0 * 3 + 1) * 3 + 2], "water at dx=1, dy=-1");
        assertEquals(1, r[(0 * 3 + 2) * 3 + 1], "stone at dz=1, dy=-1");
        for (int dz = 0; dz < 3; dz++)
            for (int dx = 0; dx < 3; dx++)
                assertEquals(0, r[(2 * 3 + dz) * 3 + dx], "y=64 is above the chunk");
        // Cells at x or z = -1 are outside; wrapping would read the obsidian at 15.
        set(0, 61, 15, class_2246.OBSIDIAN);
        set(15, 61, 0, class_2246.OBSIDIAN);
        byte[] edge = ser.extractBlastResistance(chunk, 0, 61, 0, 1);
        assertEquals(0, edge[(1 * 3 + 0) * 3 + 1], "z=-1 is outside, not wrapped to 15");
        assertEquals(0, edge[(1 * 3 + 1) * 3 + 0], "x=-1 is outside, not wrapped to 15");
        // Section 2 (y 32..47) is null: read as air below the obsidian at y=48.
        set(1, 48, 1, class_2246.OBSIDIAN);
        // The centre (1, 48, 1) lies in section 3, so the whole dy=-1 layer, indices 0..8, is at y
        // 47 in the missing section 2.
        byte[] overAir = ser.extractBlastResistance(chunk, 1, 48, 1, 1);
        assertEquals((byte) 240, overAir[(1 * 3 + 1) * 3 + 1]);
        for (int i = 0; i < 9; i++) assertEquals(0, overAir[i], "y=47 is in a null section");
    }

    @Test
    void applyBlockStatesRoundTripsAndSkipsNegativeIdsAndNullSections() {
        set(0, 0, 0, class_2246.field_10340);   // creates section 0 (y 0..15)
        int[] ids = new int[16 * 32 * 16];
        int obsidian = reg.getGPUId(class_2246.OBSIDIAN.method_9564());
        ids[idx(4, 3, 7)] = obsidian;
        ids[idx(1, 1, 1)] = reg.getGPUId(class_2246.field_10382.method_9564());
        ids[idx(0, 0, 0)] = -1;                  // stone stays
        ids[idx(6, 20, 6)] = obsidian;           // section 1 is null: ignored
        ser.applyBlockStates(chunk, ids, 0, 32);
        assertSame(class_2246.OBSIDIAN, chunk.method_8320(new class_2338(4, 3, 7)).method_26204());
        assertSame(class_2246.field_10340, chunk.method_8320(new class_2338(0, 0, 0)).method_26204());
        // The obsidian at y 20 was dropped, and no section was created for it.
        assertNull(chunk.method_38259(chunk.method_31602(20)));
        byte[] back = ser.extractBlastResistance(chunk, 4, 3, 7, 0);
        assertEquals((byte) 240, back[0]);
        byte[] nav = ser.extractNavigability(chunk, 0, 16);
        assertEquals(1, nav[idx(1, 1, 1)], "water written back is passable");
        assertEquals(0, nav[idx(4, 3, 7)]);
    }
}
