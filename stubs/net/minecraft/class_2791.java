// Stand-in for Minecraft's chunk: a column of sections from a bottom Y over a height.
package net.minecraft;

public class class_2791 {
    protected final class_1923 pos;
    protected final int minY;
    protected final int height;
    protected final class_2826[] sections;

    public class_2791(class_1923 pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        this.sections = new class_2826[height / 16];
    }

    public class_1923 method_12004() { return pos; }

    public int method_31607() { return minY; }

    public int method_31605() { return height; }

    public int method_31602(int y) {
        return (y >> 4) - (minY >> 4);
    }

    public class_2826 method_38259(int index) {
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    /** Block state by position; x and z are taken within the chunk, so local or world both work. */
    public class_2680 method_8320(class_2338 pos) {
        class_2826 section = method_38259(method_31602(pos.method_10264()));
        if (section == null) return class_2246.field_10124.method_9564();
        return section.method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }

    public class_2680 method_8652(class_2338 pos, class_2680 state, int flags) {
        int index = method_31602(pos.method_10264());
        if (index < 0 || index >= sections.length) return null;
        if (sections[index] == null) sections[index] = new class_2826();
        return sections[index].method_16675(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, state);
    }
}
