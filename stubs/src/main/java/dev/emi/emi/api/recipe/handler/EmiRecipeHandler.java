// Stand-in for EMI's EmiRecipeHandler: what moves a recipe's ingredients into one kind of screen.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface EmiRecipeHandler<T extends AbstractContainerScreen<?>> {
    // Takes any container screen: callers ask it through an EmiRecipeHandler<?>.
    EmiPlayerInventory getInventory(AbstractContainerScreen<?> screen);

    boolean supportsRecipe(EmiRecipe recipe);

    default boolean canCraft(EmiRecipe recipe, EmiCraftContext<T> context) {
        return context.getInventory().canCraft(recipe, context.getAmount());
    }

    boolean craft(EmiRecipe recipe, EmiCraftContext<T> context);

    default void render(EmiRecipe recipe, EmiCraftContext<T> context, List<Widget> widgets, GuiGraphics draw) {
        StandardRecipeHandler.renderMissing(recipe, context.getInventory(), widgets, draw);
    }
}
