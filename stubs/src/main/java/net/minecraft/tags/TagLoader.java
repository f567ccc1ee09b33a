// Stand-in for Minecraft's TagLoader: reads tag files (data/<namespace>/tags/<directory>/<path>.json,
// {"values": ["minecraft:stone", "#minecraft:other_tag", {"id": ..., "required": false}]}) from the
// classpath and binds them to a registry. Entries the registry lacks are left out.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private TagLoader() {
    }

    /** Loads each named tag of the registry from its file and binds them all. */
    public static <T> void loadAndBind(Registry<T> registry, String directory, Collection<TagKey<T>> tags) {
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (TagKey<T> tag : tags) {
            Set<Holder<T>> members = new LinkedHashSet<>();
            collect(registry, directory, tag.location(), members, new HashSet<>());
            bound.put(tag, new ArrayList<>(members));
        }
        registry.bindTags(bound);
    }

    /** The members of one tag of the registry, read from its file (as a recipe's tag ingredient is read out). */
    public static <T> List<T> members(Registry<T> registry, String directory, ResourceLocation tag) {
        Set<Holder<T>> members = new LinkedHashSet<>();
        collect(registry, directory, tag, members, new HashSet<>());
        List<T> out = new ArrayList<>();
        for (Holder<T> holder : members) out.add(holder.value());
        return out;
    }

    private static <T> void collect(Registry<T> registry, String directory, ResourceLocation tag,
                                    Set<Holder<T>> into, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) {
            return;
        }
        String file = "/data/" + tag.getNamespace() + "/tags/" + directory + "/" + tag.getPath() + ".json";
        try (InputStream in = TagLoader.class.getResourceAsStream(file)) {
            if (in == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement entry : root.getAsJsonArray("values")) {
                    String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                    if (id.startsWith("#")) {
                        collect(registry, directory, ResourceLocation.parse(id.substring(1)), into, seen);
                    } else {
                        // An id the registry lacks is dropped even when required; Minecraft
                        // rejects the tag then.
                        registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(id))).ifPresent(into::add);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read tag file " + file, e);
        }
    }
}
