// Stand-in for Minecraft's loaded world chunk.
package net.minecraft;

public class class_2818 extends class_2791 {
    public class_2818(class_1923 pos, int minY, int height) {
        super(pos, minY, height);
    }

    public class_2826[] method_12006() { return sections; }

    /** The section Y coordinate of a section index. */
    public int method_31604(int index) {
        return (minY >> 4) + index;
    }
}
