// Stand-in for Minecraft's noise config: the seeded noise router of a dimension.
package net.minecraft;

public class class_7138 {
    private final class_6953 field_38257;

    public class_7138(class_5284 settings, class_7871<class_5216.class_5487> noiseParameters, long seed) {
        this.field_38257 = null;
    }

    public class_6953 router() {
        return field_38257;
    }
}
