// Stand-in for Minecraft's density function types: the node records the transpiler reads.
package net.minecraft;

import java.util.Locale;

public final class class_6916 {
    private class_6916() {
    }

    /** What the nodes share: an array fill is each index's point value; bounds are left open; no children. */
    public interface Node extends class_6910 {
        default void method_40470(double[] out, class_6911 applier) {
            for (int i = 0; i < out.length; i++) out[i] = method_40464(applier.method_40477(i));
        }

        default class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(this);
        }

        /**
         * Bounds are open on every node here, where each Minecraft function reports its own range;
         * a constant's minimum and maximum there are its own value.
         */
        default double comp_377() {
            return Double.NEGATIVE_INFINITY;
        }

        default double comp_378() {
            return Double.POSITIVE_INFINITY;
        }

        /**
         * An empty holder, where Minecraft returns the codec of the function's own type.
         */
        default class_7243<? extends class_6910> method_41062() {
            return new class_7243<>();
        }
    }

    /** Operation and marker names. */
    public enum Op {
        ADD, MUL, MIN, MAX, ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, INVERT, SQUEEZE,
        CACHE_2D, CACHE_ONCE, CACHE_ALL_IN_CELL, INTERPOLATED;

        public String method_15434() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A noise by reference. */
    public record NoiseHolder(class_5216 noise) {
    }

    static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    public record class_6923(double value) implements Node {
        public double method_40464(class_6912 pos) {
            return value;
        }
    }

    public record class_7055(Op comp_374, class_6910 comp_375, class_6910 comp_376) implements Node {
        public double method_40464(class_6912 pos) {
            // Both arguments are always computed here; for MUL Minecraft skips the second one when
            // the first is zero and gives 0, even where the second would be infinite.
            double a = comp_375.method_40464(pos), b = comp_376.method_40464(pos);
            return switch (comp_374) {
                case ADD -> a + b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
                default -> throw new IllegalArgumentException(comp_374.name());
            };
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_7055(comp_374, comp_375.method_40469(visitor), comp_376.method_40469(visitor)));
        }
    }

    public record class_6925(Op comp_382, class_6910 comp_380) implements Node {
        public double method_40464(class_6912 pos) {
            double x = comp_380.method_40464(pos);
            return switch (comp_382) {
                case ABS -> Math.abs(x);
                case SQUARE -> x * x;
                case CUBE -> x * x * x;
                case HALF_NEGATIVE -> x > 0.0 ? x : x * 0.5;
                case QUARTER_NEGATIVE -> x > 0.0 ? x : x * 0.25;
                case INVERT -> 1.0 / x;
                case SQUEEZE -> {
                    double s = clamp(x, -1.0, 1.0);
                    yield s / 2.0 - s * s * s / 24.0;
                }
                default -> throw new IllegalArgumentException(comp_382.name());
            };
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6925(comp_382, comp_380.method_40469(visitor)));
        }
    }

    public record class_6931(NoiseHolder noise, double xzScale, double yScale) implements Node {
        public double method_40464(class_6912 pos) {
            return noise.noise().sample(pos.comp_371() * xzScale, pos.comp_372() * yScale, pos.comp_373() * xzScale);
        }
    }

    public record class_6940(class_6910 shiftX, class_6910 shiftY, class_6910 shiftZ, double xzScale, double yScale,
                             NoiseHolder noise) implements Node {
        public double method_40464(class_6912 pos) {
            return noise.noise().sample(pos.comp_371() * xzScale + shiftX.method_40464(pos),
                pos.comp_372() * yScale + shiftY.method_40464(pos), pos.comp_373() * xzScale + shiftZ.method_40464(pos));
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6940(shiftX.method_40469(visitor), shiftY.method_40469(visitor),
                shiftZ.method_40469(visitor), xzScale, yScale, noise));
        }
    }

    /** Input in [min, max) picks the first branch. */
    public record class_6933(class_6910 input, double min, double max, class_6910 inRange, class_6910 outOfRange)
            implements Node {
        public double method_40464(class_6912 pos) {
            double value = input.method_40464(pos);
            return (value >= min && value < max ? inRange : outOfRange).method_40464(pos);
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6933(input.method_40469(visitor), min, max, inRange.method_40469(visitor),
                outOfRange.method_40469(visitor)));
        }
    }

    public record class_6922(class_6910 comp_380, double comp_377, double comp_378) implements Node {
        public double method_40464(class_6912 pos) {
            return clamp(comp_380.method_40464(pos), comp_377, comp_378);
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6922(comp_380.method_40469(visitor), comp_377, comp_378));
        }
    }

    /** fromValue at fromY to toValue at toY, clamped outside. */
    public record class_6945(int fromY, int toY, double fromValue, double toValue) implements Node {
        public double method_40464(class_6912 pos) {
            double delta = (pos.comp_372() - (double) fromY) / ((double) toY - (double) fromY);
            return delta < 0.0 ? fromValue : (delta > 1.0 ? toValue : class_3756.lerp(delta, fromValue, toValue));
        }
    }

    /** A marker; the stand-in caches nothing and interpolates nothing, so the value is its input's. */
    public record class_7052(Op comp_383, class_6910 comp_469) implements Node {
        public double method_40464(class_6912 pos) {
            return comp_469.method_40464(pos);
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_7052(comp_383, comp_469.method_40469(visitor)));
        }
    }

    /** Shift along x and z: four times the noise at (x/4, 0, z/4). */
    public record class_6937(NoiseHolder noise) implements Node {
        public double method_40464(class_6912 pos) {
            return noise.noise().sample(pos.comp_371() * 0.25, 0.0, pos.comp_373() * 0.25) * 4.0;
        }
    }

    /** Shift along z and x: four times the noise at (z/4, x/4, 0). */
    public record class_6938(NoiseHolder noise) implements Node {
        public double method_40464(class_6912 pos) {
            return noise.noise().sample(pos.comp_373() * 0.25, pos.comp_371() * 0.25, 0.0) * 4.0;
        }
    }

    /** Shift: four times the noise at (x/4, y/4, z/4). */
    public record class_6934(NoiseHolder noise) implements Node {
        public double method_40464(class_6912 pos) {
            return noise.noise().sample(pos.comp_371() * 0.25, pos.comp_372() * 0.25, pos.comp_373() * 0.25) * 4.0;
        }
    }

    /** Blend alpha; the stand-in blender blends nothing, so it is always 1. */
    public record class_6919() implements Node {
        public double method_40464(class_6912 pos) {
            return 1.0;
        }
    }

    /** Blend offset; always 0 for the same reason. */
    public record class_6921() implements Node {
        public double method_40464(class_6912 pos) {
            return 0.0;
        }
    }

    /** Blended density; its input unchanged for the same reason. */
    public record class_6920(class_6910 input) implements Node {
        public double method_40464(class_6912 pos) {
            return input.method_40464(pos);
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6920(input.method_40469(visitor)));
        }
    }

    /**
     * Mapping uses the default: the visitor sees only this node and never reaches the functions
     * its spline's coordinates read, where Minecraft's spline rewrites those too.
     */
    public record class_7076(class_6492 comp_526) implements Node {
        public double method_40464(class_6912 pos) {
            return comp_526.apply(pos);
        }

        /** A spline's coordinate: the density function it is read along. */
        public record class_7135(class_6880<class_6910> comp_536) {
        }
    }

    /** A function held in the registry. */
    public record class_7051(class_6880<class_6910> comp_468) implements Node {
        public double method_40464(class_6912 pos) {
            return comp_468.comp_349().method_40464(pos);
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_7051(new class_6880<>(comp_468.comp_349().method_40469(visitor))));
        }
    }

    /** Rarity times the noise's magnitude, the noise sampled at the point divided by the rarity of the input. */
    public record class_6944(class_6910 comp_379, Rarity comp_408, NoiseHolder comp_665) implements Node {
        public static final Rarity TYPE_1 = new Rarity(new Scale(new double[] {-0.5, 0.0, 0.5},
            new double[] {0.75, 1.0, 1.5, 2.0}));
        public static final Rarity TYPE_2 = new Rarity(new Scale(new double[] {-0.75, -0.5, 0.5, 0.75},
            new double[] {0.5, 0.75, 1.0, 2.0, 3.0}));

        public double method_40464(class_6912 pos) {
            double rarity = comp_408.field_37071().get(comp_379.method_40464(pos));
            return rarity * Math.abs(comp_665.noise().sample(pos.comp_371() / rarity, pos.comp_372() / rarity,
                pos.comp_373() / rarity));
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_6944(comp_379.method_40469(visitor), comp_408, comp_665));
        }

        public record Rarity(Scale field_37071) {
        }

        /** The value of the first threshold the input is below, else the last value. */
        public record Scale(double[] thresholds, double[] values) {
            public double get(double input) {
                for (int i = 0; i < thresholds.length; i++) if (input < thresholds[i]) return values[i];
                return values[values.length - 1];
            }
        }
    }

    /** The highest y from top down to bottom where the density is positive, else bottom. */
    public record class_11599(class_6910 density, int top, int bottom) implements Node {
        public double method_40464(class_6912 pos) {
            int y = top;
            while (y > bottom && !(density.method_40464(new Point(pos.comp_371(), y, pos.comp_373(), pos.method_39327())) > 0.0)) y--;
            return y;
        }

        public class_6910 method_40469(class_6915 visitor) {
            return visitor.apply(new class_11599(density.method_40469(visitor), top, bottom));
        }
    }
}
