// Stand-in for Minecraft's path node: a block position on a path.
package net.minecraft;

public class class_9 {
    public final int x;
    public final int y;
    public final int z;

    public class_9(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
