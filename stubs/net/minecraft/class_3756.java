// Stand-in for Minecraft's improved noise: one seeded Perlin octave.
package net.minecraft;

import java.util.Random;

public class class_3756 {
    final byte[] field_16590 = new byte[256];
    final double field_16591;
    final double field_16589;
    final double field_16588;

    public class_3756(Random random) {
        field_16591 = random.nextDouble() * 256.0;
        field_16589 = random.nextDouble() * 256.0;
        field_16588 = random.nextDouble() * 256.0;
        for (int i = 0; i < 256; i++) field_16590[i] = (byte) i;
        // Shuffles from the top down with java.util.Random, while Minecraft shuffles upward,
        // swapping each i with i + nextInt(256 - i), using its own random, so the same seed gives
        // a different table than the game.
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte swap = field_16590[i];
            field_16590[i] = field_16590[j];
            field_16590[j] = swap;
        }
    }

    /** The octave at a point, as density_runtime.cl's octave() computes it. */
    public double sample(double x, double y, double z) {
        x += field_16591;
        y += field_16589;
        z += field_16588;
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        int X = (int) fx & 255, Y = (int) fy & 255, Z = (int) fz & 255;
        x -= fx;
        y -= fy;
        z -= fz;
        double u = fade(x), v = fade(y), w = fade(z);
        int A = p(X) + Y, AA = p(A) + Z, AB = p(A + 1) + Z;
        int B = p(X + 1) + Y, BA = p(B) + Z, BB = p(B + 1) + Z;
        return lerp(w,
                lerp(v, lerp(u, grad(p(AA), x, y, z), grad(p(BA), x - 1, y, z)),
                        lerp(u, grad(p(AB), x, y - 1, z), grad(p(BB), x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(p(AA + 1), x, y, z - 1), grad(p(BA + 1), x - 1, y, z - 1)),
                        lerp(u, grad(p(AB + 1), x, y - 1, z - 1), grad(p(BB + 1), x - 1, y - 1, z - 1))));
    }

    private int p(int index) {
        return field_16590[index & 255] & 255;
    }

    static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
