// Stand-in for Fabric Loader itself: reads every mod's fabric.mod.json, creates entrypoints, names the mixin configs.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The mods are the fabric.mod.json files at the class-path root and at chunky/fabric.mod.json (the
 * stand-in Chunky's, kept apart so the two files do not collide in one class-path folder).
 */
public final class StandinLoader implements FabricLoader {
    private static final StandinLoader INSTANCE = new StandinLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private final Map<String, List<EntrypointContainer<?>>> entrypoints = new HashMap<>();

    private record Container<T>(T getEntrypoint, ModContainer getProvider) implements EntrypointContainer<T> {}

    private StandinLoader() {
        try {
            for (String path : List.of("fabric.mod.json", "chunky/fabric.mod.json")) {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(path))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        mods.add(new JsonParser().parse(in).getAsJsonObject());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static StandinLoader instance() {
        return INSTANCE;
    }

    /** Starts the mods as a dedicated server does: the config folder, the main entrypoints, then the server ones. */
    public void startMods() throws IOException {
        Files.createDirectories(getConfigDir());
        getEntrypointContainers("main", ModInitializer.class).forEach(e -> e.getEntrypoint().onInitialize());
        getEntrypointContainers("server", DedicatedServerModInitializer.class).forEach(e -> e.getEntrypoint().onInitializeServer());
    }

    /** The mixin configs every mod names. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString()));
        }
        return configs;
    }

    @Override
    public Path getConfigDir() {
        return Path.of("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    /** Each entrypoint object is created once, on the first call for its key. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        return (List<EntrypointContainer<T>>) (List<?>) entrypoints.computeIfAbsent(key, k -> {
            List<EntrypointContainer<?>> created = new ArrayList<>();
            for (JsonObject mod : mods) {
                JsonObject declared = mod.getAsJsonObject("entrypoints");
                if (declared == null || !declared.has(key)) continue;
                String id = mod.get("id").getAsString();
                for (JsonElement name : declared.getAsJsonArray(key)) {
                    try {
                        Object entrypoint = Class.forName(name.getAsString()).getConstructor().newInstance();
                        created.add(new Container<>(type.cast(entrypoint), () -> () -> id));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create entrypoint " + name + " of " + id, e);
                    }
                }
            }
            return created;
        });
    }
}
