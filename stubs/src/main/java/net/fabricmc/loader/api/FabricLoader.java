// Stand-in for Fabric Loader's FabricLoader: the registry of loaded mods, their entrypoints and the game's folders.
// The stand-in launcher fills it: it reads every fabric.mod.json on the class path and hands each to registerMod.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The mods the launcher found, and what they declared. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Loaded mods in registration order, by id. */
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /** Mods by every id they answer to: their own and those they provide. */
    private final Map<String, ModContainer> byId = new HashMap<>();
    /** Declared entrypoints in registration order. */
    private final List<Declared> entrypoints = new ArrayList<>();
    /** One instance per mod and class, shared by every key the class is listed under. */
    private final Map<String, Object> instances = new HashMap<>();
    private Path gameDir = Path.of(".");
    /** The stand-in launcher starts the client (with its integrated server) unless told otherwise. */
    private EnvType environmentType = EnvType.CLIENT;

    /** One "key": "class" line of a fabric.mod.json's entrypoints block. */
    private record Declared(String key, ModContainer mod, String className) {}

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The launcher's hook: registers one mod from the parsed contents of its fabric.mod.json
     * (id, name, version, relations, provides, custom values and the entrypoints block, where each entry
     * is a class name or an object with a "value" class name). Entrypoint classes are made on
     * first use.
     */
    public synchronized ModContainer registerMod(JsonObject fabricModJson) {
        ModContainer mod = new ModContainer(new ModMetadata(fabricModJson));
        mods.put(mod.getMetadata().getId(), mod);
        byId.put(mod.getMetadata().getId(), mod);
        // Declared depends and breaks are never checked here; Fabric Loader refuses to start when
        // they fail.
        for (String provided : mod.getMetadata().getProvides()) byId.putIfAbsent(provided, mod);
        if (fabricModJson.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : fabricModJson.getAsJsonObject("entrypoints").entrySet()) {
                for (JsonElement entry : e.getValue().getAsJsonArray()) {
                    // Only plain class names work; an entry's adapter and the Class::member form
                    // that Fabric Loader accepts are not supported here.
                    String className = entry.isJsonObject()
                            ? entry.getAsJsonObject().get("value").getAsString()
                            : entry.getAsString();
                    entrypoints.add(new Declared(e.getKey(), mod, className));
                }
            }
        }
        return mod;
    }

    /** The launcher's hook: the game folder, which holds the config folder. Default: the working directory. */
    public synchronized void setGameDir(Path dir) {
        this.gameDir = dir;
    }

    /** The launcher's hook: the side the game is started as. Default: the client. */
    public synchronized void setEnvironmentType(EnvType environmentType) {
        this.environmentType = environmentType;
    }

    public synchronized EnvType getEnvironmentType() {
        return environmentType;
    }

    /** Whether a mod with this id, or providing it, is loaded. */
    public synchronized boolean isModLoaded(String id) {
        return byId.containsKey(id);
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    /**
     * Every entrypoint listed under the key, in registration order, made into an instance of the
     * type. Throws if a class cannot be made or is not of the type.
     */
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Declared d : entrypoints) {
            if (d.key().equals(key)) {
                out.add(new EntrypointContainer<>(type.cast(instance(d)), d.mod()));
            }
        }
        return out;
    }

    private Object instance(Declared d) {
        String cacheKey = d.mod().getMetadata().getId() + "/" + d.className();
        Object made = instances.get(cacheKey);
        if (made == null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = FabricLoader.class.getClassLoader();
                made = Class.forName(d.className(), true, loader).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Fabric Loader throws EntrypointException here; this stub throws
                // IllegalStateException.
                throw new IllegalStateException("Could not make entrypoint " + d.className()
                        + " of mod " + d.mod().getMetadata().getId(), e);
            }
            instances.put(cacheKey, made);
        }
        return made;
    }

    /** The game folder. */
    public synchronized Path getGameDir() {
        return gameDir;
    }

    /** The game folder's "config" folder, made if missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not make the config folder " + dir, e);
        }
        return dir;
    }

    /** Whether the game runs in a development environment: the system property fabric.development, as Fabric reads it. */
    public boolean isDevelopmentEnvironment() {
        return Boolean.parseBoolean(System.getProperty("fabric.development", "false"));
    }
}
