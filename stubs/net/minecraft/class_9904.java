// Stand-in for Minecraft's wire-update orientation; the project only passes it on.
package net.minecraft;

public class class_9904 {
}
