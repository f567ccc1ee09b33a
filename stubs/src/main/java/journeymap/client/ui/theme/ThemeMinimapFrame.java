// Stand-in for JourneyMap's ThemeMinimapFrame: the minimap's frame and mask, placed where the minimap is drawn.
package journeymap.client.ui.theme;

import journeymap.client.render.draw.DrawUtil;

import net.minecraft.client.gui.GuiGraphics;

/** The frame around the minimap, square or round. */
public class ThemeMinimapFrame {
    private double x;
    private double y;
    private int width;
    private int height;
    private boolean isSquare;
    private final float frameAlpha;
    private final int frameColor;

    public ThemeMinimapFrame(int frameColor, float frameAlpha, boolean isSquare) {
        this.frameColor = frameColor;
        this.frameAlpha = frameAlpha;
        this.isSquare = isSquare;
    }

    /** Places the frame around the minimap's area. */
    public void setPosition(double x, double y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The frame: a one-pixel outline in the frame colour. */
    public void drawFrame(GuiGraphics g) {
        DrawUtil.drawRectangle(g, x, y, width, 1, frameColor, frameAlpha);
        DrawUtil.drawRectangle(g, x, y + height - 1, width, 1, frameColor, frameAlpha);
        DrawUtil.drawRectangle(g, x, y, 1, height, frameColor, frameAlpha);
        DrawUtil.drawRectangle(g, x + width - 1, y, 1, height, frameColor, frameAlpha);
    }

    /** The mask the map is clipped to: one quad over the whole area. */
    public void drawMask(GuiGraphics g) {
        DrawUtil.drawQuad(g, null, 0xFFFFFF, 1f, x, y, width, height, 0, false);
    }
}
