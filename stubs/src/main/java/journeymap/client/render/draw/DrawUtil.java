// Stand-in for JourneyMap's DrawUtil: its drawing helpers, of which the project names only the label alignment types.
package journeymap.client.render.draw;

import com.mojang.blaze3d.vertex.VertexConsumer;

import journeymap.client.cartography.color.RGB;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;

/** JourneyMap's drawing helpers. */
public final class DrawUtil {
    private DrawUtil() {}

    /** Fills a rectangle with a colour ("0xRRGGBB") at an alpha from 0 to 1. */
    public static void drawRectangle(GuiGraphics g, double x, double y, double width, double height, int color, float alpha) {
        g.fill((int) x, (int) y, (int) (x + width), (int) (y + height), RGB.toArgb(color, alpha));
    }

    /** A label with its top left corner at (x, y) (the stand-in's alignments hold no values): its background, then its text. */
    public static void drawLabel(GuiGraphics g, String text, double x, double y, HAlign hAlign, VAlign vAlign,
            Integer bgColor, float bgAlpha, int color, float alpha, double fontScale, boolean fontShadow) {
        Font font = Minecraft.getInstance().font;
        if (bgColor != null) drawRectangle(g, x - 2, y - 2, font.width(text) + 4, font.lineHeight + 4, bgColor, bgAlpha);
        // The text keeps the font's own size whatever fontScale is, unlike JourneyMap, which
        // scales it.
        g.drawString(font, text, (int) x, (int) y, RGB.toArgb(color, alpha), fontShadow);
    }

    /** Several labels stacked downward from (x, y), each drawn as {@link #drawLabel} does. */
    public static void drawLabels(GuiGraphics g, String[] lines, double x, double y, HAlign hAlign, VAlign vAlign,
            Integer bgColor, float bgAlpha, int color, float alpha, double fontScale, boolean fontShadow) {
        int step = Minecraft.getInstance().font.lineHeight + 4;
        for (int i = 0; i < lines.length; i++) {
            drawLabel(g, lines[i], x, y + i * step, hAlign, vAlign, bgColor, bgAlpha, color, alpha, fontScale, fontShadow);
        }
    }

    /** One pass of a batched label: its background in {@link DrawStep.Pass#TextBG}, its text in the others. */
    public static void drawBatchLabel(GuiGraphics g, Component text, DrawStep.Pass pass, MultiBufferSource buffers,
            double x, double y, HAlign hAlign, VAlign vAlign, int bgColor, float bgAlpha, int color, float alpha,
            double fontScale, boolean fontShadow, double rotation) {
        if (pass == DrawStep.Pass.TextBG) {
            Font font = Minecraft.getInstance().font;
            drawRectangle(g, x - 2, y - 2, font.width(text.getString()) + 4, font.lineHeight + 4, bgColor, bgAlpha);
        } else {
            drawLabel(g, text.getString(), x, y, hAlign, vAlign, null, 0f, color, alpha, fontScale, fontShadow);
        }
    }

    /** A texture tinted with a colour, {@code scale} times its size, with its top left corner at (x, y). */
    public static void drawColoredImage(GuiGraphics g, DynamicTexture texture, int color, float alpha, double x, double y,
            float scale, double rotation) {
        // Only a coloured rectangle of the texture's size is filled, rotation ignored; JourneyMap
        // draws the texture itself, tinted.
        g.fill((int) x, (int) y, (int) (x + texture.getPixels().getWidth() * scale),
                (int) (y + texture.getPixels().getHeight() * scale), RGB.toArgb(color, alpha));
    }

    /** A filled quad through a vertex consumer; the stand-in draws it on the GUI as a rectangle. */
    public static void drawQuad(GuiGraphics g, VertexConsumer consumer, int color, float alpha, double x, double y,
            double width, double height, double rotation, boolean flip) {
        drawRectangle(g, x, y, width, height, color, alpha);
    }

    /** Horizontal alignment of a label. */
    public enum HAlign {
    }

    /** Vertical alignment of a label. */
    public enum VAlign {
    }
}
