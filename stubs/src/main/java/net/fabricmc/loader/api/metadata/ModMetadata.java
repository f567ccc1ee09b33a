// Stand-in for Fabric Loader's ModMetadata: what a mod's fabric.mod.json says about it (id, name, version, relations, provides, custom values).
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.Version;

import org.jetbrains.annotations.Nullable;

/** The metadata of one mod, read from its fabric.mod.json. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;
    private final List<ModDependency> dependencies = new ArrayList<>();
    private final List<String> provides = new ArrayList<>();
    private final JsonObject custom;

    /**
     * Reads the fields of a fabric.mod.json. Used by {@code FabricLoader.registerMod}, the
     * launcher's hook.
     */
    public ModMetadata(JsonObject json) {
        this.id = json.get("id").getAsString();
        // Without a name, Fabric shows the id.
        this.name = json.has("name") ? json.get("name").getAsString() : id;
        this.version = json.get("version").getAsString();
        for (ModDependency.Kind kind : ModDependency.Kind.values()) {
            if (json.has(kind.key)) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject(kind.key).entrySet()) {
                    dependencies.add(new ModDependency(kind, e.getKey()));
                }
            }
        }
        if (json.has("provides")) {
            for (JsonElement e : json.getAsJsonArray("provides")) provides.add(e.getAsString());
        }
        this.custom = json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        // Only the text; Fabric Loader parses a version that can be compared.
        return () -> version;
    }

    /** Every declared relation, of every kind. */
    public Collection<ModDependency> getDependencies() {
        return dependencies;
    }

    /** The other mod ids this mod stands in for. */
    public Collection<String> getProvides() {
        return provides;
    }

    public boolean containsCustomValue(String key) {
        return custom.has(key);
    }

    /** The value under the key in the "custom" block, or null if there is none. */
    public @Nullable CustomValue getCustomValue(String key) {
        JsonElement value = custom.get(key);
        return value == null ? null : new CustomValue(value);
    }
}
