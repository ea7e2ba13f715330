// Stand-in for Minecraft's world-generation region: block access and the world seed.
package net.minecraft;

public interface class_5281 {
    long method_8412();

    class_2680 method_8320(class_2338 pos);

    boolean method_8652(class_2338 pos, class_2680 state, int flags);
}
