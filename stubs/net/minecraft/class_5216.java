// Stand-in for Minecraft's normal noise.
package net.minecraft;

public class class_5216 {
    /** Noise parameters: only named as a type argument by the project. */
    public static class class_5487 {
    }
}
