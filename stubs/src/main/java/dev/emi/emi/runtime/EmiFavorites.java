// Stand-in for EMI's EmiFavorites: the favourites sidebar's list.
package dev.emi.emi.runtime;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EmiFavorites {
    public static final List<EmiFavorite> favorites = new ArrayList<>();

    public static boolean canFavorite(EmiIngredient stack, @Nullable EmiRecipe recipe) {
        return stack != null && !stack.isEmpty();
    }

    public static void addFavorite(EmiIngredient stack) {
        addFavorite(stack, null);
    }

    /** Adds the favourite at the end, unless the same stack and recipe are there already. */
    public static void addFavorite(EmiIngredient stack, @Nullable EmiRecipe recipe) {
        if (!canFavorite(stack, recipe)) return;
        for (EmiFavorite f : favorites) {
            if (f.getRecipe() == recipe && f.getStack().equals(stack)) return;
        }
        favorites.add(stack instanceof EmiFavorite f ? f : new EmiFavorite(stack, recipe));
        EmiPersistentData.save();
    }

    /** Rebuilds the synthetic favourites; the stand-in keeps none of its own. */
    public static void updateSynthetic(Object inventory) {
        favorites.removeIf(f -> f instanceof EmiFavorite.Synthetic);
    }
}
