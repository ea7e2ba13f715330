// Stand-in for Minecraft's game rules; the project only holds it.
package net.minecraft;

public class class_1928 {
}
