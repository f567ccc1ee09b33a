/*
 * Lays out five colored tiles centered in the widget and has CrosshairPart.preview paint the
 * current crosshair at each tile's center over that tile's color. The widget is set inactive, so
 * it only shows and does not take clicks.
 */
package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** The crosshair drawn over five sample grounds, light and dark, so the
 *  chosen style and color can be judged against each. */
final class CrosshairPreview extends AbstractWidget {
    private static final int[] GROUNDS = {
        0xff86aee9, // sky blue
        0xff4f7a33, // grass green
        0xff7b7b7b, // stone gray
        0xff16161a, // near black
        0xffe8edf1, // near white
    };
    private static final int HEIGHT = 40;
    private static final int TILE_H = 34, TILE_W = 52, GAP = 4;

    CrosshairPreview(int width) {
        super(0, 0, width, HEIGHT, Component.translatable("slate_hud.settings.crosshairPreview"));
        active = false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int n = GROUNDS.length;
        // Tile width is (width - 16) / 5, capped at 52 and floored at 24; width 300 gives 56,
        // capped to 52, a 276px row starting 12px in.
        int tile = Math.max(24, Math.min(TILE_W, (getWidth() - GAP * (n - 1)) / n));
        int radius = Math.min(2, Theme.current().radius());
        int x = getX() + (getWidth() - (tile * n + GAP * (n - 1))) / 2;
        int y = getY() + 3;
        for (int ground : GROUNDS) {
            SlateDraw.pixelRound(g, x, y, tile, TILE_H, ground, radius);
            // The ground color is passed so invert mode can paint its inverse.
            CrosshairPart.preview(g, x + tile / 2, y + TILE_H / 2, ground);
            x += tile + GAP;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
