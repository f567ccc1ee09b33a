package dev.galvimex.slate.menu.client.loading;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Slate loading screen drawn in place of the game's progress and "loading terrain" screens: a themed
 * backdrop, the heading, the stage line and a progress bar (a sweeping one while progress is unknown). In the
 * vanilla style, or after a failure, the game's own screens are left alone.
 */
public final class LoadingScreens {

    private static final int BAR_W = 182, BAR_H = 4;
    /** Length of the unknown-progress sweep, in ms. */
    private static final long SWEEP_MS = 1400;

    /** Set once drawing failed; the game's screens are drawn for the rest of the session. */
    private static boolean failed;

    private LoadingScreens() {}

    /** Whether the loading screens are drawn by Slate rather than by the game. */
    public static boolean active() {
        return !failed && !Theme.current().isVanilla();
    }

    /**
     * Draws a loading screen over the whole of {@code screen}.
     *
     * @param progress 0 to 1, or below 0 when not known
     * @param detail   a further line under the stage, or null
     * @param notes    small lines listed at the foot of the screen
     */
    public static void render(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick,
            Component title, @Nullable Component stage, float progress, @Nullable Component detail,
            List<? extends Component> notes) {
        try {
            draw(screen.width, screen.height, g, title, stage, progress, detail, notes);
        } catch (RuntimeException e) {
            failed = true;
            SlateMenu.LOGGER.error("[Slate Menu] drawing the loading screen failed; the game draws it from now on", e);
        }
    }

    private static void draw(int w, int h, GuiGraphics g, Component title, @Nullable Component stage,
            float progress, @Nullable Component detail, List<? extends Component> notes) {
        Palette p = Theme.current().palette();
        SlateDraw.vgradient(g, 0, 0, w, h, p.bg(), p.bg2());
        SlateDraw.vignette(g, 0, 0, w, h, 0.5F);

        // The text block starts 24 above the middle; a stage line and a detail line each push the
        // bar down 12.
        int y = h / 2 - 24;
        SlateDraw.textCentered(g, title, w / 2, y, p.text(), false);
        y += 14;
        if (stage != null) {
            SlateDraw.textCentered(g, stage, w / 2, y, p.textMuted(), false);
            y += 12;
        }
        if (detail != null) {
            SlateDraw.textCentered(g, detail, w / 2, y, p.textDim(), false);
            y += 12;
        }

        // Narrow screens keep 10 on each side: at width 150 the bar is 130 wide and starts at x
        // 10.
        int barW = Math.min(BAR_W, w - 20), x = (w - barW) / 2;
        y += 4;
        SlateDraw.rect(g, x, y, barW, BAR_H, p.surface());
        if (progress >= 0) {
            // Progress above 1 fills the bar and no more; at 0.5, a 182-wide bar fills 91.
            int filled = Math.round(barW * Math.min(progress, 1.0F));
            SlateDraw.rect(g, x, y, filled, BAR_H, p.accent());
        } else {
            // Unknown progress: a third of the bar sweeps across it.
            int seg = barW / 3;
            float t = (Util.getMillis() % SWEEP_MS) / (float) SWEEP_MS;
            // from runs from -seg to barW over each 1400 ms, so the piece slides in and out at the
            // ends. For a 182-wide bar, seg is 60; halfway through, from is 61 and 61 to 121 is
            // lit.
            int from = Math.round(-seg + (barW + seg) * t);
            int a = Math.max(from, 0), b = Math.min(from + seg, barW);
            if (b > a) SlateDraw.rect(g, x + a, y, b - a, BAR_H, p.accent());
        }

        // Notes stack upward from 8 above the foot, 10 a line: two notes start at h - 28.
        int ny = h - 8 - 10 * notes.size();
        for (Component note : notes) {
            SlateDraw.textCentered(g, note, w / 2, ny, p.textDim(), false);
            ny += 10;
        }
    }
}
