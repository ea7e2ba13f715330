// Stand-in for Minecraft's block state: a block with one value for each of its properties.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public class_2248 method_26204() { return block; }

    public boolean method_26215() { return block == class_2246.field_10124; }

    public boolean method_27852(class_2248 other) { return block == other; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException(block + " has no property " + property.method_11899());
        return value;
    }

    public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() { return values; }

    public int method_26193() { return block.opacity(); }

    public int method_26213() { return block.luminance(); }

    /**
     * Ignores world and pos, which Minecraft passes to the block's solidity predicate.
     */
    public boolean method_26212(Object world, Object pos) { return block.solid(); }

    public void method_26199(class_3218 world, class_2338 pos, Random random) {
        block.randomTick(this, world, pos, random);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
