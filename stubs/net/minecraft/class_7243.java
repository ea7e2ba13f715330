// Stand-in for Minecraft's codec holder of a density function type; only passed on.
package net.minecraft;

public class class_7243<T> {
}
