// Stand-in for EMI's EmiRecipe: a recipe as the viewer shows it, its inputs, outputs and
// catalysts.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    @Nullable ResourceLocation getId();

    List<EmiIngredient> getInputs();

    List<EmiStack> getOutputs();

    default List<EmiIngredient> getCatalysts() {
        return List.of();
    }

    default boolean supportsRecipeTree() {
        return !getInputs().isEmpty() && !getOutputs().isEmpty();
    }

    int getDisplayWidth();

    int getDisplayHeight();
}
