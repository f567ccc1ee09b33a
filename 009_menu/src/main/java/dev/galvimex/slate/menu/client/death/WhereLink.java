package dev.galvimex.slate.menu.client.death;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateWidget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The death screen's place words ("x, y, z · Overworld") as a link: hovered it is underlined, clicked it
 * runs its action (copying the coordinates). It is as wide as its words, cut to the width it is given. */
final class WhereLink extends SlateWidget {
    private static final int HEIGHT = 11;

    private final Runnable action;

    WhereLink(int x, int y, int w, Component words, Runnable action) {
        // The height is a fixed 11. The text starts 1 below the top and the underline fills the
        // row 9 below that, so the underline is the 11th row.
        super(x, y, w, HEIGHT, words);
        this.action = action;
        tip(Component.translatable("slate_menu.death.copy_place.tip"));
    }

    /** How wide the link is for {@code words}. */
    static int width(Font font, Component words) {
        // This measures the full words; a link given less width is drawn truncated.
        return font.width(words);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        action.run();
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, isHoveredOrFocused() ? Theme.current().palette().accentInk() : Theme.current().palette().textMuted(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The vanilla style uses fixed white or grey with a shadow. The dark style uses the
        // palette with no shadow.
        draw(g, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFC8C8C8, true);
    }

    private void draw(GuiGraphics g, int color, boolean shadow) {
        float a = effectiveAlpha();
        int ink = Colors.scaleAlpha(color, a);
        // Inks with alpha under 4 are skipped, so a nearly faded link draws nothing.
        if (ink >>> 24 < 4) return;
        int x = getX();
        int y = getY() + 1 + enterOffset();
        // The words are cut to the widget's width so long places do not spill past it.
        var shown = SlateDraw.truncate(getMessage(), getWidth());
        g.drawString(SlateDraw.font(), shown, x, y, ink, shadow);
        // The underline is as wide as the text shown, and never wider than the widget.
        if (isHoveredOrFocused()) g.fill(x, y + 9, x + Math.min(getWidth(), SlateDraw.width(shown)), y + 10, ink);
    }
}
