package dev.galvimex.slate.crafting.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Pure rules and row flattening behind the tree browser. */
public final class TreeRows {
    /** Why {@link #refusal} refused. The caller turns this into words. */
    public enum Refusal {
        /** Dropped on itself. */
        SAME_POINT,
        /** One end is not in this tree. */
        NOT_IN_TREE,
        /** Nothing would be hidden, so there is nothing to bracket. */
        NOTHING_BETWEEN,
        /** These two already declare this island. */
        ALREADY_THERE,
        /** They would cross an existing island. */
        CROSSES
    }

    /** Why the pair was refused, or null when it is allowed. */
    @Nullable
    public static Refusal refusal(TreeOutline outline, List<Island> islands, String first, String second) {
        if (first.equals(second)) return Refusal.SAME_POINT;
        if (!outline.has(first) || !outline.has(second)) return Refusal.NOT_IN_TREE;
        Island island = new Island(first, second);
        // A pair that would hide no node is refused before comparing it with the other islands.
        if (hidden(outline, island).isEmpty()) return Refusal.NOTHING_BETWEEN;
        for (Island other : islands) {
            Island.Relation relation = island.to(other);
            if (relation == Island.Relation.SAME) return Refusal.ALREADY_THERE;
            if (relation == Island.Relation.CROSSING) return Refusal.CROSSES;
        }
        return null;
    }

    /** An island only means something while both ends are shown. */
    public static boolean live(TreeOutline outline, Island island) {
        return shown(outline.at(island.a)) && shown(outline.at(island.b));
    }

    /** Shown: the node exists and none of its ancestors is given. */
    private static boolean shown(@Nullable TreeNode node) {
        if (node == null) return false;
        // A given ancestor hides everything beneath it, so islands with an end below one stop
        // applying.
        for (TreeNode up = node.parent; up != null; up = up.parent) if (up.given) return false;
        return true;
    }

    /** Every node below the island's top down to, but not including, its bottoms. */
    public static List<TreeNode> hidden(TreeOutline outline, Island island) {
        List<TreeNode> out = new ArrayList<>();
        TreeNode top = outline.at(island.top());
        if (top != null) collect(top, island.bottoms(), out);
        return out;
    }

    /** Walks the subtree but not past a bottom. The bottoms themselves stay visible. */
    private static void collect(TreeNode at, List<String> bottoms, List<TreeNode> out) {
        if (!at.hasChildren()) return;
        for (TreeNode child : at.children) {
            // A bottom is skipped together with its whole subtree; those nodes stay visible under
            // the island's row.
            if (bottoms.contains(child.path)) continue;
            out.add(child);
            collect(child, bottoms, out);
        }
    }

    /** The visible rows in order, using only the islands that are {@link #live}. */
    public static List<TreeRow> flatten(TreeOutline outline, Set<String> folded, List<Island> islands) {
        List<Island> live = new ArrayList<>();
        for (Island island : islands) if (live(outline, island)) live.add(island);

        List<TreeRow> rows = new ArrayList<>();
        visit(outline, outline.goal, 0, -1, folded, live, rows);
        return rows;
    }

    private static void visit(TreeOutline outline, TreeNode node, int depth, int parent, Set<String> folded, List<Island> islands, List<TreeRow> rows) {
        TreeRow row = add(rows, new TreeRow(node, depth), parent);
        row.within = within(islands, node.path, null);
        row.hasChildren = node.hasChildren();
        if (!row.hasChildren) return;

        // A folded node still gets its row and hasChildren, but its children are not listed.
        if (folded.contains(node.path)) {
            row.folded = true;
            return;
        }

        // Find a closed island hanging off this node. If several start at the same node the outer
        // one wins.
        Island island = null;
        for (Island candidate : islands) {
            if (!candidate.open && candidate.top().equals(node.path)
                    && (island == null || candidate.to(island) == Island.Relation.AROUND)) {
                island = candidate;
            }
        }

        if (island == null) {
            for (TreeNode child : node.children) {
                visit(outline, child, depth + 1, row.index, folded, islands, rows);
            }
            return;
        }

        // The island's summary row stands in for the hidden nodes; its bottoms hang beneath it.
        TreeRow fold = add(rows, new TreeRow(island, hidden(outline, island), depth + 1), row.index);
        fold.within = within(islands, null, island);

        // The bottoms that exist, in tree order.
        List<TreeNode> ends = new ArrayList<>();
        for (String path : island.bottoms()) {
            TreeNode bottom = outline.at(path);
            // Bottoms whose paths are no longer in the outline are dropped.
            if (bottom != null) ends.add(bottom);
        }
        // Bottoms are sorted by tree order, so the rows do not follow the order the island lists
        // them in.
        ends.sort(Comparator.comparingInt(e -> e.order));
        for (TreeNode hanging : ends) {
            visit(outline, hanging, depth + 2, fold.index, folded, islands, rows);
        }
    }

    private static TreeRow add(List<TreeRow> rows, TreeRow row, int parent) {
        row.index = rows.size();
        row.parent = parent;
        // Searching backwards finds the nearest earlier row with the same parent, so sibling links
        // are set as rows are added.
        for (int i = rows.size() - 1; i > parent; i--) {
            TreeRow before = rows.get(i);
            if (before.parent == parent) {
                row.prevSibling = i;
                before.nextSibling = row.index;
                break;
            }
        }
        rows.add(row);
        return row;
    }

    /**
     * The open islands covering a row: those hiding {@code path}, or, for a folded island's row, the open islands
     * inside it. Outer islands come first.
     */
    private static List<Island> within(List<Island> islands, @Nullable String path, @Nullable Island folded) {
        List<Island> out = null;
        for (Island island : islands) {
            if (!island.open) continue;
            boolean in = folded != null
                ? folded != island && folded.to(island) == Island.Relation.INSIDE
                : island.hides(path);
            if (!in) continue;
            if (out == null) out = new ArrayList<>(2);
            out.add(island);
        }

        if (out == null) return List.of();
        // The outer island sorts first; this assumes every pair in the list nests.
        out.sort((left, right) -> left == right ? 0 : left.to(right) == Island.Relation.AROUND ? -1 : 1);
        return out;
    }

    private TreeRows() {
    }
}
