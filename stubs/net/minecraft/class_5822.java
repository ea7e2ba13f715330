// Stand-in for Minecraft's blended noise: a main noise choosing between two limit noises.
package net.minecraft;

import java.util.Arrays;
import java.util.Random;

public record class_5822(class_3537 min, class_3537 max, class_3537 main, double field_34752, double field_34753,
                         double field_38273, double field_38274, double field_38275) implements class_6916.Node {

    /** Seeded stacks of the octave counts density_runtime.cl hard-codes: 8, 8 and 4. */
    public static class_5822 create(long seed, double xzScale, double yScale, double xzFactor, double yFactor, double smear) {
        Random random = new Random(seed);
        // Fewer octaves than Minecraft's blended noise, which uses sixteen for each limit noise
        // and eight for the main noise.
        double[] limit = new double[8], main = new double[4];
        Arrays.fill(limit, 1.0);
        Arrays.fill(main, 1.0);
        return new class_5822(new class_3537(random, 1.0, limit), new class_3537(random, 1.0, limit),
            new class_3537(random, 1.0, main), xzScale, yScale, xzFactor, yFactor, smear);
    }

    /** As density_runtime.cl's blended_noise(): each stack read back to front. */
    public double method_40464(class_6910.class_6912 pos) {
        double sx = pos.comp_371() * field_34752, sy = pos.comp_372() * field_34753, sz = pos.comp_373() * field_34752;
        double step = field_34753 * field_38275;
        double mainY = Math.floor(sy / step) * step / field_38274;
        double pick = 0.0, low = 0.0, high = 0.0, scale = 1.0;
        for (int i = 0, n = main.field_15744.length; i < n; i++) {
            pick += main.field_26445.getDouble(n - 1 - i)
                * main.field_15744[n - 1 - i].sample(sx / field_38273 * scale, mainY * scale, sz / field_38273 * scale) / scale;
            scale /= 2.0;
        }
        double t = class_6916.clamp((pick / 10.0 + 1.0) / 2.0, 0.0, 1.0);
        scale = 1.0;
        for (int i = 0, n = min.field_15744.length; i < n; i++) {
            low += min.field_26445.getDouble(n - 1 - i) * min.field_15744[n - 1 - i].sample(sx * scale, sy * scale, sz * scale) / scale;
            high += max.field_26445.getDouble(n - 1 - i) * max.field_15744[n - 1 - i].sample(sx * scale, sy * scale, sz * scale) / scale;
            scale /= 2.0;
        }
        return class_3756.lerp(t, low, high) / 128.0;
    }
}
