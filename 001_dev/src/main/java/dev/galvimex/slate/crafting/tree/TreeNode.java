package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.bom.MaterialNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One position in the tree, identified by its path. Created and grown by the [TreeOutline].
 */
public final class TreeNode {
    public final String path;
    /** How many recipe steps sit above this position, the goal being depth 0. */
    public final int depth;
    @Nullable
    public final TreeNode parent;
    public final List<TreeNode> children = new ArrayList<>();

    /** The engine node to follow; for a tag, the first child of the tag's node. */
    @Nullable
    public final MaterialNode node;
    /** The node that was asked for, when this position models a tag. */
    @Nullable
    public final MaterialNode tag;

    /** Index of this position in [TreeOutline#all]. */
    public int order;

    /** Told it is already there, so it is not walked into. */
    public boolean given;

    /** Whether a position with no engine node behind it counts as a step; used by parsed outlines. */
    private final boolean madeUpStep;

    TreeNode(String path, int depth, @Nullable TreeNode parent, @Nullable MaterialNode node,
             @Nullable MaterialNode tag, boolean madeUpStep) {
        this.path = path;
        this.depth = depth;
        this.parent = parent;
        this.node = node;
        this.tag = tag;
        this.madeUpStep = madeUpStep;
    }

    /** The recipe made here, or null for a raw material or a resolution. */
    @Nullable
    public EmiRecipe recipe() {
        // A resolution counts as no recipe, so such a position is neither a step nor expands.
        return node == null || node.recipe instanceof EmiResolutionRecipe ? null : node.recipe;
    }

    /** True if this position is made here out of other things. */
    public boolean step() {
        // Told given, it is no longer its own step.
        return !given && (node == null ? madeUpStep : recipe() != null);
    }

    /** True for any recipe step, told given or not. */
    public boolean hasRecipe() {
        // Same as step but ignoring given, so a given step still offers "make".
        return node == null ? madeUpStep : recipe() != null;
    }

    @Nullable
    public EmiIngredient ingredient() {
        return node == null ? null : node.ingredient;
    }

    /** The ingredient that was asked for. */
    @Nullable
    public EmiIngredient asked() {
        return tag != null ? tag.ingredient : ingredient();
    }

    public boolean hasChildren() {
        // A given or raw position never shows children, even if it has some.
        return step() && !children.isEmpty();
    }
}
