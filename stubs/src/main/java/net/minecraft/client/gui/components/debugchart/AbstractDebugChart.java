// Stand-in for Minecraft's AbstractDebugChart: one of the F3 screen's bar charts (frame times, tick times, ping),
// drawn as a dark box at the foot of the screen.
package net.minecraft.client.gui.components.debugchart;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractDebugChart {
    public static final int CHART_HEIGHT = 60;
    protected final Font font;

    protected AbstractDebugChart(Font font) {
        this.font = font;
    }

    /**
     * Only the box; Minecraft adds bars.
     */
    public void drawChart(GuiGraphics guiGraphics, int x, int width) {
        int bottom = guiGraphics.guiHeight();
        guiGraphics.fill(x, bottom - CHART_HEIGHT, x + width, bottom, 0x90505050);
    }
}
