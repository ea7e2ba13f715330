// Stand-in for Minecraft's block list: the blocks the project names, plus a few the stand-in world needs.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2246 {
    private static final List<class_2248> ALL = new ArrayList<>();

    public static final class_2248 field_10124 = register(new class_2248("air", 0f, 0, 0, false));
    public static final class_2248 field_10340 = register(new class_2248("stone", 6f, 15, 0, true));
    public static final class_2248 field_10382 = register(new class_2248("water", 100f, 1, 0, false));
    public static final class_2248 field_9987 = register(new class_2248("bedrock", 3600000f, 15, 0, true));
    public static final class_2248 field_28888 = register(new class_2248("deepslate", 6f, 15, 0, true));
    public static final class_2248 field_10566 = register(new class_2248("dirt", 0.5f, 15, 0, true));
    public static final class_2248 field_10219 = register(new class_2248("grass_block", 0.6f, 15, 0, true));

    public static final class_2248 field_10418 = ore("coal_ore");
    public static final class_2248 field_29219 = ore("deepslate_coal_ore");
    public static final class_2248 field_10212 = ore("iron_ore");
    public static final class_2248 field_29027 = ore("deepslate_iron_ore");
    public static final class_2248 field_10571 = ore("gold_ore");
    public static final class_2248 field_29026 = ore("deepslate_gold_ore");
    public static final class_2248 field_10442 = ore("diamond_ore");
    public static final class_2248 field_29029 = ore("deepslate_diamond_ore");
    public static final class_2248 field_10090 = ore("lapis_ore");
    public static final class_2248 field_29028 = ore("deepslate_lapis_ore");
    public static final class_2248 field_10080 = ore("redstone_ore");
    public static final class_2248 field_29030 = ore("deepslate_redstone_ore");
    public static final class_2248 field_10013 = ore("emerald_ore");
    public static final class_2248 field_29220 = ore("deepslate_emerald_ore");
    public static final class_2248 field_27120 = ore("copper_ore");
    public static final class_2248 field_29221 = ore("deepslate_copper_ore");

    // Blocks the project does not name, for worlds built by the stand-in server and the tests.
    public static final class_2248 OBSIDIAN = register(new class_2248("obsidian", 1200f, 15, 0, true));
    public static final class_2248 GLOWSTONE = register(new class_2248("glowstone", 0.3f, 0, 15, true));
    public static final class_2248 REDSTONE_BLOCK = register(new class_2248("redstone_block", 6f, 15, 0, true).emitting(15));
    public static final class_2248 REDSTONE_WIRE = register(new class_2457("redstone_wire"));
    public static final class_2248 WHEAT = register(new class_2248("wheat", 0f, 0, 0, false, class_2769.ofInt("age", 0, 7)));
    public static final class_2248 FIRE = register(new class_2248("fire", 0f, 0, 15, false, class_2769.ofInt("age", 0, 15)));

    private static class_2248 ore(String name) {
        return register(new class_2248(name, 3f, 15, 0, true));
    }

    /**
     * Collects blocks in a plain list; Minecraft instead registers each block under an identifier
     * in its block registry.
     */
    private static class_2248 register(class_2248 block) {
        ALL.add(block);
        return block;
    }

    static List<class_2248> all() {
        return ALL;
    }
}
