// Stand-in for JourneyMap's ThemeCompassPoints: the N, E, S, W letters around the minimap.
package journeymap.client.ui.theme;

import journeymap.client.render.draw.DrawStep;
import journeymap.client.render.draw.DrawUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The compass letters, each at its own place on the minimap's edge. */
public class ThemeCompassPoints {
    final MutableComponent textNorth = Component.literal("N");
    private final double[] north;
    private final int bgColor;
    private final int textColor;

    /** @param north where the north letter goes. */
    public ThemeCompassPoints(double[] north, int bgColor, int textColor) {
        this.north = north;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    /** The letters in one pass of the batch; the stand-in's compass has the north letter. */
    public void drawLabels(GuiGraphics g, MultiBufferSource buffers, DrawStep.Pass pass) {
        DrawUtil.drawBatchLabel(g, textNorth, pass, buffers, north[0], north[1], null, null, bgColor, 1f, textColor, 1f,
                1, false, 0);
    }

    /** The point marks beside the letters; the stand-in's compass has none. */
    public void drawPoints(GuiGraphics g) {
    }
}
