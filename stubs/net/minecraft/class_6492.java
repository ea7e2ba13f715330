// Stand-in for Minecraft's cubic spline: a constant, or points along a coordinate blending child splines.
package net.minecraft;

import java.util.List;

public interface class_6492 {
    float apply(class_6910.class_6912 pos);

    record class_6494(float comp_228) implements class_6492 {
        public float apply(class_6910.class_6912 pos) {
            return comp_228;
        }
    }

    /** Locations ascending; past either end the nearest point extends along its derivative. */
    record class_6738(class_6916.class_7076.class_7135 comp_229, float[] comp_230, List<class_6492> comp_231,
                      float[] comp_232) implements class_6492 {
        public float apply(class_6910.class_6912 pos) {
            float c = (float) comp_229.comp_536().comp_349().method_40464(pos);
            int last = comp_230.length - 1, i = -1;
            while (i < last && !(c < comp_230[i + 1])) i++;
            if (i < 0 || i == last) {
                int at = Math.max(i, 0);
                return comp_231.get(at).apply(pos) + comp_232[at] * (c - comp_230[at]);
            }
            float g = comp_230[i], h = comp_230[i + 1], k = (c - g) / (h - g);
            float lo = comp_231.get(i).apply(pos), hi = comp_231.get(i + 1).apply(pos);
            float p1 = comp_232[i] * (h - g) - (hi - lo), q1 = -comp_232[i + 1] * (h - g) + (hi - lo);
            return lerp(k, lo, hi) + k * (1.0f - k) * lerp(k, p1, q1);
        }

        private static float lerp(float delta, float start, float end) {
            return start + delta * (end - start);
        }
    }
}
