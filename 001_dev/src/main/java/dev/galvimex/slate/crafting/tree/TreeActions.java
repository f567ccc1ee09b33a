package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.EmiRenderHelper;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.screen.BoMScreen;
import dev.emi.emi.screen.RecipeScreen;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateToasts;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Operations on a tree's nodes: crafting a step, choosing or showing its recipe, fetching instead
 * of crafting, and copying the list of missing materials.
 */
final class TreeActions {

    /**
     * Crafts this step in the open screen, once or as many times as the figures allow, when it is
     * ready and can be made here.
     */
    static boolean craft(TreeSession session, TreeNode node, boolean stack) {
        EmiRecipe recipe = node.recipe();
        // Only nodes that are steps and have a recipe can be crafted; anything else returns false
        // without touching the screen.
        if (recipe == null || !node.step()) return false;
        TreeFigures f = session.figures(node.path);
        // Both rules hold together: the figures must say READY and the open screen must be able to
        // make the recipe.
        if (f.state != TreeFigures.State.READY || !f.here) return false;
        boolean made = TreeCraft.make(recipe,
            stack ? Math.max(1L, f.crafts) : 1L, TreeConfig.get().craftIntoInventory);
        if (made) {
            SlateSounds.click();
            // Only a craft that went through plays the click and asks for a new look at the
            // inventory.
            Trees.lookSoon();
        }
        return made;
    }

    // ── Recipes ───────────────────────────────────────────────────────────────────────────

    /**
     * Opens EMI's recipe screen for what this node asks for, in resolve mode, with the node's
     * current recipe focused.
     */
    static void chooseRecipe(TreeNode node) {
        EmiIngredient asked = node.asked();
        if (asked == null) return;
        EmiApi.displayRecipes(asked);
        class_310 mc = class_310.method_1551();
        // displayRecipes may leave some other screen open; the resolve step only runs when it is a
        // RecipeScreen.
        if (!(mc.field_1755 instanceof RecipeScreen rs)) return;
        // Put the recipe screen into resolve mode and rebuild it.
        RecipeScreen.resolve = asked;
        rs.method_25423(mc, rs.field_22789, rs.field_22790);
        if (node.recipe() != null) EmiApi.focusRecipe(node.recipe());
    }

    /**
     * Whether there is anything to choose from: several stacks, or at least one recipe making the
     * single stack.
     */
    static boolean hasRecipes(TreeNode node) {
        EmiIngredient asked = node.asked();
        if (asked == null || asked.isEmpty()) return false;
        // Several stacks are already a choice, so the recipe manager is only asked about a single
        // stack.
        if (asked.getEmiStacks().size() > 1) return true;
        return !EmiApi.getRecipeManager().getRecipesByOutput(asked.getEmiStacks().get(0)).isEmpty();
    }

    /** Opens EMI's recipe screen on this node's ingredient, with the node's recipe focused. */
    static void showRecipe(TreeNode node) {
        EmiIngredient shown = node.ingredient();
        if (shown == null) return;
        EmiApi.displayRecipes(shown);
        if (node.recipe() != null) EmiApi.focusRecipe(node.recipe());
    }

    // ── Branch decisions ──────────────────────────────────────────────────────────────────

    /** Marks this node as fetched rather than crafted; undone by {@link #makeAgain}. */
    static void fetchEverywhere(TreeSession session, TreeNode node) {
        // A null recipe is the fetched mark: it is what fetched() later tests for.
        session.choose(node, null);
        Trees.synthetic();
    }

    /** Whether this node's ingredient is resolved to no recipe, i.e. fetched. */
    static boolean fetched(TreeSession session, TreeNode node) {
        EmiIngredient asked = node.asked();
        // containsKey is needed because get alone returns null both for a fetched node and for one
        // with no resolution at all.
        return asked != null && session.tree.resolutions.containsKey(asked) && session.tree.resolutions.get(asked) == null;
    }

    /** Drops this node's resolution so it is crafted again, and recalculates the tree. */
    static void makeAgain(TreeSession session, TreeNode node) {
        EmiIngredient asked = node.asked();
        if (asked == null) return;
        // Removing the entry, rather than storing null, is what undoes the fetched mark.
        session.tree.resolutions.remove(asked);
        session.tree.recalculate();
        Trees.synthetic();
    }

    /** How many nodes in the outline ask for the same ingredient as this one. */
    static int places(TreeSession session, TreeNode node) {
        EmiIngredient asked = node.asked();
        if (asked == null) return 0;
        int n = 0;
        for (TreeNode other : session.outline().all) {
            // Equality of the ingredient decides the match, so equal ingredients in separate
            // branches count as separate places.
            if (asked.equals(other.asked())) n++;
        }
        return n;
    }

    /**
     * Copies the missing raw materials to the clipboard as plain text — amounts and names, with
     * estimated amounts marked by {@code ~}.
     */
    static void copyShoppingList(TreeSession session) {
        StringBuilder text = new StringBuilder();
        text.append(class_2561.method_43469("slate_crafting.tree.list.title",
            session.displayName()).getString());
        for (TreeFigures.Raw raw : session.raws()) {
            // Materials already on hand, with a missing amount of zero or less, are left off the
            // list.
            if (raw.missing <= 0) continue;
            text.append('\n').append(raw.estimated ? "~" : "")
                .append(EmiRenderHelper.getAmountText(raw.ingredient, raw.missing).getString())
                .append("x ").append(name(raw.ingredient).getString());
        }
        // The text is set on the client's clipboard; a list with no missing materials still
        // carries the title line.
        class_310.method_1551().field_1774.method_1455(text.toString());
        SlateToasts.show(class_2561.method_43471("slate_crafting.tree.list.copied"),
            null, Icon.COPY);
    }

    static class_2561 name(EmiIngredient ingredient) {
        // Only the first stack's name is used, so an ingredient with several stacks is named by
        // its first one.
        return ingredient.getEmiStacks().get(0).getName();
    }

    /** Sets EMI's crafting mode flag, a static shared by every tree. */
    static void craftingMode(boolean on) {
        // The flag is global to EMI, so switching it for one tree switches it for all of them.
        BoM.craftingMode = on;
        Trees.synthetic();
    }

    // ── Reaching the window ───────────────────────────────────────────────────────────────

    static void openPlanner() {
        EmiApi.viewRecipeTree();
    }

    static boolean inPlanner() {
        return class_310.method_1551().field_1755 instanceof BoMScreen;
    }

    private TreeActions() {}
}
