package dev.galvimex.slate.menu.client.debug;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.debugchart.AbstractDebugChart;

/**
 * The F3 charts in the theme's palette. While a chart is being framed ({@link #begin} to {@link #end}) its box
 * becomes a themed plate, its gauge lines are dropped, its numbers take the theme's text colour and its bars
 * run from the success to the danger colour. The chart is shrunk with the debug text
 * ({@link DebugText#chartScale()}), anchored at its bottom corner. In the vanilla style charts are left alone.
 */
public final class DebugCharts {

    /**
     * Only one chart is framed at a time. A begin while framing returns false, so the pose is
     * never pushed twice.
     */
    private static boolean framing;
    private static Palette palette = Palette.vanilla();

    private DebugCharts() {}

    /** Starts framing a chart drawn at {@code left}, {@code width} wide; false leaves the chart to the game. */
    public static boolean begin(AbstractDebugChart chart, GuiGraphics g, int left, int width) {
        Theme theme = DebugRestyle.theme();
        // This returns before setting framing, so end does nothing for a chart that was not begun.
        if (framing || theme.isVanilla()) return false;
        palette = theme.palette();
        framing = true;
        // The chart is scaled about its bottom corner (ax, ay). Example: in a GUI 480 wide, a
        // chart at left 0 and 240 wide has its middle at 120, left of 240, so it keeps x 0. One at
        // left 240 has its middle at 360, so it keeps x 480.
        float s = DebugText.chartScale();
        // Charts left of the middle keep their left edge; the right-hand ones keep their right edge.
        float ax = left + width / 2 < g.guiWidth() / 2 ? left : left + width;
        float ay = g.guiHeight();
        // Translate, scale, translate back scales about the anchor and leaves it in place. The
        // push must be matched by end's pop.
        g.pose().pushPose();
        g.pose().translate(ax, ay, 0.0F);
        g.pose().scale(s, s, 1.0F);
        g.pose().translate(-ax, -ay, 0.0F);
        return true;
    }

    /** Ends the chart begun last. */
    public static void end(GuiGraphics g) {
        if (!framing) return;
        framing = false;
        g.pose().popPose();
    }

    /** Whether a chart is being framed. */
    public static boolean framing() {
        return framing;
    }

    /** Draws the chart's box as a plate; false when not framing, so the game fills it. */
    public static boolean plate(GuiGraphics g, int x0, int y0, int x1, int y1) {
        if (!framing) return false;
        // The background is drawn at alpha 0xD0 so the world shows faintly through the plate.
        SlateDraw.plate(g, x0, y0, x1 - x0, y1 - y0, Colors.withAlpha(palette.bg(), 0xD0), palette.border(), 0.0F, 1.0F);
        return true;
    }

    /** Draws a chart number in the theme's dim text colour; returns the x after it, as the game's draw does. */
    public static int number(GuiGraphics g, Font font, String text, int x, int y) {
        // This uses the palette of the chart begun last.
        return g.drawString(font, text, x, y, palette.textMuted(), false);
    }

    /** Fill colour for a chart's bars. */
    public static int shade() {
        return palette.accent();
    }

    /** Whether the chart's three sample colours are replaced: while framing, all of them are. */
    public static boolean recolours(int c0, int c1, int c2) {
        // The sample colours themselves are not looked at.
        return framing;
    }

    /**
     * A bar's colour: success up to {@code v1}, through warning, to danger at {@code v2} and above.
     */
    public static int sampleColor(double value, double v1, double v2) {
        if (value <= v1) {
            // If v1 is 0 or less the colour is full warning, and no division by zero happens.
            // Example: with v1 10 and value 5, t is 0.5, halfway from success to warning. Negative
            // values count as 0.
            float t = v1 <= 0 ? 1.0F : (float) Math.max(0.0, value / v1);
            return Colors.lerp(palette.success(), palette.warning(), t);
        }
        // If v2 is not above v1 the colour jumps straight to danger. Example: with v1 10, v2 20
        // and value 15, it is halfway from warning to danger.
        float t = v2 <= v1 ? 1.0F : (float) Math.min(1.0, (value - v1) / (v2 - v1));
        return Colors.lerp(palette.warning(), palette.danger(), t);
    }
}
