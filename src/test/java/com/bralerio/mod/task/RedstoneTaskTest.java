/*
 * Solves a six-wire line with RedstoneTask and checks that power falls by one per wire from a
 * source of 15, overwriting a stale 15 at the far end.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedstoneTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    @Test
    void powerFallsByOneAlongWireLine() {
        // Six wires in a row, powered at the start; the far end holds stale power 15 to lose.
        int n = 6;
        // Each wire has six neighbour slots, with -1 meaning none; only slots 0 and 1 are filled,
        // linking each wire to the ones beside it.
        int[] neighbors = new int[n * 6];
        Arrays.fill(neighbors, -1);
        for (int i = 0; i < n; i++) {
            if (i + 1 < n) neighbors[i * 6] = i + 1;     // east
            if (i > 0) neighbors[i * 6 + 1] = i - 1;     // west
        }
        byte[] sources = new byte[n];
        int[] sourcePower = new int[n];
        sources[0] = 1;
        sourcePower[0] = 15;
        // Starting power: wire 5 holds 15, which the solve must bring down to 10.
        int[] power = {0, 0, 0, 0, 0, 15};
        int[] out = new RedstoneTask(engine).solve(new RedstoneTask.RedstoneNetwork(
            power, new byte[n], neighbors, sources, sourcePower, n), 15);
        // Each wire gets 15 minus its distance from the source; for example wire 5 gets 15 - 5 =
        // 10.
        assertArrayEquals(new int[]{15, 14, 13, 12, 11, 10}, out);
    }
}
