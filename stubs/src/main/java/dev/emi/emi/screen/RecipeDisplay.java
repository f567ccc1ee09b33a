// Stand-in for EMI's RecipeDisplay: lays one recipe out as widgets, its inputs in a grid, its
// outputs to the right and a fill button.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.RecipeFillButtonWidget;
import dev.emi.emi.api.widget.SlotWidget;

public class RecipeDisplay {
    private static final int SLOT = 18;
    private final EmiRecipe recipe;

    public RecipeDisplay(EmiRecipe recipe) {
        this.recipe = recipe;
    }

    public int getWidth() {
        return Math.max(recipe.getDisplayWidth(), 3 * SLOT + 28 + SLOT + 14);
    }

    public int getHeight() {
        int rows = Math.max(1, (recipe.getInputs().size() + 2) / 3);
        return Math.max(recipe.getDisplayHeight(), rows * SLOT);
    }

    /** The recipe's widgets, in coordinates of the group placed at x, y. */
    public WidgetGroup getWidgets(int x, int y, int width, int height) {
        WidgetGroup group = new WidgetGroup(recipe, x, y, width, height);
        for (int i = 0; i < recipe.getInputs().size(); i++) {
            group.widgets.add(new SlotWidget(recipe.getInputs().get(i), (i % 3) * SLOT, (i / 3) * SLOT));
        }
        int outX = 3 * SLOT + 28;
        for (int i = 0; i < recipe.getOutputs().size(); i++) {
            group.widgets.add(new SlotWidget(recipe.getOutputs().get(i), outX, i * SLOT));
        }
        group.widgets.add(new RecipeFillButtonWidget(Math.max(0, width - 14), Math.max(0, height - 12), recipe));
        return group;
    }
}
