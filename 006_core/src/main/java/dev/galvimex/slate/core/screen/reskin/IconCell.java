package dev.galvimex.slate.core.screen.reskin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws one cell of a 256 x 256 icon sheet centred on a point, which may fall between pixels. */
public final class IconCell {

    /**
     * Draws the {@code w} x {@code h} cell at ({@code u}, {@code v}) of {@code texture} with its
     * centre on ({@code cx}, {@code cy}), in the current shader colour.
     */
    public static void blitCentered(GuiGraphics g, ResourceLocation texture, float cx, float cy,
                                    int u, int v, int w, int h) {
        // The translation is popped afterwards so it does not shift later draws.
        g.pose().pushPose();
        // A translation rather than rounding, so an odd cell on an even button stays centred.
        g.pose().translate(cx - w / 2f, cy - h / 2f, 0f);
        // Drawn at the translated origin: a 9-wide cell centred on x 10 starts at 5.5. 256, 256 is
        // the sheet size the u and v are read against.
        g.blit(texture, 0, 0, w, h, u, v, w, h, 256, 256);
        g.pose().popPose();
    }

    /**
     * Only static members; never instantiated.
     */
    private IconCell() {}
}
