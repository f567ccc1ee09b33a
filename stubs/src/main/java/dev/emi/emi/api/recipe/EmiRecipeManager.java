// Stand-in for EMI's EmiRecipeManager: the recipes the viewer knows and its indexes over them.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface EmiRecipeManager {
    List<EmiRecipeCategory> getCategories();

    List<EmiIngredient> getWorkstations(EmiRecipeCategory category);

    List<EmiRecipe> getRecipes();

    List<EmiRecipe> getRecipes(EmiRecipeCategory category);

    @Nullable EmiRecipe getRecipe(ResourceLocation id);

    List<EmiRecipe> getRecipesByInput(EmiStack stack);

    List<EmiRecipe> getRecipesByOutput(EmiStack stack);
}
