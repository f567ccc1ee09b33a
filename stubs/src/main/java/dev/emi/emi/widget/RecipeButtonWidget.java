// Stand-in for EMI's RecipeButtonWidget: a small button on a recipe page that acts on its recipe.
package dev.emi.emi.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import net.minecraft.client.gui.GuiGraphics;

public class RecipeButtonWidget extends Widget {
    protected final int x, y, u, v;
    protected final EmiRecipe recipe;

    public RecipeButtonWidget(int x, int y, int u, int v, EmiRecipe recipe) {
        this.x = x;
        this.y = y;
        this.u = u;
        this.v = v;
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

    /** The click sound; the stand-in plays no sound. */
    public void playButtonSound() {
    }
}
