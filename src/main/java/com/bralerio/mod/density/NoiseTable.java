package com.bralerio.mod.density;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Octave tables uploaded for one compiled tree: per octave 256 permutation bytes, 3 offset
 * doubles and 1 amplitude double. Fields are read reflectively from the live noise instances.
 */
public final class NoiseTable {
  private static final String IMPROVED_NOISE = "net.minecraft.class_3756";
  private static final String PERLIN_NOISE = "net.minecraft.class_3537";
  private static final String NORMAL_NOISE = "net.minecraft.class_5216";
  private static final String BLENDED_NOISE = "net.minecraft.class_5822";

  /**
   * The three lists stay in step, with one entry per octave row. Row index base + i addresses all
   * three.
   */
  private final List<byte[]> permutations = new ArrayList<>();
  private final List<double[]> offsets = new ArrayList<>();
  private final List<Double> amplitudes = new ArrayList<>();
  /** Number of perlin stacks registered. */
  private int stacks;

  /** A {@code PerlinNoise}'s octaves within the flat tables, plus its input and value factors. */
  public record PerlinRef(int base, int count, double inputFactor, double valueFactor) {}

  /** A {@code NormalNoise}: two perlin stacks plus its {@code valueFactor}. */
  public record NormalRef(PerlinRef first, PerlinRef second, double valueFactor) {}

  /** A {@code BlendedNoise}: three perlin stacks plus its scale/factor/smear values. */
  public record BlendedRef(int minBase, int maxBase, int mainBase,
                           double xzScale, double yScale, double xzFactor,
                           double yFactor, double smear) {}

  /** Number of perlin stacks registered so far. */
  public int stackCount() {
    return stacks;
  }

  public int octaveCount() {
    return permutations.size();
  }

  /** Perm bytes flattened {@code octave * 256 + entry}. */
  public byte[] permutations() {
    // Every permutation row is copied as exactly 256 bytes.
    byte[] flat = new byte[permutations.size() * 256];
    for (int i = 0; i < permutations.size(); i++) {
      System.arraycopy(permutations.get(i), 0, flat, i * 256, 256);
    }
    return flat;
  }

  /** Offsets flattened {@code x, y, z} per octave at {@code [3*octave + 0..2]}. */
  public double[] offsets() {
    double[] flat = new double[offsets.size() * 3];
    for (int i = 0; i < offsets.size(); i++) System.arraycopy(offsets.get(i), 0, flat, i * 3, 3);
    return flat;
  }

  /** Per-octave amplitudes. */
  public double[] amplitudes() {
    double[] flat = new double[amplitudes.size()];
    for (int i = 0; i < flat.length; i++) flat[i] = amplitudes.get(i);
    return flat;
  }

  /** Register one {@code PerlinNoise} with its octaves in forward order. */
  public PerlinRef addPerlin(Object perlinNoise) {
    return addPerlin(perlinNoise, false);
  }

  /**
   * Register one {@code PerlinNoise}, optionally reading its octaves back to front. Each call
   * appends new octave rows.
   */
  public PerlinRef addPerlin(Object perlinNoise, boolean reversed) {
    // Counts every call, including the two from addNormal and the three from addBlended.
    stacks++;
    // base is the number of octave rows before this stack. For example, a first stack of 8 octaves
    // gets base 0 and the next gets base 8.
    int base = permutations.size();
    Object[] octaves = (Object[]) readField(perlinNoise, PERLIN_NOISE, "field_15744");
    Object amplitudeList = readField(perlinNoise, PERLIN_NOISE, "field_26445");
    double valueFactor = (double) readField(perlinNoise, PERLIN_NOISE, "field_20659");
    double inputFactor = (double) readField(perlinNoise, PERLIN_NOISE, "field_20660");

    for (int i = 0; i < octaves.length; i++) {
      // With reversed set, row i takes octave length-1-i. For example, 4 octaves are stored as 3,
      // 2, 1, 0.
      int source = reversed ? octaves.length - 1 - i : i;
      Object octave = octaves[source];
      if (octave == null) {
        // A missing octave becomes a zero row with zero amplitude.
        permutations.add(new byte[256]);
        offsets.add(new double[3]);
        amplitudes.add(0.0);
      } else {
        permutations.add((byte[]) readField(octave, IMPROVED_NOISE, "field_16590"));
        offsets.add(new double[] {
          (double) readField(octave, IMPROVED_NOISE, "field_16591"), // x
          (double) readField(octave, IMPROVED_NOISE, "field_16589"), // y
          (double) readField(octave, IMPROVED_NOISE, "field_16588"), // z
        });
        // Amplitude is read at the octave's own index.
        amplitudes.add(amplitudeAt(amplitudeList, source));
      }
    }
    // count includes null octaves, matching the number of rows just added.
    return new PerlinRef(base, octaves.length, inputFactor, valueFactor);
  }

