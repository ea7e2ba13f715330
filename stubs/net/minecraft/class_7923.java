// Stand-in for Minecraft's registries: every block the stand-in defines.
package net.minecraft;

public class class_7923 {
    /** Read on iteration, so the block list is complete whichever class is loaded first. */
    public static final Iterable<class_2248> field_41175 = () -> class_2246.all().iterator();
}
