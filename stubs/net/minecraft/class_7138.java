// Stand-in for Minecraft's noise config: the seeded noise router of a dimension.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import net.minecraft.class_6916.*;

public class class_7138 {
    private final class_6953 field_38257;

    /**
     * Builds the seeded router. Its last entry, comp_430, is the final density (solid where positive); it uses
     * every node type the transpiler compiles. Entries the stand-in world does not use are zero.
     */
    public class_7138(class_5284 settings, class_7871<class_5216.class_5487> noiseParameters, long seed) {
        // The settings and noiseParameters arguments are ignored and the tree is fixed, seeded
        // only by seed. Minecraft's random state instead builds the router that the settings name,
        // with its noises looked up in noiseParameters.
        NoiseHolder shift = noise(seed, 1 / 64.0, 2), continents = noise(seed + 1, 1 / 512.0, 4);
        NoiseHolder erosion = noise(seed + 2, 1 / 256.0, 3), ridges = noise(seed + 3, 1 / 128.0, 2);
        NoiseHolder cave = noise(seed + 4, 1 / 32.0, 2);
        class_6910 depth = new class_6945(-64, 320, 1.0, -2.0);
        class_6910 cont = new class_7052(Op.CACHE_2D, new class_6940(new class_6937(shift), new class_6934(shift),
            new class_6938(shift), 1.0, 0.0, continents));
        class_6910 ero = new class_6931(erosion, 1.0, 0.0), ridge = new class_6931(ridges, 1.0, 0.0);
        class_6910 caveNoise = new class_6931(cave, 1.0, 0.75);
        class_6910 offset = new class_7076(new class_6492.class_6738(coordinate(cont), new float[] {-0.5f, 0f, 0.5f},
            List.of(new class_6492.class_6494(-0.15f), new class_6492.class_6738(coordinate(ero), new float[] {-0.4f, 0.4f},
                List.of(new class_6492.class_6494(0.05f), new class_6492.class_6494(-0.05f)), new float[] {0f, 0.1f}),
                new class_6492.class_6494(0.3f)), new float[] {0.2f, 0f, 0.4f}));
        class_6910 rough = op(Op.ADD, new class_6944(ridge, class_6944.TYPE_1, ridges), new class_6944(ero, class_6944.TYPE_2, erosion));
        class_6910 terrain = new class_6925(Op.QUARTER_NEGATIVE, new class_7052(Op.CACHE_ONCE,
            op(Op.ADD, op(Op.ADD, depth, offset), op(Op.MUL, new class_6923(0.05), rough))));
        terrain = op(Op.ADD, terrain, op(Op.MUL, new class_6923(0.1), class_5822.create(seed + 5, 1 / 16.0, 1 / 32.0, 4, 8, 4)));
        class_6910 cheese = new class_7051(new class_6880<>(new class_6925(Op.SQUEEZE, op(Op.MUL, new class_6923(2.0), caveNoise))));
        class_6910 carve = new class_6933(depth, 0.5, 10.0, op(Op.ADD, new class_6925(Op.SQUARE,
            op(Op.MUL, new class_6923(4.0), new class_6925(Op.ABS, cheese))), new class_6923(-0.04)), new class_6923(1.0));
        class_6910 detail = op(Op.ADD, new class_6925(Op.HALF_NEGATIVE, caveNoise),
            new class_6925(Op.INVERT, op(Op.ADD, new class_6923(4.0), new class_6925(Op.CUBE, caveNoise))));
        class_6910 solid = op(Op.ADD, op(Op.MIN, terrain, carve), op(Op.MUL, new class_6923(0.02), detail));
        class_6910 blended = op(Op.ADD, op(Op.MUL, new class_6919(), solid), new class_6921());
        class_6910 finalDensity = new class_7052(Op.CACHE_ALL_IN_CELL, new class_6920(
            new class_6922(op(Op.MAX, blended, new class_6923(-1.0)), -64.0, 64.0)));
        class_6910 zero = new class_6923(0.0);
        this.field_38257 = new class_6953(depth, cont, ero, ridge, offset, caveNoise, cheese, zero, zero, zero, zero, zero,
            zero, zero, finalDensity);
    }

    /** The router, as replaced by the mod when it installs density on the GPU. */
    public class_6953 router() {
        return field_38257;
    }

    private static NoiseHolder noise(long seed, double inputFactor, int octaves) {
        double[] amplitudes = new double[octaves];
        Arrays.fill(amplitudes, 1.0);
        return new NoiseHolder(new class_5216(seed, inputFactor, amplitudes));
    }

    private static class_7076.class_7135 coordinate(class_6910 function) {
        return new class_7076.class_7135(new class_6880<>(function));
    }

    private static class_6910 op(Op op, class_6910 left, class_6910 right) {
        return new class_7055(op, left, right);
    }
}
