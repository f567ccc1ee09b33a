// Stand-in for EMI's RecipeTab: one category's recipes on the recipe screen, cut into pages.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;

import java.util.List;

public class RecipeTab {
    public final EmiRecipeCategory category;
    public final List<EmiRecipe> recipes;
    private final int perPage;

    public RecipeTab(EmiRecipeCategory category, List<EmiRecipe> recipes, int perPage) {
        this.category = category;
        this.recipes = List.copyOf(recipes);
        this.perPage = Math.max(1, perPage);
    }

    public int getPageCount() {
        return Math.max(1, (recipes.size() + perPage - 1) / perPage);
    }

    public List<EmiRecipe> getPage(int page) {
        int from = Math.min(recipes.size(), page * perPage);
        return recipes.subList(from, Math.min(recipes.size(), from + perPage));
    }
}
