package com.bralerio.mod.density;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates the flat spline node graph consumed by the OpenCL spline interpreter. A
 * {@code CubicSpline} is a small recursive tree: a {@code y = Constant} leaf or a multi-point node
 * blending child splines along a coordinate. This flattens that tree into parallel arrays; each
 * child spline occupies a {@code CubicSpline} slot and each multi-point coordinate a {@code
 * Coordinate} slot. All spline, coordinate and holder accessors are read by name through
 * reflection.
 */
public final class SplineTable {

    /**
     * These class names are resolved with Class.forName at each check; if one cannot be loaded,
     * isA returns false, so every node fails as unsupported instead of throwing
     * ClassNotFoundException.
     */
    private static final String CONSTANT = "net.minecraft.class_6492$class_6494";
    private static final String MULTIPOINT = "net.minecraft.class_6492$class_6738";
    private static final String COORDINATE = "net.minecraft.class_6916$class_7076$class_7135";

    static final int KIND_CONSTANT = 0;
    static final int KIND_MULTIPOINT = 1;

    /**
     * Per-node parallel lists: index i of kinds, constants, coordSlots, pointStarts and
     * pointCounts all describe node i. locations, derivatives and children are per-point lists;
     * node i owns the range pointStarts[i] to pointStarts[i] + pointCounts[i].
     */
    private final List<Integer> kinds = new ArrayList<>();
    private final List<Float> constants = new ArrayList<>();
    private final List<Integer> coordSlots = new ArrayList<>();
    private final List<Integer> pointStarts = new ArrayList<>();
    private final List<Integer> pointCounts = new ArrayList<>();
    private final List<Float> locations = new ArrayList<>();
    private final List<Float> derivatives = new ArrayList<>();
    private final List<Integer> children = new ArrayList<>();

    // One entry per multi-point node's coordinate density function, in the order the nodes were added.
    private final List<Object> coordinateFunctions = new ArrayList<>();

    public int nodeCount() {
        return kinds.size();
    }

    public int coordinateCount() {
        return coordinateFunctions.size();
    }

    /** Live coordinate density functions, in the slot order the uploaded tree indices use. */
    public List<Object> coordinateFunctions() {
        // This is the live list, not a copy, so changes made by the caller alter the slot mapping.
        return coordinateFunctions;
    }

    public int[] kinds() { return toIntArray(kinds); }
    public float[] constants() { return toFloatArray(constants); }
    public int[] coordSlots() { return toIntArray(coordSlots); }
    public int[] pointStarts() { return toIntArray(pointStarts); }
    public int[] pointCounts() { return toIntArray(pointCounts); }
    public float[] locations() { return toFloatArray(locations); }
    public float[] derivatives() { return toFloatArray(derivatives); }
    public int[] children() { return toIntArray(children); }

    /** Adds a (sub)spline and returns its slot index. */
    public int add(Object spline) {
        if (isA(spline, CONSTANT)) {
            // comp_228 is read as any Number and narrowed to float.
            float value = ((Number) call(spline, "comp_228")).floatValue();
            return addConstant(value);
        }
        if (!isA(spline, MULTIPOINT)) {
            throw new DensityUnsupportedException("unsupported spline node: " + spline.getClass());
        }

        // A return of the wrong type throws ClassCastException here, not
        // DensityUnsupportedException.
        float[] locations = (float[]) call(spline, "comp_230");
        float[] derivatives = (float[]) call(spline, "comp_232");
        Object valuesObject = call(spline, "comp_231");
        if (!(valuesObject instanceof List<?> values)) {
            throw new DensityUnsupportedException("spline values are not a list");
        }
        // A multi-point node with zero points passes this check and is stored with pointCount 0.
        if (locations.length != values.size() || locations.length != derivatives.length) {
            throw new DensityUnsupportedException("spline arrays disagree in length");
        }

        // Children are added before their parent, so every child index is lower than its parent's
        // and the node returned by the outermost add is always the last one.
        int[] childIndices = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            childIndices[i] = add(values.get(i));
        }

        // The coordinate is taken after the recursion, so coordinates of nested splines get lower
        // slots than this node's.
        int coordSlot = addCoordinate(call(spline, "comp_229"));
        // Child recursion has already appended its own points, so this node's points form one
        // contiguous block starting here. Adding children inside this loop would interleave them.
        int pointStart = this.locations.size();
        for (int i = 0; i < locations.length; i++) {
            this.locations.add(locations[i]);
            this.derivatives.add(derivatives[i]);
            this.children.add(childIndices[i]);
        }

        kinds.add(KIND_MULTIPOINT);
        // Placeholder so the per-node lists stay the same length.
        constants.add(0f);
        coordSlots.add(coordSlot);
        pointStarts.add(pointStart);
        pointCounts.add(locations.length);
        return kinds.size() - 1;
    }

    private int addConstant(float value) {
        kinds.add(KIND_CONSTANT);
        constants.add(value);
        // Zero placeholders keep the per-node lists aligned for constant leaves.
        coordSlots.add(0);
        pointStarts.add(0);
        pointCounts.add(0);
        return kinds.size() - 1;
    }

    private int addCoordinate(Object coordinate) {
        if (!isA(coordinate, COORDINATE)) {
            throw new DensityUnsupportedException("unsupported spline coordinate: " + coordinate.getClass());
        }
        Object holder = call(coordinate, "comp_536");
        coordinateFunctions.add(unwrapHolder(holder));
        return coordinateFunctions.size() - 1;
    }

    /**
     * Reads the value out of a registry holder via reflection on the {@code class_6880} type;
     * an unbound holder is rejected.
     */
    private static Object unwrapHolder(Object holder) {
        try {
            // The accessor is looked up on class_6880 and invoked on the holder. A null result is
            // reported as an unbound holder.
            Method value = Class.forName("net.minecraft.class_6880").getMethod("comp_349");
            value.setAccessible(true);
            Object function = value.invoke(holder);
            if (function != null) {
                return function;
            }
        } catch (ReflectiveOperationException e) {
            throw new DensityUnsupportedException("cannot unwrap spline coordinate holder: " + e);
        }
        throw new DensityUnsupportedException("spline coordinate holder is unbound");
    }

    private static boolean isA(Object value, String typeName) {
        try {
            return Class.forName(typeName).isInstance(value);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones. Exceptions thrown by the
     * accessor itself also arrive here wrapped and are rethrown as unsupported.
     */
    private static Object call(Object target, String accessor) {
        try {
            Method method = target.getClass().getMethod(accessor);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new DensityUnsupportedException("cannot read " + accessor + " on " + target.getClass().getName() + ": " + e);
        }
    }

    private static int[] toIntArray(List<Integer> values) {
        // An empty list still gives a one-element zero array, e.g. {0f} for locations when only
        // constants were added. Array length is therefore not a count: use nodeCount() and
        // pointCounts.
        int[] out = new int[Math.max(1, values.size())];
        for (int i = 0; i < values.size(); i++) out[i] = values.get(i);
        return out;
    }

    private static float[] toFloatArray(List<Float> values) {
        float[] out = new float[Math.max(1, values.size())];
        for (int i = 0; i < values.size(); i++) out[i] = values.get(i);
        return out;
    }
}
