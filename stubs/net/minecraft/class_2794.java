// Stand-in for Minecraft's chunk generator: terrain for new chunks and the feature step.
package net.minecraft;

public class class_2794 {
    /** Flat terrain: stone below y 60, dirt up to 62, grass at 63, air above. */
    public void generate(class_2791 chunk) {
        int top = chunk.method_31607() + chunk.method_31605();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.method_31607(); y < Math.min(64, top); y++) {
                    class_2248 block = y < 60 ? class_2246.field_10340 : y < 63 ? class_2246.field_10566 : class_2246.field_10219;
                    chunk.method_8652(new class_2338(x, y, z), block.method_9564(), 2);
                }
            }
        }
    }

    /** Feature generation; vanilla features are not modelled by the stand-in. */
    public void method_12102(class_5281 region, class_2791 chunk, class_5138 structureAccessor) {
    }
}
