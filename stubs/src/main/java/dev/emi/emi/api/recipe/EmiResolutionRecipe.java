// Stand-in for EMI's EmiResolutionRecipe: the choice of one stack out of a many-stack
// ingredient, shown as a recipe from that ingredient to the stack.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EmiResolutionRecipe implements EmiRecipe {
    public static final EmiRecipeCategory CATEGORY = new EmiRecipeCategory(
            ResourceLocation.fromNamespaceAndPath("emi", "ingredient_resolution"), EmiStack.EMPTY);

    public final EmiIngredient ingredient;
    public final EmiStack stack;

    public EmiResolutionRecipe(EmiIngredient ingredient, EmiStack stack) {
        this.ingredient = ingredient;
        this.stack = stack;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return CATEGORY;
    }

    @Override
    public @Nullable ResourceLocation getId() {
        return null;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        // Gives the chosen stack as the input, where EMI gives the ingredient being resolved.
        return List.of(stack);
    }

    @Override
    public List<EmiStack> getOutputs() {
        return List.of(stack);
    }

    @Override
    public int getDisplayWidth() {
        return 118;
    }

    @Override
    public int getDisplayHeight() {
        return 18;
    }
}
