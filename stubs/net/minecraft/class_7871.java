// Stand-in for Minecraft's registry lookup; only passed on by the project.
package net.minecraft;

public class class_7871<T> {
}
