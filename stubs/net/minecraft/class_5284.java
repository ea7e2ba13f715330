// Stand-in for Minecraft's chunk-generator settings.
package net.minecraft;

public class class_5284 {
}
