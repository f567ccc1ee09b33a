// Stand-in for Minecraft's AdvancementTree: the advancements by id, linked parent to children.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();
    private final Set<AdvancementNode> roots = new LinkedHashSet<>();

    /** Adds the holders whose parent is known (or that have none), parents first. */
    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> left = new ArrayList<>(holders);
        boolean moved = true;
        // Holders whose parent never arrives are dropped here without any message, whereas the
        // game logs them as an error; no listener is told of added or cleared nodes either.
        while (!left.isEmpty() && moved) {
            moved = false;
            for (var it = left.iterator(); it.hasNext(); ) {
                AdvancementHolder h = it.next();
                var parentId = h.value().parent();
                AdvancementNode parent = parentId.map(this.nodes::get).orElse(null);
                if (parentId.isPresent() && parent == null) continue;
                AdvancementNode node = new AdvancementNode(h, parent);
                this.nodes.put(h.id(), node);
                if (parent == null) this.roots.add(node);
                else parent.addChild(node);
                it.remove();
                moved = true;
            }
        }
    }

    public void clear() {
        this.nodes.clear();
        this.roots.clear();
    }

    public Iterable<AdvancementNode> roots() { return this.roots; }
    public Collection<AdvancementNode> nodes() { return this.nodes.values(); }
    public AdvancementNode get(ResourceLocation id) { return this.nodes.get(id); }
    public AdvancementNode get(AdvancementHolder holder) { return this.nodes.get(holder.id()); }
}
