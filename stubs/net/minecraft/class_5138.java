// Stand-in for Minecraft's structure accessor; the project only passes it on.
package net.minecraft;

public class class_5138 {
}
