// Stand-in for Minecraft's command source: a permission level and where its feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final int permissionLevel;
    private final Consumer<String> feedback;

    public class_2168(int permissionLevel, Consumer<String> feedback) {
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        feedback.accept(message.get().getString());
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }
}
