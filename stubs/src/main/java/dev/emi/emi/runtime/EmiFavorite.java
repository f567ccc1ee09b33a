// Stand-in for EMI's EmiFavorite: a favourited stack, with the recipe it was favourited from.
package dev.emi.emi.runtime;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EmiFavorite implements EmiIngredient {
    protected final EmiIngredient stack;
    protected final @Nullable EmiRecipe recipe;

    public EmiFavorite(EmiIngredient stack, @Nullable EmiRecipe recipe) {
        this.stack = stack;
        this.recipe = recipe;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    public @Nullable EmiRecipe getRecipe() {
        return recipe;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return stack.getEmiStacks();
    }

    @Override
    public EmiIngredient copy() {
        return new EmiFavorite(stack.copy(), recipe);
    }

    @Override
    public long getAmount() {
        return stack.getAmount();
    }

    @Override
    public EmiIngredient setAmount(long amount) {
        return this;
    }

    @Override
    public float getChance() {
        return stack.getChance();
    }

    @Override
    public EmiIngredient setChance(float chance) {
        return this;
    }

    /**
     * Whether the favourite must be drawn on its own rather than in a batch with the others; a
     * favourite of a favourite answers as the inner one does.
     */
    public boolean isUnbatchable() {
        return stack instanceof EmiFavorite inner && inner.isUnbatchable();
    }

    /** A favourite the viewer adds of itself (e.g. from a crafting tree), never saved. */
    public static class Synthetic extends EmiFavorite {
        public Synthetic(EmiIngredient stack, @Nullable EmiRecipe recipe) {
            super(stack, recipe);
        }
    }
}