  /** Register one {@code NormalNoise}: its two perlin stacks plus its value factor. */
  public NormalRef addNormal(Object normalNoise) {
    double valueFactor = (double) readField(normalNoise, NORMAL_NOISE, "field_24175");
    // Registration order fixes the bases: first gets the lower base, second follows directly after
    // it.
    PerlinRef first = addPerlin(readField(normalNoise, NORMAL_NOISE, "field_24176"));
    PerlinRef second = addPerlin(readField(normalNoise, NORMAL_NOISE, "field_24177"));
    return new NormalRef(first, second, valueFactor);
  }

  /**
   * Register one {@code BlendedNoise}. Its stacks are found by type (exactly three
   * {@code PerlinNoise} fields) instead of by name, and all three are registered with their
   * octaves reversed.
   */
  public BlendedRef addBlended(Object blendedNoise) {
    Object[] stacks = blendedStacks(blendedNoise);
    // min, max and main are assigned by position in the order blendedStacks returns them.
    int minBase = addPerlin(stacks[0], true).base();
    int maxBase = addPerlin(stacks[1], true).base();
    int mainBase = addPerlin(stacks[2], true).base();
    return new BlendedRef(minBase, maxBase, mainBase,
        (double) readField(blendedNoise, BLENDED_NOISE, "field_34752"), // xzScale
        (double) readField(blendedNoise, BLENDED_NOISE, "field_34753"), // yScale
        (double) readField(blendedNoise, BLENDED_NOISE, "field_38273"), // xzFactor
        (double) readField(blendedNoise, BLENDED_NOISE, "field_38274"), // yFactor
        (double) readField(blendedNoise, BLENDED_NOISE, "field_38275")); // smearScaleMultiplier
  }

  /** The three {@code PerlinNoise} fields, in the order reflection returns them. */
  private static Object[] blendedStacks(Object blendedNoise) {
    try {
      Class<?> perlin = Class.forName(PERLIN_NOISE);
      List<Object> found = new ArrayList<>(3);
      for (Field field : Class.forName(BLENDED_NOISE).getDeclaredFields()) {
        if (field.getType() == perlin) {
          field.setAccessible(true);
          found.add(field.get(blendedNoise));
        }
      }
      // Anything other than exactly three stacks refuses the tree.
      if (found.size() != 3) {
        throw new DensityUnsupportedException(
            "BlendedNoise should hold 3 Perlin stacks, found " + found.size());
      }
      return found.toArray();
    } catch (ReflectiveOperationException e) {
      throw new DensityUnsupportedException("cannot read BlendedNoise stacks: " + e);
    }
  }

  /** {@code DoubleList.getDouble(int)} by reflection, so any concrete list type works. */
  private static double amplitudeAt(Object doubleList, int index) {
    try {
      // getMethod resolves the public method on the concrete class, whatever list implementation
      // it is.
      return (double) doubleList.getClass().getMethod("getDouble", int.class).invoke(doubleList, index);
    } catch (ReflectiveOperationException e) {
      throw new DensityUnsupportedException("cannot read octave amplitude: " + e);
    }
  }

  private static Object readField(Object instance, String className, String fieldName) {
    try {
      // getDeclaredField searches only the named class, not its superclasses, so each read names
      // the declaring class.
      Field field = Class.forName(className).getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(instance);
    } catch (ReflectiveOperationException e) {
      // A wrong field name means the mapping changed - refuse the tree.
      throw new DensityUnsupportedException("cannot read " + className + "." + fieldName + " (mapping change?): " + e);
    }
  }
}
