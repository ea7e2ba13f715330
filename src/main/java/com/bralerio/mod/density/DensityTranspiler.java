/*
 * Compiles a tree of density-function objects into OpenCL source by walking it with reflection and
 * binding each node's value to a numbered double temporary. compile makes a fresh instance, and
 * emit recurses depth-first, so each child's statement is appended before its parent's. An
 * identity map reuses the temporary of any node reached twice. Noise and spline data go into a
 * NoiseTable and a SplineTable, and the generated calls carry their indices. The statements and a
 * generated spline evaluator are spliced into a runtime template, then returned as a Program that
 * can be fingerprinted; a node the code cannot map throws DensityUnsupportedException.
 */
package com.bralerio.mod.density;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * Compiles a Minecraft {@code DensityFunction} tree into a single OpenCL body.
 */
public final class DensityTranspiler {

    /**
     * Nested runtime class names use the '$' separator, which is the form Class.getName returns
     * and Class.forName accepts.
     */
    private static final String PREFIX = "net.minecraft.class_6916$";

    private static final String CONSTANT = PREFIX + "class_6923";
    private static final String TWO_ARG = PREFIX + "class_7055";
    private static final String UNARY = PREFIX + "class_6925";

    private static final String NOISE = PREFIX + "class_6931";
    private static final String SHIFTED_NOISE = PREFIX + "class_6940";

    private static final String RANGE_CHOICE = PREFIX + "class_6933";
    private static final String CLAMP = PREFIX + "class_6922";
    private static final String Y_GRADIENT = PREFIX + "class_6945";

    private static final String MARKER = PREFIX + "class_7052";

    private static final String SHIFT_A = PREFIX + "class_6937";
    private static final String SHIFT_B = PREFIX + "class_6938";
    private static final String SHIFT = PREFIX + "class_6934";

    private static final String BLEND_ALPHA = PREFIX + "class_6919";
    private static final String BLEND_OFFSET = PREFIX + "class_6921";
    private static final String BLEND_DENSITY = PREFIX + "class_6920";

    /**
     * A top-level class, so it is not built from PREFIX.
     */
    private static final String BLENDED_NOISE = "net.minecraft.class_5822";

    private static final String SPLINE = PREFIX + "class_7076";

    private static final String REGISTRY_HOLDER = PREFIX + "class_7051";
    private static final String FIND_TOP_SURFACE = PREFIX + "class_11599";
    private static final String WEIRD_SCALED = PREFIX + "class_6944";

    /**
     * Both tables are filled during emit and handed unchanged to the Program; generated calls
     * refer to entries only by the indices these tables return.
     */
    private final NoiseTable noiseTable = new NoiseTable();
    private final SplineTable splineTable = new SplineTable();

    /**
     * Keyed by identity, not equals, so only the very same node instance reuses a temporary; equal
     * but distinct instances compile twice.
     */
    private final Map<Object, String> emitted = new IdentityHashMap<>();
    /**
     * Kept in emission order, and each entry declares one temporary; compile writes them into the
     * body in this order, so a name is always declared before a later statement reads it.
     */
    private final List<String> statements = new ArrayList<>();
    /**
     * Shared by emit and temp, so every generated name t0, t1, ... is unique within one program.
     */
    private int nextTemp;

    /**
     * Set by any of the three blend cases in emitUncached, so it is true if the tree contains at
     * least one of them.
     */
    private boolean blendSensitive;

