// Stand-in for Minecraft's perlin noise: a stack of seeded octaves.
package net.minecraft;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import java.util.Random;

public class class_3537 {
    final class_3756[] field_15744;
    final DoubleArrayList field_26445;
    final double field_20659;
    final double field_20660;

    /** One octave per amplitude; octave i is sampled at inputFactor * 2^i and weighted by 2^-i, the weights summing to 1. */
    public class_3537(Random random, double inputFactor, double... amplitudes) {
        field_15744 = new class_3756[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) field_15744[i] = new class_3756(random);
        field_26445 = new DoubleArrayList(amplitudes);
        field_20660 = inputFactor;
        field_20659 = Math.pow(2, amplitudes.length - 1) / (Math.pow(2, amplitudes.length) - 1);
    }

    /** The stack at a point, as density_runtime.cl's perlin() computes it. */
    public double sample(double x, double y, double z) {
        double sum = 0.0, frequency = field_20660, weight = field_20659;
        for (int i = 0; i < field_15744.length; i++) {
            sum += field_26445.getDouble(i) * weight * field_15744[i].sample(x * frequency, y * frequency, z * frequency);
            frequency *= 2.0;
            weight /= 2.0;
        }
        return sum;
    }
}
