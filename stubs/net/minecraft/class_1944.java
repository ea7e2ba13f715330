// Stand-in for Minecraft's light channel: block light or sky light.
package net.minecraft;

public enum class_1944 {
    field_9282,
    field_9284
}
