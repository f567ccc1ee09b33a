// Stand-in for EMI's EmiStackInteraction: what the mouse is over, a stack and the recipe it was
// shown for.
package dev.emi.emi.api.stack;

import dev.emi.emi.api.recipe.EmiRecipe;

import org.jetbrains.annotations.Nullable;

public class EmiStackInteraction {
    public static final EmiStackInteraction EMPTY = new EmiStackInteraction(EmiStack.EMPTY);

    private final EmiIngredient stack;
    private final @Nullable EmiRecipe recipe;
    private final boolean clickable;

    public EmiStackInteraction(EmiIngredient stack) {
        this(stack, null, true);
    }

    public EmiStackInteraction(EmiIngredient stack, @Nullable EmiRecipe recipe, boolean clickable) {
        this.stack = stack;
        this.recipe = recipe;
        this.clickable = clickable;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    public @Nullable EmiRecipe getRecipeContext() {
        return recipe;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }
}
