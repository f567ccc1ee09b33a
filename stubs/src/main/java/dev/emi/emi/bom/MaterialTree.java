// Stand-in for EMI's MaterialTree, with the members this project's EMI adds (fallback,
// recalculated, revision): a goal recipe grown into a tree of the recipes that make its inputs,
// chosen by the tree's own resolutions, then the viewer's defaults, then the fallback.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class MaterialTree {
    public MaterialNode goal;
    public long batches = 1;
    /** Chosen recipes per ingredient; a null value makes the ingredient raw. */
    public Map<EmiIngredient, EmiRecipe> resolutions = new HashMap<>();
    public TreeCost cost = new TreeCost(this);
    /** Asked for a recipe when neither the resolutions nor the viewer's defaults name one. */
    public @Nullable Function<EmiIngredient, EmiRecipe> fallback;
    /** Run after every recalculation. */
    public @Nullable Runnable recalculated;
    /** Counts the recalculations. */
    public int revision;

    public MaterialTree(EmiRecipe recipe) {
        EmiStack out = recipe.getOutputs().isEmpty() ? EmiStack.EMPTY : recipe.getOutputs().get(0);
        this.goal = new MaterialNode(out);
        this.goal.recipe = recipe;
        recalculate();
    }

    public void addResolution(EmiIngredient ingredient, @Nullable EmiRecipe recipe) {
        resolutions.put(ingredient, recipe);
        recalculate();
    }

    /** Grows the tree again from its goal's recipe. */
    public void recalculate() {
        EmiRecipe recipe = goal.recipe;
        MaterialNode fresh = new MaterialNode(goal.ingredient);
        fresh.amount = goal.amount;
        fresh.state = goal.state;
        Set<Object> path = new HashSet<>();
        if (recipe != null) define(fresh, recipe, path);
        goal = fresh;
        revision++;
        calculateCost();
        if (recalculated != null) recalculated.run();
    }

    private void define(MaterialNode node, EmiRecipe recipe, Set<Object> path) {
        node.recipe = recipe;
        node.divisor = 1;
        for (EmiStack out : recipe.getOutputs()) {
            if (node.ingredient.getEmiStacks().contains(out)) {
                node.divisor = Math.max(1, out.getAmount());
                break;
            }
        }
        Object key = keyOf(node.ingredient);
        path.add(key);
        List<MaterialNode> children = new ArrayList<>();
        inputs:
        for (EmiIngredient input : recipe.getInputs()) {
            if (input.isEmpty()) continue;
            // The same ingredient in several slots is one place, wanting the sum of them.
            for (MaterialNode had : children) {
                if (keyOf(had.ingredient).equals(keyOf(input))) {
                    had.amount += input.getAmount();
                    continue inputs;
                }
            }
            MaterialNode child = new MaterialNode(input);
            EmiRecipe chosen = recipeFor(input);
            if (chosen != null && !path.contains(keyOf(input))) define(child, chosen, path);
            children.add(child);
        }
        node.children = children;
        path.remove(key);
    }

    private static Object keyOf(EmiIngredient ingredient) {
        List<EmiStack> stacks = ingredient.getEmiStacks();
        return stacks.size() == 1 ? stacks.get(0) : stacks;
    }

    private @Nullable EmiRecipe recipeFor(EmiIngredient ingredient) {
        if (resolutions.containsKey(ingredient)) return resolutions.get(ingredient);
        EmiRecipe known = BoM.getRecipe(ingredient);
        if (known != null) return known;
        return fallback == null ? null : fallback.apply(ingredient);
    }

    /** The raw materials and leftovers of the whole tree at its batches. */
    public void calculateCost() {
        cost.clear();
        walkCost(cost, goal, goal.amount * batches);
    }

    void walkCost(TreeCost into, MaterialNode node, long need) {
        if (need <= 0) return;
        float chance = node.ingredient.getChance();
        if (!crafted(node)) {
            into.addCost(node.ingredient, need, chance);
            return;
        }
        if (node.recipe instanceof EmiResolutionRecipe) {
            for (MaterialNode child : node.children) walkCost(into, child, need);
            return;
        }
        long rest = need - into.takeRemainder(node.ingredient, need);
        if (rest <= 0) return;
        long crafts = (rest + node.divisor - 1) / node.divisor;
        into.addRemainder(node.ingredient, crafts * node.divisor - rest, 1);
        for (EmiStack out : node.recipe.getOutputs()) {
            if (!node.ingredient.getEmiStacks().contains(out)) into.addRemainder(out, crafts * out.getAmount(), out.getChance());
        }
        for (MaterialNode child : node.children) walkCost(into, child, child.amount * crafts);
    }

    private static boolean crafted(MaterialNode node) {
        return node.recipe != null && node.children != null && node.state != FoldState.COLLAPSED;
    }

    /**
     * Reads the tree against what the inventory holds: each place takes what it can from the
     * inventory first, and what it still lacks is crafted from its children. Leaves the raw
     * materials still missing in {@link #cost}.
     */
    public void calculateProgress(EmiPlayerInventory inventory) {
        Map<EmiStack, Long> left = new HashMap<>();
        inventory.inventory.forEach((k, v) -> left.put(k, v.getAmount()));
        cost.clear();
        progress(goal, goal.amount * batches, left);
    }

    private void progress(MaterialNode node, long need, Map<EmiStack, Long> left) {
        node.wanted = need;
        node.wantedChance = node.ingredient.getChance();
        node.neededBatches = 0;
        long held = 0;
        for (EmiStack option : node.ingredient.getEmiStacks()) {
            long have = left.getOrDefault(option, 0L);
            long take = Math.min(have, need - held);
            left.put(option, have - take);
            held += take;
            if (held == need) break;
        }
        node.held = held;
        long rest = need - held;
        if (!crafted(node)) {
            node.missing = rest;
            if (node.children != null) {
                for (MaterialNode child : node.children) progress(child, 0, left);
            }
            cost.addCost(node.ingredient, rest, node.wantedChance);
            return;
        }
        boolean resolution = node.recipe instanceof EmiResolutionRecipe;
        // What another step's crafts leave over covers part of what is not held; the rest is missing
        // here and is made.
        long make = resolution ? rest : rest - cost.takeRemainder(node.ingredient, rest);
        long crafts = resolution ? make : (make + node.divisor - 1) / node.divisor;
        if (!resolution) {
            cost.addRemainder(node.ingredient, crafts * node.divisor - make, 1);
            for (EmiStack out : node.recipe.getOutputs()) {
                if (!node.ingredient.getEmiStacks().contains(out)) cost.addRemainder(out, crafts * out.getAmount(), out.getChance());
            }
        }
        node.neededBatches = crafts;
        for (MaterialNode child : node.children) {
            progress(child, resolution ? make : child.amount * crafts, left);
        }
        node.missing = make;
    }
}
