package dev.galvimex.slate.crafting.tree;

import com.google.gson.JsonElement;

import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.serializer.EmiIngredientSerializer;
import dev.emi.emi.bom.MaterialNode;
import dev.emi.emi.bom.MaterialTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The shape of a tree: who sits where, and the path each position is known by.
 */
public final class TreeOutline {
    public final TreeNode goal;
    public final List<TreeNode> all = new ArrayList<>();

    private final Map<String, TreeNode> byPath = new HashMap<>();

    private TreeOutline(TreeNode goal) {
        this.goal = goal;
    }

    public static TreeOutline of(MaterialTree tree) {
        // The goal has the empty path and is always first in all, with order 0.
        var out = new TreeOutline(node(tree.goal, "", 0, null));
        out.add(out.goal);
        out.grow(out.goal);
        return out;
    }

    /** What the engine answered for one position. A resolution node is read through its first child. */
    private static TreeNode node(MaterialNode m, String path, int depth, @Nullable TreeNode parent) {
        // A resolution with children is shown as its first child, keeping the resolution as the
        // tag.
        if (m.recipe instanceof EmiResolutionRecipe && m.children != null && !m.children.isEmpty()) {
            return new TreeNode(path, depth, parent, m.children.get(0), m, false);
        }
        return new TreeNode(path, depth, parent, m, null, false);
    }

    /** Builds the children of a recipe step, recursively. */
    private void grow(TreeNode at) {
        var m = at.node;
        // Only recipe steps are grown; raw materials and resolutions stay leaves.
        if (m == null || at.recipe() == null || m.children == null) return;
        // The same ingredient can be asked for twice; keep the paths apart.
        var taken = new HashSet<String>();
        for (var child : m.children) {
            var key = key(child.ingredient);
            // Repeats get "~2", "~3" and so on, so two iron entries become iron and iron~2.
            for (int n = 2; !taken.add(key); n++) key = key(child.ingredient) + "~" + n;

            var node = node(child, TreePaths.child(at.path, key), at.depth + 1, at);
            at.children.add(node);
            // Nodes are added before their children, so all is in depth-first pre-order and order
            // follows it.
            add(node);
            grow(node);
        }
    }

    private void add(TreeNode node) {
        node.order = all.size();
        all.add(node);
        byPath.put(node.path, node);
    }

    @Nullable
    public TreeNode at(@Nullable String path) {
        return path == null ? null : byPath.get(path);
    }

    public boolean has(@Nullable String path) {
        return path != null && byPath.containsKey(path);
    }

    /**
     * How a position is spoken of: its serialized form first, else its stack ids joined by `|`. A
     * serializer that throws is treated like an empty serialization.
     */
    public static String key(EmiIngredient ingredient) {
        JsonElement written = null;
        try {
            written = EmiIngredientSerializer.getSerialized(ingredient);
        } catch (RuntimeException ignored) {
        }
        if (written != null && !written.isJsonNull()) {
            return written.isJsonPrimitive() ? written.getAsString() : written.toString();
        }
        // The "?" prefix keeps stack-id keys apart from serialized ones; for stacks a and b the
        // key is "?a|b".
        var b = new StringBuilder("?");
        for (var stack : ingredient.getEmiStacks()) {
            if (b.length() > 1) b.append('|');
            b.append(stack.getId());
        }
        return b.toString();
    }

    /**
     * Builds an outline out of text such as `goal(a b(c))`, with no engine nodes behind it. Names are
     * separated by spaces; a name followed by `(` is a step whose children follow until `)`.
     */
    public static TreeOutline parse(String text) {
        int[] at = {0};
        // Arrays let the recursive reader share the cursor and the outline it creates.
        TreeOutline[] out = new TreeOutline[1];
        read(text, at, null, out);
        return out[0];
    }

    /** Reads items until a `)` or the end of the text; a step's children are read recursively. */
    private static void read(String text, int[] at, @Nullable TreeNode parent, TreeOutline[] out) {
        while (at[0] < text.length()) {
            while (at[0] < text.length() && text.charAt(at[0]) == ' ') at[0]++;
            // A closing parenthesis is left for the caller to consume.
            if (at[0] >= text.length() || text.charAt(at[0]) == ')') return;

            int from = at[0];
            while (at[0] < text.length() && " ()".indexOf(text.charAt(at[0])) < 0) at[0]++;
            var name = text.substring(from, at[0]);
            boolean step = at[0] < text.length() && text.charAt(at[0]) == '(';

            var node = parent == null
                    ? new TreeNode("", 0, null, null, null, step)
                    : new TreeNode(TreePaths.child(parent.path, name), parent.depth + 1, parent, null, null, step);
            // The first item read becomes the goal and creates the outline.
            if (parent == null) out[0] = new TreeOutline(node);
            else parent.children.add(node);
            out[0].add(node);

            if (step) {
                at[0]++;
                read(text, at, node, out);
                // A missing closing parenthesis at the end of the text is tolerated.
                if (at[0] < text.length() && text.charAt(at[0]) == ')') at[0]++;
            }
            // Only one top-level item is read; any text after the goal is ignored.
            if (parent == null) return;
        }
    }
}
