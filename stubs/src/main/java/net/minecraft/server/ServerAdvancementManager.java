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
