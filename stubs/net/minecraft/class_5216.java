// Stand-in for Minecraft's normal noise: two seeded perlin stacks added and scaled.
package net.minecraft;

import java.util.Random;

public class class_5216 {
    final double field_24175;
    final class_3537 field_24176;
    final class_3537 field_24177;

    /** The second stack runs 1.1 times faster so the two lattices do not line up. */
    public class_5216(long seed, double inputFactor, double... amplitudes) {
        Random random = new Random(seed);
        field_24176 = new class_3537(random, inputFactor, amplitudes);
        field_24177 = new class_3537(random, inputFactor * 1.1, amplitudes);
        field_24175 = 0.5;
    }

    /** The noise at a point, as density_runtime.cl's normal_noise() computes it. */
    public double sample(double x, double y, double z) {
        return (field_24176.sample(x, y, z) + field_24177.sample(x, y, z)) * field_24175;
    }

    /** Noise parameters: only named as a type argument by the project. */
    public static class class_5487 {
    }
}
