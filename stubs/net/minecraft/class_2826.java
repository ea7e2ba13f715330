// Stand-in for Minecraft's chunk section: 16x16x16 block states.
package net.minecraft;

import java.util.Arrays;

public class class_2826 {
    private final class_2680[] states = new class_2680[4096];
    private int nonAir;

    public class_2826() {
        Arrays.fill(states, class_2246.field_10124.method_9564());
    }

    public class_2680 method_12254(int x, int y, int z) {
        return states[(y * 16 + z) * 16 + x];
    }

    /**
     * Counts non-air only; Minecraft also counts random-tickable blocks and fluids.
     */
    public class_2680 method_16675(int x, int y, int z, class_2680 state) {
        int i = (y * 16 + z) * 16 + x;
        class_2680 old = states[i];
        if (!old.method_26215()) nonAir--;
        if (!state.method_26215()) nonAir++;
        states[i] = state;
        return old;
    }

    /** True when the section holds only air. */
    public boolean method_38292() {
        return nonAir == 0;
    }
}
