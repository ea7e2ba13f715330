// Stand-in for Minecraft's registry holder: a bound value, or null when unbound.
package net.minecraft;

public record class_6880<T>(T comp_349) {
}
