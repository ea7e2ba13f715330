// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();

    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStopping {
        /**
         * Fabric API passes a MinecraftServer here; this stub declares Object.
         */
        void onServerStopping(Object server);
    }
}
