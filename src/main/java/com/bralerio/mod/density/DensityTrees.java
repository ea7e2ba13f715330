package com.bralerio.mod.density;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_6910;

/**
 * Generic traversal over density-function trees. Nodes are walked reflectively through their
 * record components; a component counts as a child when it is a density function or a holder of
 * one. Non-record nodes have no children here.
 */
public final class DensityTrees {

  /** {@code net.minecraft.core.Holder} - component values of this type are unwrapped to their value. */
  private static final String HOLDER = "net.minecraft.class_6880";

  /** Count the nodes of a tree, including wrappers. */
  public static int size(Object node) {
    int count = 1;
    // Recursive, so a node reachable through several parents is counted once per reference.
    for (Object child : children(node)) count += size(child);
    return count;
  }

  /** Collect every already-installed {@link GpuDensityFunction} wrapper in a tree. */
  public static void collectWrappers(Object node, List<GpuDensityFunction> out) {
    // Stops at a wrapper without descending into it, so wrappers nested inside an installed
    // wrapper are not collected.
    if (node instanceof GpuDensityFunction wrapper) {
      out.add(wrapper);
      return;
    }
    for (Object child : children(node)) collectWrappers(child, out);
  }

  /** The sub-functions of one node: record components whose value is (or holds) a density function. */
  public static List<Object> children(Object node) {
    List<Object> found = new ArrayList<>();
    // A wrapper's only child is its wrapped tree, so size() counts the wrapper plus the whole
    // tree.
    if (node instanceof GpuDensityFunction wrapper) {
      found.add(wrapper.unwrap());
      return found;
    }
    RecordComponent[] components = node.getClass().getRecordComponents();
    if (components == null) return found; // not a record
    for (RecordComponent component : components) {
      Object value;
      try {
        Method accessor = component.getAccessor();
        // Needed when the record or its accessor is not public.
        accessor.setAccessible(true);
        value = accessor.invoke(node);
      } catch (ReflectiveOperationException e) {
        // A component that cannot be read is skipped rather than failing the walk.
        continue;
      }
      if (value == null) continue;
      if (value instanceof class_6910) {
        found.add(value);
      } else if (isA(value, HOLDER)) {
        Object inner = holderValue(value);
        // A holder whose value is not a density function, or cannot be read (null), contributes no
        // child.
        if (inner instanceof class_6910) found.add(inner);
      }
    }
    return found;
  }

  /** {@code Holder.value()} by reflection; null if it cannot be read. */
  private static Object holderValue(Object holder) {
    try {
      Method value = Class.forName(HOLDER).getMethod("comp_349");
      value.setAccessible(true);
      return value.invoke(holder);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  private static boolean isA(Object value, String typeName) {
    try {
      return Class.forName(typeName).isInstance(value);
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  private DensityTrees() {}
}
