// Stand-in for Minecraft's command source: a permission level, where its feedback goes and the server it runs on.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.StandinServer;

public class class_2168 {
    private final int permissionLevel;
    private final Consumer<String> feedback;
    private final StandinServer server;

    public class_2168(int permissionLevel, Consumer<String> feedback) {
        this(permissionLevel, feedback, null);
    }

    public class_2168(int permissionLevel, Consumer<String> feedback, StandinServer server) {
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
        this.server = server;
    }

    /**
     * Ignores broadcastToOps, which in Minecraft also relays the feedback to operators.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        feedback.accept(message.get().getString());
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public StandinServer server() {
        return server;
    }
}
