// Stand-in for EMI's EmiCraftingRecipe: a crafting-table recipe of up to nine inputs and one
// output.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EmiCraftingRecipe implements EmiRecipe {
    protected final @Nullable ResourceLocation id;
    protected final List<EmiIngredient> input;
    protected final EmiStack output;
    /**
     * Only stored; nothing here reads it, whereas EMI marks shapeless recipes with an icon when it
     * lays out the recipe's widgets.
     */
    protected final boolean shapeless;

    public EmiCraftingRecipe(List<EmiIngredient> input, EmiStack output, @Nullable ResourceLocation id) {
        this(input, output, id, true);
    }

    public EmiCraftingRecipe(List<EmiIngredient> input, EmiStack output, @Nullable ResourceLocation id, boolean shapeless) {
        this.input = input;
        this.output = output;
        this.id = id;
        this.shapeless = shapeless;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return VanillaEmiRecipeCategories.CRAFTING;
    }

    @Override
    public @Nullable ResourceLocation getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return input;
    }

    @Override
    public List<EmiStack> getOutputs() {
        return List.of(output);
    }

    @Override
    public int getDisplayWidth() {
        return 118;
    }

    @Override
    public int getDisplayHeight() {
        return 54;
    }
}
