// Stand-in for EMI's RecipeFillButtonWidget: the "+" button that moves a recipe's ingredients
// into the open container.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Clicks do nothing in this stub; EMI's button fills the recipe.
 */
public class RecipeFillButtonWidget extends Widget {
    protected final int x, y;
    protected final EmiRecipe recipe;

    public RecipeFillButtonWidget(int x, int y, EmiRecipe recipe) {
        this.x = x;
        this.y = y;
        this.recipe = recipe;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, 12, 12);
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        draw.fill(x, y, x + 12, y + 12, getBounds().contains(mouseX, mouseY) ? 0xFFA0A0A0 : 0xFF6F6F6F);
    }
}
