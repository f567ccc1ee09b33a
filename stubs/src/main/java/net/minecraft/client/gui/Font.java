// Stand-in for Minecraft's Font: measures and wraps text with a Java2D monospaced font sized so that a
// character is 6 GUI pixels wide and a line 9 high, as Minecraft's own font roughly is. Drawing into the
// world's buffers does nothing; GuiGraphics draws text into its image with this font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The Java2D font text is measured and drawn with, at GUI scale 1. */
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    public final int lineHeight = 9;

    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = g.getFontMetrics(AWT);
        g.dispose();
    }

    public net.minecraft.client.StringSplitter getSplitter() {
        return new net.minecraft.client.StringSplitter(this);
    }

    public int width(String text) {
        // Formatting codes (a section sign and a letter) are measured as characters here; the
        // game's font skips them.
        return text == null ? 0 : metrics.stringWidth(text);
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /** Breaks {@code text} into lines no wider than {@code maxWidth}, at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The text's styles are dropped and every line gets Style.EMPTY; the game's split keeps
        // them.
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth && !rest.isEmpty()) {
                String fits = plainSubstrByWidth(rest, maxWidth);
                int cut = fits.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fits.length());
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }

    /** Text into the world's buffers: nothing is drawn there. Answers where the text ends, as the real one. */
    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    /** The same, for a plain string. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    /** The characters of {@code text}, without their styles. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** How text drawn into the world is layered. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** The same, for styled characters. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }
}
