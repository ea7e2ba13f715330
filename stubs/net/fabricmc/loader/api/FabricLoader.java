// Stand-in for Fabric Loader's API: the config folder, the loaded mods and their entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return net.fabricmc.loader.impl.StandinLoader.instance();
    }

    Path getConfigDir();

    boolean isModLoaded(String id);

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
