// Stand-in for Minecraft's chunk generator: terrain for new chunks and the feature step.
package net.minecraft;

public class class_2794 {
    /** Terrain as chunk generation fills it: the noise config's final density over the chunk, stone where positive. */
    public void generate(class_2791 chunk, class_7138 noiseConfig) {
        int minY = chunk.method_31607(), x0 = chunk.method_12004().field_9181 * 16, z0 = chunk.method_12004().field_9180 * 16;
        double[] density = new double[256 * chunk.method_31605()];
        noiseConfig.router().comp_430().method_40470(density,
            i -> new class_6910.Point(x0 + (i & 15), minY + (i >> 8), z0 + (i >> 4 & 15), class_6748.method_39336()));
        for (int i = 0; i < density.length; i++) {
            if (density[i] > 0) chunk.method_8652(new class_2338(i & 15, minY + (i >> 8), i >> 4 & 15), class_2246.field_10340.method_9564(), 2);
        }
    }

    /** Feature generation; vanilla features are not modelled by the stand-in. */
    public void method_12102(class_5281 region, class_2791 chunk, class_5138 structureAccessor) {
    }
}
