// Stand-in for EMI's RecipeTooltipComponent: a tooltip part showing a recipe.
package dev.emi.emi.screen.tooltip;

import dev.emi.emi.api.recipe.EmiRecipe;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class RecipeTooltipComponent implements ClientTooltipComponent {
    public final EmiRecipe recipe;
    public final boolean showMissing;

    public RecipeTooltipComponent(EmiRecipe recipe, boolean showMissing) {
        this.recipe = recipe;
        this.showMissing = showMissing;
    }
}
