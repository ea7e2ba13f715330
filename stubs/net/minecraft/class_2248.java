// Stand-in for Minecraft's block: a name, blast resistance, light opacity and emission, and its states.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Takes its name, blast resistance, light values and solidity straight in the constructor, and its
 * power from emitting(), unlike Minecraft's block, which takes its properties from block settings
 * and gives redstone power through per-state methods.
 */
public class class_2248 {
    private final String name;
    private final float resistance;
    private final int opacity;
    private final int luminance;
    private final boolean solid;
    private int emittedPower;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> stateByValues = new HashMap<>();
    private final States states;

    public class_2248(String name, float resistance, int opacity, int luminance, boolean solid,
                      class_2769<?>... properties) {
        this.name = name;
        this.resistance = resistance;
        this.opacity = opacity;
        this.luminance = luminance;
        this.solid = solid;
        // One state per combination of property values; the first combination is the default.
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.values()) {
                    Map<class_2769<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        List<class_2680> list = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) {
            class_2680 state = new class_2680(this, combo);
            stateByValues.put(combo, state);
            list.add(state);
        }
        this.states = new States(list);
    }

    /** Makes this block a power source for adjacent redstone wire. */
    public class_2248 emitting(int power) {
        this.emittedPower = power;
        return this;
    }

    public int emittedPower() { return emittedPower; }

    public class_2680 method_9564() { return states.method_11662().get(0); }

    public States method_9595() { return states; }

    public float method_9520() { return resistance; }

    public String method_63499() { return name; }

    int opacity() { return opacity; }
    int luminance() { return luminance; }
    boolean solid() { return solid; }

    class_2680 stateFor(Map<class_2769<?>, Comparable<?>> values) {
        class_2680 state = stateByValues.get(values);
        if (state == null) throw new IllegalArgumentException("no such state of " + name + ": " + values);
        return state;
    }

    /** A random tick: a block with an age below its last one grows by one. */
    protected void randomTick(class_2680 state, class_3218 world, class_2338 pos, Random random) {
        // Minecraft's base block does nothing on a random tick; this stub raises any property
        // named age by one, e.g. 3 of 0..7 becomes 4.
        for (Map.Entry<class_2769<?>, Comparable<?>> entry : state.method_11656().entrySet()) {
            if (!"age".equals(entry.getKey().method_11899())) continue;
            @SuppressWarnings("unchecked")
            class_2769<Integer> age = (class_2769<Integer>) entry.getKey();
            int value = (Integer) entry.getValue();
            if (value < age.values().get(age.values().size() - 1)) {
                world.method_8652(pos, state.method_11657(age, value + 1), 2);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** The block's states. */
    public static final class States {
        private final List<class_2680> states;

        States(List<class_2680> states) {
            this.states = List.copyOf(states);
        }

        public List<class_2680> method_11662() { return states; }
    }
}
