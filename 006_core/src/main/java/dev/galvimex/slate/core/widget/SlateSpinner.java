package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.client.gui.GuiGraphics;

/** A waiting mark: eight dots on a ring, the brightest one going round once a second. */
public final class SlateSpinner {

    private static final int DOTS = 8;
    private static final long TURN_MS = 1000L;

    private SlateSpinner() {}

    /** Draws the spinner in the {@code size} square at ({@code x}, {@code y}) in {@code color}. */
    public static void draw(GuiGraphics g, int x, int y, int size, int color) {
        // The radius leaves room for the 2 px dots to stay inside the square; the -1 below centres
        // each dot on its ring point.
        float r = (size - 2) / 2f;
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        // This is the position within the current second scaled to a dot index. For example, 375
        // ms gives 375 × 8 / 1000 = 3.
        int lead = (int) (Clock.nowMs() % TURN_MS * DOTS / TURN_MS);
        for (int i = 0; i < DOTS; i++) {
            // Starting at -π/2 puts dot 0 at the top; with screen y pointing down, the index grows
            // clockwise.
            double angle = Math.PI * 2 * i / DOTS - Math.PI / 2;
            int dx = Math.round(cx + (float) Math.cos(angle) * r) - 1;
            int dy = Math.round(cy + (float) Math.sin(angle) * r) - 1;
            // The dots behind the leading one fade out along the ring.
            int behind = (lead - i + DOTS) % DOTS;
            // The leading dot is fully opaque. The dot just ahead of it is seven behind, so it is
            // drawn at 1/8 alpha.
            float a = 1f - behind / (float) DOTS;
            SlateDraw.rect(g, dx, dy, 2, 2, Colors.scaleAlpha(color, a));
        }
    }
}
