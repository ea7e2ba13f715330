// Stand-in for Minecraft's redstone wire block: a power property from 0 to 15.
package net.minecraft;

public class class_2457 extends class_2248 {
    public static final class_2769<Integer> field_11432 = class_2769.ofInt("power", 0, 15);

    public class_2457(String name) {
        super(name, 0f, 0, 0, false, field_11432);
    }

    /** The strongest power that a neighbouring non-wire block gives this position. */
    public int method_61746(class_1937 world, class_2338 pos) {
        int power = 0;
        for (class_2338 n : neighbours(pos)) {
            power = Math.max(power, world.method_8320(n).method_26204().emittedPower());
        }
        return power;
    }

    /** Wire update: the wire takes its received power or its strongest wire neighbour's less one. */
    public void method_10485(class_1937 world, class_2338 pos, class_2680 state, class_9904 orientation, boolean notify) {
        int power = method_61746(world, pos);
        for (class_2338 n : neighbours(pos)) {
            class_2680 other = world.method_8320(n);
            if (other.method_26204() instanceof class_2457) {
                power = Math.max(power, other.method_11654(field_11432) - 1);
            }
        }
        if (power != state.method_11654(field_11432)) {
            world.method_8652(pos, state.method_11657(field_11432, power), 2);
        }
    }

    private static class_2338[] neighbours(class_2338 pos) {
        return new class_2338[] {pos.method_10078(), pos.method_10067(), pos.method_10084(),
            pos.method_10074(), pos.method_10072(), pos.method_10095()};
    }
}
