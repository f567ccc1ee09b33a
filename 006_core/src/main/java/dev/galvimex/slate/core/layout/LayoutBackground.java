package dev.galvimex.slate.core.layout;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.PanoramaRenderer;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a screen's background from its layout ({@link ScreenLayout#background}) in place of the
 * screen's own: the title panorama, or a flat colour.
 *
 * <p>Several hooks may ask in one frame (render, then renderBackground, then the title screen's
 * panorama); the background is drawn once per frame and every ask gets the same answer.
 */
public final class LayoutBackground {
    /**
     * The screen the current frame began for; drawn counts only for that screen.
     */
    @Nullable private static Screen frameOf;
    private static boolean drawn;

    /** Marks the start of a frame of {@code screen}. */
    public static void beginFrame(Screen screen) {
        frameOf = screen;
        drawn = false;
    }

    /**
     * Draws the layout's background for {@code screen}; false when the layout has none (or one
     * that cannot be read), so the caller draws the screen's own.
     */
    public static boolean render(Screen screen, GuiGraphics g, float partialTick, PanoramaRenderer panorama) {
        String background = LayoutStore.get(LayoutApplier.layoutId(screen)).background;
        if (background == null) return false;
        // Already drawn in this frame for this screen: report it done without drawing again over
        // what was drawn since.
        if (drawn && frameOf == screen) return true;
        // A value that is neither "panorama" nor a readable colour gives false, and the screen
        // draws its own.
        if (!draw(background.trim(), screen, g, partialTick, panorama)) return false;
        // Marked drawn only when the frame began for this screen; otherwise every ask draws again.
        drawn = frameOf == screen;
        return true;
    }

    private static boolean draw(String background, Screen screen, GuiGraphics g, float partialTick, PanoramaRenderer panorama) {
        if (background.equalsIgnoreCase("panorama")) {
            panorama.render(g, screen.width, screen.height, 1.0F, partialTick);
            return true;
        }
        Integer argb = color(background);
        if (argb == null) return false;
        g.fill(0, 0, screen.width, screen.height, argb);
        return true;
    }

    /** {@code #RRGGBB} (opaque) or {@code #AARRGGBB}; null for anything else. */
    @Nullable
    private static Integer color(String text) {
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6 && hex.length() != 8) return null;
        try {
            // Parsed as a long because eight hex digits above 7FFFFFFF overflow an int parse; the
            // cast keeps the low 32 bits.
            long v = Long.parseLong(hex.toLowerCase(Locale.ROOT), 16);
            // Example: "#336699" gives 0xFF336699; "#80000000" is kept as read.
            return (int) (hex.length() == 6 ? 0xFF000000L | v : v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private LayoutBackground() {
    }
}
