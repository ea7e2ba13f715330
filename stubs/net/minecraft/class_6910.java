// Stand-in for Minecraft's density function: a value per block position, filled singly or by array.
package net.minecraft;

public interface class_6910 {
    double method_40464(class_6912 pos);

    void method_40470(double[] out, class_6911 applier);

    class_6910 method_40469(class_6915 visitor);

    double comp_377();

    double comp_378();

    class_7243<? extends class_6910> method_41062();

    /** A sample position and the blender in force there. */
    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();

        class_6748 method_39327();
    }

    /** A plain sample position with its blender. */
    record Point(int comp_371, int comp_372, int comp_373, class_6748 method_39327) implements class_6912 {
    }

    /** Gives the sample position of each index of an array fill. */
    interface class_6911 {
        class_6912 method_40477(int index);
    }

    /** Rewrites a density function; applied to every node of a tree, children first. */
    @FunctionalInterface
    interface class_6915 {
        class_6910 apply(class_6910 function);
    }
}
