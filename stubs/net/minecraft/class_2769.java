// Stand-in for Minecraft's block-state property: a name and its allowed values.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    /** An integer property taking every value from min to max. */
    public static class_2769<Integer> ofInt(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int v = min; v <= max; v++) values.add(v);
        return new class_2769<>(name, values);
    }

    public String method_11899() { return name; }

    public List<T> values() { return values; }
}
