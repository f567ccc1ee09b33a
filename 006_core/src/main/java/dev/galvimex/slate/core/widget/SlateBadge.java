/*
 * Draws a small fixed-height tag sized to its text, with no interaction; both skins fade by
 * effectiveAlpha and shift down by enterOffset, the Slate skin painting a rounded tint of the
 * colour under opaque coloured text, the vanilla skin a dark translucent box under shadowed text.
 */
package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A small rounded tag: a short text on a tint of its colour. */
public class SlateBadge extends SlateWidget {

    private static final int HEIGHT = 12;
    private static final int PAD = 4;

    private final int color;

    public SlateBadge(int x, int y, Component text, int color) {
        // Width is the text width plus PAD on each side, so 30-pixel text gives a 38-pixel badge.
        super(x, y, SlateDraw.width(text) + PAD * 2, HEIGHT, text);
        this.color = color;
        this.active = false;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int y = getY() + enterOffset();
        // The tint replaces the colour's alpha with 0x40 before fading, so at half opacity the
        // fill's alpha is 32.
        SlateDraw.pixelRound(g, getX(), y, getWidth(), getHeight(), Colors.scaleAlpha(Colors.withAlpha(color, 0x40), a), 3);
        // ORing in 0xFF000000 makes the text opaque whatever alpha color carries.
        SlateDraw.text(g, getMessage(), getX() + PAD, SlateDraw.textY(y, getHeight()), Colors.scaleAlpha(0xFF000000 | color, a), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int y = getY() + enterOffset();
        SlateDraw.rect(g, getX(), y, getWidth(), getHeight(), Colors.scaleAlpha(0xA0000000, a));
        SlateDraw.text(g, getMessage(), getX() + PAD, SlateDraw.textY(y, getHeight()), Colors.scaleAlpha(0xFF000000 | color, a), true);
    }
}
