// Stand-in for Minecraft's command manager: builds literal command nodes.
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class class_2170 {
    public static <S> LiteralArgumentBuilder<S> method_9247(String name) {
        return new LiteralArgumentBuilder<>(name);
    }
}
