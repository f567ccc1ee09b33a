package dev.galvimex.slate.crafting.tree;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** One visible row: either a node or the summary of an island that stands in its place. */
public final class TreeRow {
    /** The node's path, or the island's id. */
    public final String id;
    /**
     * Visual depth: rows under an island sit two levels deeper than the island's top node.
     */
    public final int depth;

    /** Exactly one of these is set. */
    @Nullable
    public final TreeNode node;
    @Nullable
    public final Island island;

    /** What an island is covering (empty for a node). */
    public final List<TreeNode> hidden;

    /**
     * Position in the flattened list; parent and sibling fields hold such indices, -1 for none.
     */
    public int index;
    public int parent = -1;
    public int prevSibling = -1;
    public int nextSibling = -1;

    /** Folded away: its children are not listed. */
    public boolean folded;

    /** Any children at all, folded or not. */
    public boolean hasChildren;

    /** Open islands covering this row, for drawing the bracket. */
    public List<Island> within = List.of();

    TreeRow(TreeNode node, int depth) {
        this.id = node.path;
        this.depth = depth;
        this.node = node;
        this.island = null;
        this.hidden = List.of();
    }

    TreeRow(Island island, List<TreeNode> hidden, int depth) {
        this.id = island.id();
        this.depth = depth;
        this.node = null;
        this.island = island;
        this.hidden = hidden;
    }

    public boolean isIsland() {
        return island != null;
    }

    public String path() {
        // An island row reports the path of the node it hangs off.
        return node != null ? node.path : island.top();
    }
}
