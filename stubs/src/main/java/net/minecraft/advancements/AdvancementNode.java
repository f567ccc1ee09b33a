// Stand-in for Minecraft's AdvancementNode: an advancement in its tree, with parent and children.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final Set<AdvancementNode> children = new LinkedHashSet<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public Advancement advancement() { return this.holder.value(); }
    public AdvancementHolder holder() { return this.holder; }
    public AdvancementNode parent() { return this.parent; }

    public AdvancementNode root() {
        AdvancementNode n = this;
        while (n.parent != null) n = n.parent;
        return n;
    }

    public Iterable<AdvancementNode> children() { return this.children; }

    public void addChild(AdvancementNode child) {
        this.children.add(child);
    }
}
