// Stand-in for Minecraft's ServerAdvancementManager: the advancements the server's data packs hold, by id and as a tree.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final AdvancementTree tree = new AdvancementTree();

    /** Takes up a new set of advancements (a data pack load). */
    public void load(Collection<AdvancementHolder> holders) {
        this.advancements.clear();
        for (AdvancementHolder h : holders) this.advancements.put(h.id(), h);
        this.tree.clear();
        this.tree.addAll(this.advancements.values());
    }

    /**
     * Reads every data/<namespace>/advancement/<path>.json of the packs, as the game does on a data pack load:
     * parent, display (its place in the tab worked out from the tree, each level one column right, each leaf one
     * row down), criteria, requirements (all criteria when none are given) and rewards. A file that does not
     * read is left out.
     */
    public void reload(net.minecraft.server.packs.resources.ResourceManager packs) {
        java.util.List<AdvancementHolder> read = new java.util.ArrayList<>();
        packs.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length());
            try (java.io.Reader in = new java.io.InputStreamReader(resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                read.add(new AdvancementHolder(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path),
                        parse(com.google.gson.JsonParser.parseReader(in).getAsJsonObject())));
            } catch (java.io.IOException | RuntimeException unreadable) {
                // The game logs and skips an advancement it cannot read.
            }
        });
        this.load(read);
        // Lays out each tab in a simpler way than the game, which uses its own tree layout, so
        // rows may differ. Here depth gives the column, and every child after a node's first moves
        // the shared row down one. For example, a root with children a (which has a1 and a2) and b
        // gives root (0,0), a (1,0), a1 (2,0), a2 (2,1) and b (1,2).
        for (net.minecraft.advancements.AdvancementNode root : this.tree.roots()) place(root, 0, new int[] {0});
    }

    private static void place(net.minecraft.advancements.AdvancementNode node, int column, int[] row) {
        node.advancement().display().ifPresent(d -> d.setLocation(column, row[0]));
        boolean first = true;
        for (net.minecraft.advancements.AdvancementNode child : node.children()) {
            if (!first) row[0]++;
            first = false;
            place(child, column + 1, row);
        }
    }

    private static net.minecraft.advancements.Advancement parse(com.google.gson.JsonObject o) {
        java.util.Optional<ResourceLocation> parent = o.has("parent")
                ? java.util.Optional.of(ResourceLocation.parse(o.get("parent").getAsString())) : java.util.Optional.empty();
        java.util.Optional<net.minecraft.advancements.DisplayInfo> display = java.util.Optional.empty();
        if (o.has("display")) {
            com.google.gson.JsonObject d = o.getAsJsonObject("display");
            com.google.gson.JsonObject icon = d.getAsJsonObject("icon");
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(ResourceLocation.parse(icon.get("id").getAsString())),
                    icon.has("count") ? icon.get("count").getAsInt() : 1);
            var registries = net.minecraft.core.RegistryAccess.EMPTY;
            display = java.util.Optional.of(new net.minecraft.advancements.DisplayInfo(stack,
                    net.minecraft.network.chat.Component.Serializer.fromJson(d.get("title").toString(), registries),
                    net.minecraft.network.chat.Component.Serializer.fromJson(d.get("description").toString(), registries),
                    d.has("background") ? java.util.Optional.of(ResourceLocation.parse(d.get("background").getAsString())) : java.util.Optional.empty(),
                    d.has("frame") ? net.minecraft.advancements.AdvancementType.valueOf(d.get("frame").getAsString().toUpperCase(java.util.Locale.ROOT))
                            : net.minecraft.advancements.AdvancementType.TASK,
                    !d.has("show_toast") || d.get("show_toast").getAsBoolean(),
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean(),
                    d.has("hidden") && d.get("hidden").getAsBoolean()));
        }
        java.util.Map<String, net.minecraft.advancements.Criterion<?>> criteria = new java.util.LinkedHashMap<>();
        for (var c : o.getAsJsonObject("criteria").entrySet()) {
            criteria.put(c.getKey(), net.minecraft.advancements.Criterion.CODEC
                    .parse(com.mojang.serialization.JsonOps.INSTANCE, c.getValue()).getOrThrow(IllegalArgumentException::new));
        }
        net.minecraft.advancements.AdvancementRequirements requirements;
        if (o.has("requirements")) {
            java.util.List<java.util.List<String>> groups = new java.util.ArrayList<>();
            for (var group : o.getAsJsonArray("requirements")) {
                java.util.List<String> names = new java.util.ArrayList<>();
                for (var name : group.getAsJsonArray()) names.add(name.getAsString());
                groups.add(names);
            }
            // Groups naming criteria the file lacks are taken as given here, while the game
            // rejects an advancement whose requirements and criteria do not match.
            requirements = new net.minecraft.advancements.AdvancementRequirements(groups);
        } else {
            requirements = net.minecraft.advancements.AdvancementRequirements.allOf(criteria.keySet());
        }
        net.minecraft.advancements.AdvancementRewards rewards = net.minecraft.advancements.AdvancementRewards.EMPTY;
        if (o.has("rewards")) {
            com.google.gson.JsonObject r = o.getAsJsonObject("rewards");
            java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> loot = new java.util.ArrayList<>();
            if (r.has("loot")) for (var t : r.getAsJsonArray("loot")) loot.add(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.LOOT_TABLE, ResourceLocation.parse(t.getAsString())));
            java.util.List<ResourceLocation> recipes = new java.util.ArrayList<>();
            if (r.has("recipes")) for (var t : r.getAsJsonArray("recipes")) recipes.add(ResourceLocation.parse(t.getAsString()));
            rewards = new net.minecraft.advancements.AdvancementRewards(r.has("experience") ? r.get("experience").getAsInt() : 0,
                    loot, recipes, r.has("function")
                            ? java.util.Optional.of(new net.minecraft.commands.CacheableFunction(ResourceLocation.parse(r.get("function").getAsString())))
                            : java.util.Optional.empty());
        }
        // The last argument is fixed to false here, where the game reads sends_telemetry_event
        // from the file.
        return new net.minecraft.advancements.Advancement(parent, display, rewards, criteria, requirements, false);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return this.advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return this.advancements.values();
    }

    public AdvancementTree tree() {
        return this.tree;
    }
}
