/*
 * Draws an optional caption followed by a thin horizontal line that fills the rest of the widget's
 * width, in theme colours or fixed vanilla greys; both render paths share one private draw, and
 * the row is made inactive so it does not act as a control.
 */
package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A caption over a thin line, dividing a column of controls into groups. */
public class SlateSeparator extends SlateWidget {

    private static final int HEIGHT = 14;

    public SlateSeparator(int x, int y, int width, Component caption) {
        super(x, y, width, HEIGHT, caption);
        this.active = false;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        draw(g, p.textMuted(), p.border(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, 0xFFA0A0A0, 0xFF555555, true);
    }

    private void draw(GuiGraphics g, int ink, int line, boolean shadow) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int y = getY() + enterOffset();
        // An empty caption takes no room, so the line starts at the left edge; otherwise it starts
        // 6 pixels past the text, e.g. a 40-pixel caption in a 200-pixel row puts a 154-pixel line
        // at x+46.
        int textW = getMessage().getString().isEmpty() ? 0 : SlateDraw.width(getMessage()) + 6;
        if (textW > 0) SlateDraw.text(g, getMessage(), getX(), y + 2, Colors.scaleAlpha(ink, a), shadow);
        SlateDraw.hline(g, getX() + textW, y + 6, Math.max(0, getWidth() - textW), Colors.scaleAlpha(line, a));
    }
}
