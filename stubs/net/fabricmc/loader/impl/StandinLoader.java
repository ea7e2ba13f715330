// Stand-in for Fabric Loader itself (to be completed: reads fabric.mod.json files, creates entrypoints).
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class StandinLoader implements FabricLoader {
    private static final StandinLoader INSTANCE = new StandinLoader();

    public static StandinLoader instance() {
        return INSTANCE;
    }

    @Override
    public Path getConfigDir() {
        return Path.of("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return false;
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        return List.of();
    }
}
