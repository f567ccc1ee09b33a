// Stand-in for EMI's SlotWidget: an 18-pixel slot showing an ingredient.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class SlotWidget extends Widget {
    protected final EmiIngredient stack;
    protected final int x, y;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, 18, 18);
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        drawBackground(draw, mouseX, mouseY, delta);
        stack.render(draw, x + 1, y + 1, delta, EmiIngredient.RENDER_ICON | EmiIngredient.RENDER_AMOUNT);
        if (getBounds().contains(mouseX, mouseY)) drawSlotHighlight(draw, getBounds());
    }

    /**
     * A plain grey fill, where EMI draws its slot texture.
     */
    public void drawBackground(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        Bounds b = getBounds();
        draw.fill(b.x(), b.y(), b.right(), b.bottom(), 0xFF8B8B8B);
    }

    public void drawSlotHighlight(GuiGraphics draw, Bounds bounds) {
        draw.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, 0x80FFFFFF);
    }

    @Override
    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        return stack.getTooltip();
    }
}
