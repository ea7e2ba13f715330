/*
 * Assigns block states int ids and fills per-id byte tables for GPU use. The single instance is
 * built on the first getInstance call. Tables are sized from the total state count, seven default
 * states get fixed ids 0 to 6, and every other state gets the next free id in iteration order.
 * Unknown lookups in either direction fall back to id 0 and its state.
 */
package com.bralerio.mod.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

/**
 * GPU-side block state registry.
 */
public class BlockStateRegistry {
    private static BlockStateRegistry instance;

    private final Map<class_2680, Integer> stateToId = new HashMap<>();
    private final Map<Integer, class_2680> idToState = new HashMap<>();

    // GPU property tables — indexed by GPU block state ID
    private byte[] opacityTable;
    private byte[] blastResistance;
    private byte[] lightEmission;
    private byte[] isPassable;

    private int nextId = 0;

    /**
     * Because the method is synchronized, concurrent first callers wait until buildRegistry has
     * finished and never see a half-filled instance.
     */
    public static synchronized BlockStateRegistry getInstance() {
        if (instance == null) {
            instance = new BlockStateRegistry();
            instance.buildRegistry();
        }
        return instance;
    }

    private void buildRegistry() {
        // Count total states across all blocks
        int totalStates = 0;
        for (class_2248 block : class_7923.field_41175) {
            totalStates += block.method_9595().method_11662().size();
        }

        // Ids past the end of the tables are still mapped, but fillProperties returns early and
        // leaves their table entries at zero.
        int tableSize = totalStates + 16; // +16 for safety margin
        opacityTable = new byte[tableSize];
        blastResistance = new byte[tableSize];
        lightEmission = new byte[tableSize];
        isPassable = new byte[tableSize];

        // Register important block states first for stable GPU IDs
        this.registerSimpleBlocks();

        // Register all remaining states
        for (class_2248 block : class_7923.field_41175) {
            for (class_2680 state : block.method_9595().method_11662()) {
                if (stateToId.containsKey(state)) continue;

                int id = nextId++;
                stateToId.put(state, id);
                idToState.put(id, state);

                fillProperties(id, state);
            }
        }
    }

    private void registerSimpleBlocks() {
        registerState(class_2246.field_10124.method_9564(), 0); // Air
        registerState(class_2246.field_10340.method_9564(), 1); // Stone
        registerState(class_2246.field_10382.method_9564(), 2); // Water
        registerState(class_2246.field_9987.method_9564(), 3); // Bedrock
        registerState(class_2246.field_28888.method_9564(), 4);
        registerState(class_2246.field_10566.method_9564(), 5);
        registerState(class_2246.field_10219.method_9564(), 6);
    }

    private void registerState(class_2680 state, int id) {
        stateToId.put(state, id);
        idToState.put(id, state);
        // This keeps nextId past the highest fixed id, so the general loop starts at 7 and cannot
        // reuse a fixed id.
        if (id >= nextId) nextId = id + 1;
        fillProperties(id, state);
    }

    private void fillProperties(int id, class_2680 state) {
        if (id >= this.opacityTable.length) return;

        // Opacity: 0-15 for light blocking
        try {
            this.opacityTable[id] = (byte) Math.min(15, state.method_26193());
        } catch (NullPointerException e) {
            this.opacityTable[id] = 15; // Safe default: opaque
        }

        // Blast resistance: varies widely
        this.blastResistance[id] = (byte) Math.min(255, (int)(state.method_26204().method_9520() * 0.2f));

        // Light emission
        this.lightEmission[id] = (byte) state.method_26213();

        // Passability for navigation
        boolean passable;
        try {
            // The check passes null arguments; a NullPointerException from it is caught, and the
            // state is then marked impassable.
            passable = state.method_26215()
                || !state.method_26212(null, null)
                || state.method_26204() == class_2246.field_10382; // water
            this.isPassable[id] = (byte) (passable ? 1 : 0);
        } catch (NullPointerException e) {
            this.isPassable[id] = 0; // Safe default: impassable
        }
    }

    public int getGPUId(class_2680 state) {
        Integer id = stateToId.get(state);
        // Id 0 is the one registerSimpleBlocks gives to the same default state that getBlockState
        // returns for unknown ids.
        return id != null ? id : 0; // 0 = air fallback
    }

    public class_2680 getBlockState(int gpuId) {
        class_2680 state = idToState.get(gpuId);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    public byte[] getOpacityTable() { return opacityTable; }
    public byte[] getBlastResistanceTable() { return blastResistance; }
    public byte[] getLightEmissionTable() { return lightEmission; }
    public byte[] getPassabilityTable() { return isPassable; }

    public int getTotalStates() { return nextId; }
}
