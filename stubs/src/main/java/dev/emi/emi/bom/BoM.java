// Stand-in for EMI's BoM (bill of materials), with this project's generation counter: the tree
// being looked at, the crafting mode, and the recipes chosen by default per ingredient.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class BoM {
    public static @Nullable MaterialTree tree;
    public static boolean craftingMode;
    /** Bumped each time the viewer's recipes are reloaded. */
    public static int generation;
    public static final Map<EmiIngredient, EmiRecipe> defaultRecipes = new HashMap<>();
    public static final Set<EmiRecipe> disabledRecipes = new HashSet<>();

    public static void setGoal(EmiRecipe recipe) {
        tree = new MaterialTree(recipe);
        craftingMode = false;
    }

    public static @Nullable EmiRecipe getRecipe(EmiIngredient ingredient) {
        EmiRecipe recipe = defaultRecipes.get(ingredient);
        return recipe == null || disabledRecipes.contains(recipe) ? null : recipe;
    }
}
