package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A line of text, or with {@link #wrap} a paragraph whose height follows its lines. It takes no
 * clicks and no focus.
 */
public class SlateLabel extends SlateWidget {

    /** Pixels from one line to the next. */
    private static final int LINE = 10;

    /** How strongly the text is inked. */
    public enum Style {
        /** The text colour. */
        BODY,
        /** The quieter colour, for hints and notes. */
        MUTED,
        /** A caption over a group of rows: the quieter colour, like MUTED. */
        CAPTION
    }

    private Style style = Style.BODY;
    private boolean wrap;

    public SlateLabel(int x, int y, int width, Component text) {
        // One line high until wrap or a new message lays it out again.
        super(x, y, width, LINE, text);
        // Inactive, so the screen's clicks and Tab focus pass it by.
        this.active = false;
    }

    /** Sets how strongly the text is inked. */
    public SlateLabel style(Style style) {
        this.style = style;
        return this;
    }

    /** Wraps the text onto as many lines as the width needs (the height follows), or keeps one cut line. */
    public SlateLabel wrap(boolean wrap) {
        this.wrap = wrap;
        relayout();
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        relayout();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        relayout();
    }

    private void relayout() {
        // Wrapped, each line takes 10 pixels, and even empty text keeps one line; for example, 3
        // lines give 30. Unwrapped, the label is always one line high.
        setHeight(wrap ? Math.max(1, lines().size()) * LINE : LINE);
    }

    private List<FormattedCharSequence> lines() {
        // The width is at least 1, so the split always gets a positive width.
        return SlateDraw.font().split(getMessage(), Math.max(1, getWidth()));
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        // MUTED and CAPTION share the quieter colour.
        draw(g, style != Style.BODY ? p.textMuted() : p.text(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, style != Style.BODY ? 0xFFA0A0A0 : 0xFFFFFFFF, true);
    }

    private void draw(GuiGraphics g, int color, boolean shadow) {
        int ink = Colors.scaleAlpha(color, effectiveAlpha());
        // As on buttons, a nearly invisible ink is skipped, since the font would draw it opaque.
        if (Colors.alpha(ink) < 4) return;
        int x = getX();
        int y = getY() + enterOffset();
        if (!wrap) {
            // One line, cut to the width.
            g.drawString(SlateDraw.font(), SlateDraw.truncate(getMessage(), getWidth()), x, y, ink, shadow);
            return;
        }
        List<FormattedCharSequence> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(SlateDraw.font(), lines.get(i), x, y + i * LINE, ink, shadow);
        }
    }

    /** Sets the text (the height follows when wrapping). */
    public SlateLabel text(Component text) {
        setMessage(text);
        return this;
    }

    /** The height a label of {@code text} wrapped to {@code width} takes. */
    public static int heightFor(Component text, int width, Style style) {
        // The same height wrap gives a label of this text and width.
        return Math.max(1, SlateDraw.font().split(text, Math.max(1, width)).size()) * LINE;
    }
}