    /**
     * Carries the finished kernel source together with the tables whose arrays the kernel indexes,
     * so source and tables must be used as a pair.
     */
    public record Program(
            String source,
            NoiseTable noiseTable,
            SplineTable splineTable,
            boolean blendSensitive
    ) {

        /**
         * Hashes the source and then every table array in a fixed order, so any change to the
         * source or to one of these arrays changes the bytes fed to SHA-256.
         */
        public String fingerprint() {
            final MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (final NoSuchAlgorithmException e) {
                // SHA-256 is one of the algorithms every Java platform must provide, so this
                // branch marks a broken runtime rather than bad input.
                throw new IllegalStateException("SHA-256 is required", e);
            }

            digest.update(source.getBytes(StandardCharsets.UTF_8));

            digest.update(noiseTable.permutations());
            update(digest, noiseTable.offsets());
            update(digest, noiseTable.amplitudes());

            update(digest, splineTable.kinds());
            update(digest, splineTable.constants());
            update(digest, splineTable.coordSlots());
            update(digest, splineTable.pointStarts());
            update(digest, splineTable.pointCounts());
            update(digest, splineTable.locations());
            update(digest, splineTable.derivatives());
            update(digest, splineTable.children());

            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Each array is prefixed with its length and a type tag (0 for double, 1 for float, 2 for
         * int), so boundaries between consecutive arrays are fixed and, for example, an empty
         * double array and an empty int array hash differently.
         */
        private static void update(final MessageDigest digest, final double[] values) {
            // Eight header bytes plus eight per element; a double[3] gives a 32-byte buffer.
            // ByteBuffer is big-endian by default, so the bytes do not depend on the host.
            final ByteBuffer buffer = ByteBuffer.allocate(values.length * Double.BYTES + Integer.BYTES * 2);
            buffer.putInt(values.length).putInt(0);
            for (final double value : values) {
                buffer.putDouble(value);
            }
            digest.update(buffer.array());
        }

        private static void update(final MessageDigest digest, final float[] values) {
            final ByteBuffer buffer = ByteBuffer.allocate(values.length * Float.BYTES + Integer.BYTES * 2);
            buffer.putInt(values.length).putInt(1);
            for (final float value : values) {
                buffer.putFloat(value);
            }
            digest.update(buffer.array());
        }

        private static void update(final MessageDigest digest, final int[] values) {
            final ByteBuffer buffer = ByteBuffer.allocate(values.length * Integer.BYTES + Integer.BYTES * 2);
            buffer.putInt(values.length).putInt(2);
            for (final int value : values) {
                buffer.putInt(value);
            }
            digest.update(buffer.array());
        }
    }

    /**
     * Uses the template bundled on the classpath; compile takes any other template text.
     */
    public static Program transpile(final Object root) {
        return compile(root, runtimeTemplate());
    }

    public static String runtimeTemplate() {
        try (final InputStream stream = DensityTranspiler.class
                .getResourceAsStream("/kernels/density_runtime.cl")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (stream == null) {
                throw new IllegalStateException("kernels/density_runtime.cl is missing from the jar");
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new IllegalStateException("cannot read the density kernel runtime template", e);
        }
    }

    /**
     * Each call builds its own transpiler, so temporaries, tables and the blend flag never carry
     * over between programs.
     */
    public static Program compile(
            final Object root,
            final String runtimeTemplate
    ) {
        final var transpiler = new DensityTranspiler();
        // Must run before anything below reads splineTable or statements, since emit is what fills
        // them.
        final String result = transpiler.emit(root);

        final var function = new StringBuilder();
        function
                .append("static double density_eval(const NoiseData *noise, const SplineData *spline,\n")
                .append("                          __global const double *amplitudes,\n")
                .append("                          int x, int y, int z) {\n");

        // Read after emit has run, so the array covers every coordinate slot any spline
        // registered. Every spline call passes it, so it has at least one slot once a spline exists.
        final int coordinateSlots = transpiler.splineTable.coordinateCount();
        if (transpiler.splineTable.nodeCount() > 0) {
            function.append("    float spline_coords[").append(Math.max(1, coordinateSlots)).append("];\n");
        }

        for (final String statement : transpiler.statements) {
            function.append("    ").append(statement).append('\n');
        }
        function.append("    return ").append(result).append(";\n}\n");

        // The evaluator is generated after emit so it sees the final node count; the template must
        // contain both placeholder words for the pieces to appear.
        final String source = runtimeTemplate
                .replace("GENERATED_SPLINE_EVAL", transpiler.emitSplineEvaluator())
                .replace("GENERATED_BODY", function.toString());

        return new Program(
                source,
                transpiler.noiseTable,
                transpiler.splineTable,
                transpiler.blendSensitive);
    }

    private String emitSplineEvaluator() {
        final int nodes = splineTable.nodeCount();
        // With no spline nodes a stub with the same signature returning 0.0f is emitted, and
        // compile declares no spline_coords array.
        if (nodes == 0) {
            return "static float spline_eval(const SplineData *spline, int node,\n"
                    + "                          const float *coords) {\n"
                    + "    return 0.0f;\n"
                    + "}\n";
        }

        // The sweep fills values[] for every node and returns values[node]. For locations {-1, 0,
        // 1} and coordinate 0.5, first is 2 and i is 1, so it blends points 1 and 2 with k = 0.5.
        // Coordinate -2 gives i = -1 and extends from the first point; coordinate 2 gives first =
        // count = 3, so i = 2 = last and it extends from the last point.
        return """
                #define SPLINE_NODE_COUNT %d

                /*
                 * Evaluates every spline node bottom-up and returns the requested
                 * one. Children always have lower indices than their parents, so a
                 * single forward sweep suffices and no recursion is needed.
                 */
                static float spline_eval(const SplineData *spline, int node,
                                          const float *coords) {
                    float values[SPLINE_NODE_COUNT];
                    for (int n = 0; n < SPLINE_NODE_COUNT; ++n) {
                        if (spline->kinds[n] == 0) {
                            values[n] = spline->constants[n];
                            continue;
                        }
                        float coordinate = coords[spline->coord_slots[n]];
                        int base = spline->point_starts[n];
                        int count = spline->point_counts[n];

                        /* findInterval: (first index with coordinate < location) - 1 */
                        int first = count;
                        for (int p = 0; p < count; ++p) {
                            if (coordinate < spline->locations[base + p]) {
                                first = p;
                                break;
                            }
                        }
                        int i = first - 1;
                        int last = count - 1;

                        if (i < 0) {
                            values[n] = spline_extend(coordinate,
                                    spline->locations[base],
                                    values[spline->children[base]],
                                    spline->derivatives[base]);
                        } else if (i == last) {
                            values[n] = spline_extend(coordinate,
                                    spline->locations[base + last],
                                    values[spline->children[base + last]],
                                    spline->derivatives[base + last]);
                        } else {
                            float g = spline->locations[base + i];
                            float h = spline->locations[base + i + 1];
                            float k = (coordinate - g) / (h - g);
                            float lo = values[spline->children[base + i]];
                            float hi = values[spline->children[base + i + 1]];
                            float dlo = spline->derivatives[base + i];
                            float dhi = spline->derivatives[base + i + 1];
                            float p1 = dlo * (h - g) - (hi - lo);
                            float q1 = -dhi * (h - g) + (hi - lo);
                            values[n] = mc_lerp_f(k, lo, hi)
                                    + k * (1.0f - k) * mc_lerp_f(k, p1, q1);
                        }
                    }
                    return values[node];
                }
                """.formatted(nodes);
    }

    /**
     * Instances exist only inside compile.
     */
    private DensityTranspiler() {
    }

    /**
     * Children are emitted inside emitUncached before this node's temporary is numbered, so a
     * parent's name always has a higher number than its children's. A GpuDensityFunction wrapper
     * gets its own temporary that simply copies the inner node's.
     */
    private String emit(final Object node) {
        final String existing = emitted.get(node);
        if (existing != null) {
            return existing;
        }

        final String expression = emitUncached(node);
        final String temp = "t" + nextTemp++;
        statements.add("double " + temp + " = " + expression + ";");
        emitted.put(node, temp);
        return temp;
    }

    /**
     * Like emit, but not cached and with a caller-chosen type; used where one computed value is
     * read several times in a single expression.
     */
    private String temp(final String type, final String expression) {
        final String name = "t" + nextTemp++;
        statements.add(type + " " + name + " = " + expression + ";");
        return name;
    }

    /**
     * A class that cannot be loaded counts as no match rather than an error.
     */
    private static boolean isA(final Object node, final String typeName) {
        try {
            return Class.forName(typeName).isInstance(node);
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The two isA checks use isInstance, so subclasses and implementations match; the switch below
     * compares the exact runtime class name, so a subclass of those types falls through to the
     * final throw.
     */
    private String emitUncached(final Object node) {
        if (node instanceof final GpuDensityFunction gpu) {
            return emit(gpu.unwrap());
        }

        final String type = node.getClass().getName();

        if (isA(node, TWO_ARG)) {
            return emitTwoArgument(node);
        }
        if (isA(node, MARKER)) {
            return emitMarker(node);
        }

        switch (type) {
            case UNARY -> {
                return emitUnary(node);
            }

            case CONSTANT -> {
                return literal(component(node, 0, Double.class).doubleValue());
            }

            case BLENDED_NOISE -> {
                return emitBlendedNoise(node);
            }

            case CLAMP -> {
                return emitClamp(node);
            }

            case Y_GRADIENT -> {
                return emitYGradient(node);
            }

            case RANGE_CHOICE -> {
                return emitRangeChoice(node);
            }

            // Blend sources emit their neutral values and mark the program as blend-sensitive.
            case BLEND_ALPHA -> {
                // The alpha source compiles to 1.0 and the offset source to 0.0.
                blendSensitive = true;
                return literal(1.0D);
            }

            case BLEND_OFFSET -> {
                blendSensitive = true;
                return literal(0.0D);
            }

            case BLEND_DENSITY -> {
                blendSensitive = true;
                // The density source compiles to its wrapped input unchanged.
                return emit(wrapped(node));
            }

            case NOISE -> {
                return emitNoise(node);
            }

            case SHIFTED_NOISE -> {
                return emitShiftedNoise(node);
            }

            case SHIFT_A, SHIFT_B, SHIFT -> {
                return emitShift(node, type);
            }

            case SPLINE -> {
                return emitSpline(node);
            }

            case WEIRD_SCALED -> {
                return emitWeirdScaledSampler(node);
            }

            case REGISTRY_HOLDER -> {
                // The holder's bound function is emitted through emit, so a function reached
                // through several holders still compiles once.
                return emit(unwrapHolder(call(node, "comp_468")));
            }

            case FIND_TOP_SURFACE -> {
                throw new DensityUnsupportedException(
                        "find_top_surface needs per-column iteration; left on the CPU");
            }

            default -> {
            }
        }

        // Reached from the default branch, that is, from any class name no case lists.
        throw new DensityUnsupportedException("unsupported density function: " + type);
    }

    /**
     * Only coordinate functions that this call's add registered, from firstCoordinate upward, are
     * emitted and stored; slots from earlier splines were already written by their own calls. The
     * store statements precede the statement that holds the returned call, so spline_eval reads
     * filled slots.
     */
    private String emitSpline(final Object node) {
        final Object cubicSpline = call(node, "comp_526");

        final int firstCoordinate = splineTable.coordinateCount();
        final int root = splineTable.add(cubicSpline);

        final List<Object> coordinates = splineTable.coordinateFunctions();
        for (int slot = firstCoordinate; slot < coordinates.size(); ++slot) {
            final String value = emit(coordinates.get(slot));
            // Cast to float because spline_eval works in single precision.
            statements.add("spline_coords[" + slot + "] = (float)" + value + ";");
        }

        return "(double)spline_eval(spline, " + root + ", spline_coords)";
    }

    /**
     * Gives rarity times the absolute normal-noise value, sampled at the block position divided by
     * rarity.
     */
    private String emitWeirdScaledSampler(final Object node) {
        final String input = emit(call(node, "comp_379"));

        final Object mapper = call(node, "comp_408");
        final RarityMapping rarity = RarityMapping.of(mapper);

        final NoiseTable.NormalRef ref = noiseTable.addNormal(normalNoiseOf(call(node, "comp_665")));

        // Stored in a temporary so the threshold chain is evaluated once and then read four times.
        final String rarityTemp = temp("double", rarity.emit(input));
        return "(" + rarityTemp + " * fabs("
                + normalCall(ref, "(double)x / " + rarityTemp,
                "(double)y / " + rarityTemp,
                "(double)z / " + rarityTemp)
                + "))";
    }

    /**
     * One known step function: values[i] is returned for inputs below thresholds[i], and the last
     * value for all inputs at or above the final threshold.
     */
    private record RarityMapping(String label, double[] thresholds, double[] values) {

        private static final int PROBES = 4_096;

        /**
         * The candidates are tried in order, and the first whose outputs equal the mapper's at
         * every probe is chosen; the mapper's function is only sampled, never inspected.
         */
        static RarityMapping of(final Object mapper) {
            final RarityMapping[] candidates = new RarityMapping[]{
                    new RarityMapping(
                            "type_1",
                            new double[]{ -0.5D, 0.0D, 0.5D },
                            new double[]{ 0.75D, 1.0D, 1.5D, 2.0D }),
                    new RarityMapping(
                            "type_2",
                            new double[]{ -0.75D, -0.5D, 0.5D, 0.75D },
                            new double[]{ 0.5D, 0.75D, 1.0D, 2.0D, 3.0D })
            };

            final DoubleUnaryOperator actual = scaleFunction(mapper);
            for (final RarityMapping candidate : candidates) {
                if (candidate.matches(actual)) {
                    return candidate;
                }
            }

            throw new DensityUnsupportedException(
                    "weird_scaled_sampler uses an unrecognised rarity mapping");
        }

        /**
         * Probing just below, at and just above each threshold pins which side each boundary
         * belongs to; the 4096 evenly spaced probes then cover [-2, 2], from -2.0 at i = 0 to 2.0
         * at i = 4095. Double.compare also tells NaN and -0.0 apart, which == would not.
         */
        private boolean matches(final DoubleUnaryOperator actual) {
            for (final double threshold : thresholds) {
                for (final double probe : new double[]{
                        Math.nextDown(threshold),
                        threshold,
                        Math.nextUp(threshold)
                }) {
                    if (Double.compare(apply(probe), actual.applyAsDouble(probe)) != 0) {
                        return false;
                    }
                }
            }

            for (int i = 0; i < PROBES; ++i) {
                final double probe = -2.0D + 4.0D * i / (PROBES - 1);
                if (Double.compare(apply(probe), actual.applyAsDouble(probe)) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For type_1, an input of 0.0 is not below -0.5 or 0.0 but is below 0.5, so it returns
         * 1.5; -0.7 returns 0.75 and 0.5 returns 2.0.
         */
        private double apply(final double value) {
            for (int i = 0; i < thresholds.length; ++i) {
                if (value < thresholds[i]) {
                    return values[i];
                }
            }
            return values[values.length - 1];
        }

        /**
         * Builds the same step as apply as nested ternaries, one opening parenthesis per
         * threshold, closed all at once after the last value; with input t3 the chain has the form
         * (t3 < a ? v0 : (t3 < b ? v1 : ... vLast)).
         */
        String emit(final String input) {
            final StringBuilder out = new StringBuilder();
            for (int i = 0; i < thresholds.length; ++i) {
                out.append('(')
                        .append(input)
                        .append(" < ")
                        .append(literal(thresholds[i]))
                        .append(" ? ")
                        .append(literal(values[i]))
                        .append(" : ");
            }
            out.append(literal(values[values.length - 1]));
            out.append(")".repeat(thresholds.length));
            return out.toString();
        }

        /**
         * Reads the field reflectively once and returns a closure that calls get(double) on its
         * value each time it is applied; failures inside the closure surface as
         * DensityUnsupportedException during matching.
         */
        private static DoubleUnaryOperator scaleFunction(final Object mapper) {
            try {
                final Field field = mapper.getClass()
                        .getDeclaredField("field_37071");
                field.setAccessible(true);
                final Object function = field.get(mapper);
                final Method get =
                        function.getClass().getMethod("get", double.class);
                get.setAccessible(true);
                return value -> {
                    try {
                        return ((Double) get.invoke(function, value)).doubleValue();
                    } catch (final ReflectiveOperationException e) {
                        throw new DensityUnsupportedException(
                                "rarity mapping is not callable: " + e);
                    }
                };
            } catch (final ReflectiveOperationException e) {
                throw new DensityUnsupportedException(
                        "cannot read the rarity mapping: " + e);
            }
        }
    }

    private String emitMarker(final Object node) {
        // Only the three wrapping names listed pass straight through to the wrapped function; any
        // other name throws.
        final String wrapping = enumName(call(node, "comp_383"));
        switch (wrapping) {
            case "cache_2d", "cache_once", "cache_all_in_cell" -> {
                return emit(call(node, "comp_469"));
            }
            default -> {
            }
        }

        throw new DensityUnsupportedException(
                wrapping + " changes the sampled value; the GPU node belongs below it");
    }

    private String emitBlendedNoise(final Object node) {
        // The table supplies the octave bases and scale factors, which are inlined as literals;
        // only the coordinates vary per call.
        final NoiseTable.BlendedRef ref = noiseTable.addBlended(node);

        return String.format(
                Locale.ROOT,
                "blended_noise(noise, amplitudes, %d, %d, %d, %s, %s, %s, %s, %s, "
                        + "(double)x, (double)y, (double)z)",
                ref.minBase(), ref.maxBase(), ref.mainBase(),
                literal(ref.xzScale()), literal(ref.yScale()),
                literal(ref.xzFactor()), literal(ref.yFactor()),
                literal(ref.smear()));
    }

    /**
     * The same horizontal scale multiplies both x and z.
     */
    private String emitNoise(final Object node) {
        final Object holder = component(node, 0, Object.class);
        final double xzScale = component(node, 1, Double.class).doubleValue();
        final double yScale = component(node, 2, Double.class).doubleValue();

        final NoiseTable.NormalRef ref = noiseTable.addNormal(normalNoiseOf(holder));
        return normalCall(ref,
                "(double)x * " + literal(xzScale),
                "(double)y * " + literal(yScale),
                "(double)z * " + literal(xzScale));
    }

    /**
     * Each shift child is emitted first so its temporary exists, then added after scaling: the
     * sampled x is x * xzScale + shiftX.
     */
    private String emitShiftedNoise(final Object node) {
        final String shiftX = emit(component(node, 0, Object.class));
        final String shiftY = emit(component(node, 1, Object.class));
        final String shiftZ = emit(component(node, 2, Object.class));
        final double xzScale = component(node, 3, Double.class).doubleValue();
        final double yScale = component(node, 4, Double.class).doubleValue();
        final Object holder = component(node, 5, Object.class);

        final NoiseTable.NormalRef ref = noiseTable.addNormal(normalNoiseOf(holder));
        return normalCall(ref,
                "(double)x * " + literal(xzScale) + " + " + shiftX,
                "(double)y * " + literal(yScale) + " + " + shiftY,
                "(double)z * " + literal(xzScale) + " + " + shiftZ);
    }

    /**
     * SHIFT_A samples (x/4, 0, z/4), SHIFT_B samples (z/4, x/4, 0), and the default branch,
     * reached here only for SHIFT, samples all three axes at a quarter; each result is scaled by
     * 4.
     */
    private String emitShift(final Object node, final String type) {
        final Object holder = component(node, 0, Object.class);
        final NoiseTable.NormalRef ref = noiseTable.addNormal(normalNoiseOf(holder));

        final String call = switch (type) {
            case SHIFT_A -> normalCall(ref, "(double)x * 0.25", "0.0", "(double)z * 0.25");
            case SHIFT_B -> normalCall(ref, "(double)z * 0.25", "(double)x * 0.25", "0.0");
            default -> normalCall(ref, "(double)x * 0.25", "(double)y * 0.25", "(double)z * 0.25");
        };

        return "(" + call + " * 4.0)";
    }

    /**
     * Passes two octave sets, each as base, count, input factor and value factor, then the overall
     * value factor, then the three coordinate expressions, in the argument order normal_noise
     * expects.
     */
    private String normalCall(
            final NoiseTable.NormalRef ref,
            final String x,
            final String y,
            final String z
    ) {
        return String.format(
                Locale.ROOT,
                "normal_noise(noise, amplitudes, %d, %d, %s, %s, %d, %d, %s, %s, %s, %s, %s, %s)",
                ref.first().base(), ref.first().count(),
                literal(ref.first().inputFactor()), literal(ref.first().valueFactor()),
                ref.second().base(), ref.second().count(),
                literal(ref.second().inputFactor()), literal(ref.second().valueFactor()),
                literal(ref.valueFactor()),
                x, y, z);
    }

    private String emitTwoArgument(final Object node) {
        final Object operation = call(node, "comp_374");
        // Left is emitted before right, so its statements come first in the body.
        final String left = emit(call(node, "comp_375"));
        final String right = emit(call(node, "comp_376"));

        return switch (enumName(operation)) {
            case "add" -> "(" + left + " + " + right + ")";
            case "mul" -> "(" + left + " * " + right + ")";
            case "min" -> "fmin(" + left + ", " + right + ")";
            case "max" -> "fmax(" + left + ", " + right + ")";
            default -> throw new DensityUnsupportedException(
                    "unknown binary op " + enumName(operation));
        };
    }

    private String emitUnary(final Object node) {
        final Object operation = call(node, "comp_382");
        // The input is a temporary name, so square, cube and the negative-scaling forms repeat
        // only a variable, never the subtree.
        final String input = emit(call(node, "comp_380"));

        return switch (enumName(operation)) {
            case "abs" -> "fabs(" + input + ")";
            case "square" -> "(" + input + " * " + input + ")";
            case "cube" -> "(" + input + " * " + input + " * " + input + ")";
            // A negative input is halved, so -2.0 gives -1.0 while 3.0 stays 3.0; quarter_negative
            // does the same with 0.25.
            case "half_negative" -> "(" + input + " > 0.0 ? " + input + " : " + input + " * 0.5)";
            case "quarter_negative" -> "(" + input + " > 0.0 ? " + input + " : " + input + " * 0.25)";
            case "invert" -> "(1.0 / " + input + ")";
            // Clamps to [-1, 1] and then returns s/2 - s^3/24, so s = 1 gives 0.5 - 1/24, about
            // 0.4583.
            case "squeeze" -> "({ double s = mc_clamp(" + input + ", -1.0, 1.0); "
                    + "s / 2.0 - s * s * s / 24.0; })";
            default -> throw new DensityUnsupportedException(
                    "unknown unary op " + enumName(operation));
        };
    }

    private String emitClamp(final Object node) {
        final String input = emit(call(node, "comp_380"));
        // These two are read by name because component skips exactly these names when counting
        // indices.
        final double min = (Double) call(node, "comp_377");
        final double max = (Double) call(node, "comp_378");
        return "mc_clamp(" + input + ", " + literal(min) + ", " + literal(max) + ")";
    }

    private String emitYGradient(final Object node) {
        // The integer bounds are widened to double so literal prints them with a ".0" suffix.
        final double fromY = component(node, 0, Integer.class).intValue();
        final double toY = component(node, 1, Integer.class).intValue();
        final double fromValue = component(node, 2, Double.class).doubleValue();
        final double toValue = component(node, 3, Double.class).doubleValue();

        return "mc_clamped_lerp(" + literal(fromValue) + ", " + literal(toValue) + ", "
                + "mc_inverse_lerp((double)y, " + literal(fromY) + ", " + literal(toY) + "))";
    }

    private String emitRangeChoice(final Object node) {
        final String input = emit(component(node, 0, Object.class));
        final double min = component(node, 1, Double.class).doubleValue();
        final double max = component(node, 2, Double.class).doubleValue();

        // Both branches are emitted into the statement list, so both are computed on every
        // evaluation and the ternary below only selects one.
        final String inRange = emit(component(node, 3, Object.class));
        final String outOfRange = emit(component(node, 4, Object.class));

        // The range is half-open: input equal to min picks the in-range branch, and input equal to
        // max picks the other.
        return "((" + input + " >= " + literal(min) + " && "
                + input + " < " + literal(max) + ") ? " + inRange + " : " + outOfRange + ")";
    }

    /**
     * getMethod finds only public methods, including inherited ones; any reflective failure is
     * reported as unsupported, so compile fails with a single exception type.
     */
    private static Object call(final Object node, final String accessor) {
        try {
            final Method method = node.getClass().getMethod(accessor);
            method.setAccessible(true);
            return method.invoke(node);
        } catch (final ReflectiveOperationException e) {
            throw new DensityUnsupportedException(
                    "cannot read " + accessor + " on " + node.getClass().getName() + ": " + e);
        }
    }

    /**
     * A null bound value is reported as an unbound holder instead of being emitted.
     */
    private static Object unwrapHolder(final Object holder) {
        try {
            final Method value =
                    Class.forName("net.minecraft.class_6880").getMethod("comp_349");
            value.setAccessible(true);
            final Object function = value.invoke(holder);
            if (function != null) {
                return function;
            }
        } catch (final ReflectiveOperationException e) {
            throw new DensityUnsupportedException("cannot unwrap registry holder: " + e);
        }
        throw new DensityUnsupportedException(
                "registry holder is unbound: " + holder.getClass());
    }

    /**
     * Takes the first public no-argument method whose return type is a density function. Interface
     * defaults are skipped: they build a new node around this one instead of returning its input.
     */
    private static Object wrapped(final Object node) {
        try {
            final Class<?> densityFunction = Class.forName("net.minecraft.class_6910");
            for (final Method method : node.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && !method.isDefault()
                        && densityFunction.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return method.invoke(node);
                }
            }
        } catch (final ReflectiveOperationException e) {
            throw new DensityUnsupportedException(
                    "cannot unwrap " + node.getClass() + ": " + e);
        }
        // Reached when no public method passes all three tests.
        throw new DensityUnsupportedException(
                "no wrapped function on " + node.getClass());
    }

    /**
     * Names that component leaves out of its index count.
     */
    private static boolean isBound(final String componentName) {
        return "comp_377".equals(componentName) || "comp_378".equals(componentName);
    }

    /**
     * expected only fixes T; nothing here checks it, so a wrong type surfaces as
     * ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T component(
            final Object node,
            final int index,
            final Class<T> expected
    ) {
        final RecordComponent[] components =
                node.getClass().getRecordComponents();

        // getRecordComponents returns null for a class that is not a record.
        if (components == null) {
            throw new DensityUnsupportedException(node.getClass() + " is not a record");
        }

        // Counts only components that isBound does not skip, so for components a, comp_377, b,
        // index 1 returns b.
        int seen = 0;
        for (final RecordComponent component : components) {
            if (isBound(component.getName())) {
                continue;
            }
            if (seen == index) {
                try {
                    final Method accessor = component.getAccessor();
                    accessor.setAccessible(true);
                    return (T) accessor.invoke(node);
                } catch (final ReflectiveOperationException e) {
                    throw new DensityUnsupportedException("cannot read component: " + e);
                }
            }
            ++seen;
        }

        throw new DensityUnsupportedException(
                "component " + index + " missing on " + node.getClass());
    }

    private static String enumName(final Object value) {
        try {
            // The returned string is what the operation switches compare, such as "add" or
            // "square".
            final Method serialized = value.getClass().getMethod("method_15434");
            serialized.setAccessible(true);
            return (String) serialized.invoke(value);
        } catch (final ReflectiveOperationException e) {
            throw new DensityUnsupportedException(
                    "cannot read operation name from " + value.getClass() + ": " + e);
        }
    }

    private static Object normalNoiseOf(final Object holder) {
        try {
            final Class<?> normalNoise = Class.forName("net.minecraft.class_5216");
            for (final Method method : holder.getClass().getMethods()) {
                // The return type must be exactly this class; a method returning a subtype does
                // not match.
                if (method.getParameterCount() == 0
                        && method.getReturnType() == normalNoise) {
                    method.setAccessible(true);
                    final Object noise = method.invoke(holder);
                    // A null from the accessor is treated as an unbound holder rather than passed
                    // on.
                    if (noise == null) {
                        throw new DensityUnsupportedException("noise holder is unbound");
                    }
                    return noise;
                }
            }
        } catch (final ReflectiveOperationException e) {
            throw new DensityUnsupportedException("cannot read noise holder: " + e);
        }
        throw new DensityUnsupportedException("no NormalNoise on " + holder.getClass());
    }

    private static String literal(final double value) {
        // Doubles print explicitly: OpenCL has no 'd' suffix and a bare "1"
        // is an int. %.17g keeps enough digits to round-trip the value.
        if (value == (long) value && Math.abs(value) < 1e15) {
            // For example 2.0 prints "2.0" and -3.0 prints "-3.0"; 0.25, or any magnitude of 1e15
            // or more, takes the %.17g path.
            return String.format(Locale.ROOT, "%d.0", (long) value);
        }

        return String.format(Locale.ROOT, "%.17g", value);
    }
}
