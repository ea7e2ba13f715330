package com.bralerio.mod.util;

import java.util.Arrays;

import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;

/**
 * Flattens chunk data into byte/int arrays for GPU consumption.
 *
 * Converts 3D Minecraft chunk sections into flat arrays
 * following the kernel coordinate convention: [y][z][x].
 */
public class ChunkDataSerializer {
    /**
     * First construction builds the shared registry, which scans every registered state.
     */
    private final BlockStateRegistry registry;

    public ChunkDataSerializer() {
        this.registry = BlockStateRegistry.getInstance();
    }

    /**
     * Extract block opacity from a chunk section.
     * Returns flat byte array [y * z * x] for the given Y range.
     */
    public byte[] extractOpacity(class_2791 chunk, int minY, int maxY) {
        // Output is 256 bytes per level, indexed ((y-minY)*16+z)*16+x. With minY=-64, y=-63, z=2
        // and x=5 the index is (1*16+2)*16+5 = 293.
        int height = maxY - minY;
        byte[] opacity = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            // Levels in a null section are left at 0.
            if (section == null) continue;

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // y & 0xF gives the level inside its section, and also works below zero: -63 &
                    // 0xF is 1.
                    class_2680 state = section.method_12254(x, y & 0xF, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    // Safe only while every id from getGPUId is below the table length.
                    opacity[idx] = registry.getOpacityTable()[gpuId];
                }
            }
        }

        return opacity;
    }

    /**
     * Extract block light emission from a chunk section.
     */
    public byte[] extractLightEmission(class_2791 chunk, int minY, int maxY) {
        int height = maxY - minY;
        byte[] emission = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            if (section == null) continue;

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = section.method_12254(x, y & 0xF, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    emission[idx] = registry.getLightEmissionTable()[gpuId];
                }
            }
        }

        return emission;
    }

    /**
     * Extract a 3x3 grid of chunks (with neighbours) for cross-chunk operations.
     * Returns a flat array of 48x`height`x48 (center chunk in middle).
     *
     * Neighbour layout (3x3, row-major):
     *  [0][1][2]
     *  [3][4][5]
     *  [6][7][8]
     */
    public byte[][] extractNeighbourhood(class_2791[] neighbours, int minY, int maxY) {
        int height = maxY - minY;
        int span = 16 * 3; // 48
        byte[] opacity = new byte[span * height * span];
        byte[] emission = new byte[span * height * span];
        // Cells of missing neighbour chunks stay fully opaque. Emission stays 0 everywhere it is
        // not written.
        Arrays.fill(opacity, (byte)15); // default: opaque (safe for lighting BFS)

        for (int cz = 0; cz < 3; cz++) {
            for (int cx = 0; cx < 3; cx++) {
                // Needs all nine entries; a null entry leaves its 16x16 column at the defaults.
                class_2791 chunk = neighbours[cz * 3 + cx];
                if (chunk == null) continue;

                int offsetX = cx * 16;
                int offsetZ = cz * 16;

                for (int y = minY; y < maxY; y++) {
                    class_2826 section = chunk.method_38259(chunk.method_31602(y));
                    int yIdx = (y - minY) * span * span;

                    // Null sections override the opaque default with 0 but leave emission at 0.
                    if (section == null) {
                        // Air section — transparent
                        for (int z = 0; z < 16; z++) {
                            int dstRow = yIdx + (offsetZ + z) * span + offsetX;
                            Arrays.fill(opacity, dstRow, dstRow + 16, (byte)0);
                        }
                        continue;
                    }

                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            class_2680 state = section.method_12254(x, y & 0xF, z);
                            int gpuId = registry.getGPUId(state);

                            // With cx=1, cz=2, z=3, x=4 on the first level, the index is (32+3)*48
                            // + (16+4) = 1700.
                            int idx = yIdx + (offsetZ + z) * span + (offsetX + x);
                            opacity[idx] = registry.getOpacityTable()[gpuId];
                            emission[idx] = registry.getLightEmissionTable()[gpuId];
                        }
                    }
                }
            }
        }

        return new byte[][] { opacity, emission };
    }

    /**
     * Extract blast resistance for a 3D region around an explosion.
     */
    public byte[] extractBlastResistance(class_2791 chunk,
                                          int cx, int cy, int cz,
                                          int radius) {
        // Cube of side 2r+1; radius 2 gives 5*5*5 = 125 bytes.
        int size = radius * 2 + 1;
        byte[] resistance = new byte[size * size * size];

        for (int dy = -radius; dy <= radius; dy++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;

                    int idx = ((dy + radius) * size + (dz + radius)) * size + (dx + radius);

                    // cx and cz are chunk-local coordinates. Cells outside the chunk's height
                    // range or outside 0..15 on x or z are written as 0, not read.
                    if (y < chunk.method_31607() || y >= chunk.method_31607() + chunk.method_31605()
                            || x < 0 || x >= 16 || z < 0 || z >= 16) {
                        resistance[idx] = 0;
                        continue;
                    }

                    int sectionIdx = chunk.method_31602(y);
                    class_2826 section = chunk.method_38259(sectionIdx);
                    // A null section holds only air, which offers no resistance.
                    if (section == null) continue;
                    class_2680 state = section.method_12254(x, y & 0xF, z);
                    int gpuId = registry.getGPUId(state);
                    resistance[idx] = registry.getBlastResistanceTable()[gpuId];
                }
            }
        }

        return resistance;
    }

    /**
     * Extract navigability flags for pathfinding.
     * Returns a byte array where 1 = passable (air/water/non-solid), 0 = solid.
     * Flat layout: [y * z * x] for the given Y range.
     */
    public byte[] extractNavigability(class_2791 chunk, int minY, int maxY) {
        int height = maxY - minY;
        byte[] nav = new byte[16 * height * 16];

        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            // A null section holds only air, so its levels are passable.
            if (section == null) {
                Arrays.fill(nav, (y - minY) * 256, (y - minY + 1) * 256, (byte) 1);
                continue;
            }

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = section.method_12254(x, y & 0xF, z);
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = registry.getGPUId(state);
                    nav[idx] = registry.getPassabilityTable()[gpuId];
                }
            }
        }

        return nav;
    }

    /**
     * Apply GPU-computed block states back to a chunk section.
     */
    public void applyBlockStates(class_2791 chunk, int[] gpuBlockStates,
                                   int minY, int maxY) {
        int height = maxY - minY;

        // gpuBlockStates must hold 256 ints per level in the same [y][z][x] order as the extract
        // methods.
        for (int y = minY; y < maxY; y++) {
            int sectionIdx = chunk.method_31602(y);
            class_2826 section = chunk.method_38259(sectionIdx);

            // Levels in null sections are not written, and their input values are ignored.
            if (section == null) continue;

            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int idx = ((y - minY) * 16 + z) * 16 + x;
                    int gpuId = gpuBlockStates[idx];
                    if (gpuId < 0) continue;  // negative id: leave block as is

                    // Ids the registry does not know fall back to its id-0 state.
                    class_2680 state = registry.getBlockState(gpuId);
                    section.method_16675(x, y & 0xF, z, state);
                }
            }
        }
    }
}
