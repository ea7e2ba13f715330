// Stand-in for Minecraft's server player.
package net.minecraft;

/**
 * Built from only a world and a position, unlike Minecraft's server player, which also needs a
 * server and profile.
 */
public class class_3222 extends class_1657 {
    public class_3222(class_1937 world, double x, double y, double z) {
        super(world, x, y, z);
    }

    public class_1923 method_31476() {
        class_2338 pos = method_24515();
        return new class_1923(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }
}
