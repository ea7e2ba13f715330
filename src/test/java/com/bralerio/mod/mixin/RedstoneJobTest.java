/*
 * Lays ten wires from x 1 to 10 next to a REDSTONE_BLOCK at x 0, and checks, with redstoneEnabled
 * on, that one update on the first wire followed by a tick sets the whole line, falling by one per
 * cell from 15 to 6. After the source is replaced with field_10124, the same steps must bring
 * every wire to 0. The flag's old value is restored in finally.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class RedstoneJobTest {
    /**
     * Calls method_10485 on wire (1, 64, 0) only, ticks once, and reads field_11432 from the ten
     * wires in x order.
     */
    static int[] updateAndTick(class_3218 world) {
        class_2338 first = new class_2338(1, 64, 0);
        ((class_2457) class_2246.REDSTONE_WIRE).method_10485(world, first, world.method_8320(first), new class_9904(), false);
        world.method_18765(() -> true);
        int[] power = new int[10];
        for (int i = 0; i < 10; i++) power[i] = world.method_8320(new class_2338(i + 1, 64, 0)).method_11654(class_2457.field_11432);
        return power;
    }

    @Test
    void wireLinePoweredOnDeviceAtTickThenFadesWhenSourceRemoved() {
        ModTestSupport.startMod();
        GPUConfig cfg = GPUConfig.getInstance();
        boolean was = cfg.redstoneEnabled;
        cfg.redstoneEnabled = true;
        try {
            class_3218 world = new class_3218(1, 0, 128);
            class_2338 source = new class_2338(0, 64, 0);
            world.method_8652(source, class_2246.REDSTONE_BLOCK.method_9564(), 2);
            for (int x = 1; x <= 10; x++) world.method_8652(new class_2338(x, 64, 0), class_2246.REDSTONE_WIRE.method_9564(), 2);
            // Vanilla's update would change only the updated wire.
            assertArrayEquals(new int[] {15, 14, 13, 12, 11, 10, 9, 8, 7, 6}, updateAndTick(world));
            world.method_8652(source, class_2246.field_10124.method_9564(), 2);
            // new int[10] is all zeros, so no wire may keep any power once the source is gone.
            assertArrayEquals(new int[10], updateAndTick(world));
        } finally {
            cfg.redstoneEnabled = was;
        }
    }
}
