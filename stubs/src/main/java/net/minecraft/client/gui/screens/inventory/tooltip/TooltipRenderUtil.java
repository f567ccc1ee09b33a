// Stand-in for Minecraft's TooltipRenderUtil: the dark, purple-edged box behind a tooltip.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    private static final int BACKGROUND = 0xF0100010;
    private static final int BORDER_TOP = 0x505000FF;
    private static final int BORDER_BOTTOM = 0x5028007F;

    /**
     * The z argument is ignored: every fill is drawn at the default depth, whereas Minecraft draws
     * this box at depth z.
     */
    public static void renderTooltipBackground(GuiGraphics guiGraphics, int x, int y, int width, int height, int z) {
        int left = x - 3;
        int top = y - 3;
        int w = width + 6;
        int h = height + 6;
        guiGraphics.fill(left, top - 1, left + w, top, BACKGROUND);
        guiGraphics.fill(left, top + h, left + w, top + h + 1, BACKGROUND);
        guiGraphics.fill(left, top, left + w, top + h, BACKGROUND);
        guiGraphics.fill(left - 1, top, left, top + h, BACKGROUND);
        guiGraphics.fill(left + w, top, left + w + 1, top + h, BACKGROUND);
        guiGraphics.fillGradient(left, top + 1, left + 1, top + h - 1, BORDER_TOP, BORDER_BOTTOM);
        guiGraphics.fillGradient(left + w - 1, top + 1, left + w, top + h - 1, BORDER_TOP, BORDER_BOTTOM);
        guiGraphics.fill(left, top, left + w, top + 1, BORDER_TOP);
        guiGraphics.fill(left, top + h - 1, left + w, top + h, BORDER_BOTTOM);
    }
}
