// Stand-in for Minecraft's explosion: its world, centre and power.
package net.minecraft;

public interface class_1927 {
    class_3218 method_64504();

    class_243 method_55109();

    float method_55107();
}
