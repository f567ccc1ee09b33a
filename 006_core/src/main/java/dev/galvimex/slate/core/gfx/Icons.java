package dev.galvimex.slate.core.gfx;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Draws {@link Icon} glyphs tinted to any {@link Colors ARGB color}, from one atlas
 * (textures/gui/icons.png). The tint, alpha included, is applied as the shader color for the
 * draw and reset afterwards.
 */
public final class Icons {

    /** The shared atlas; slot rects come from {@link Icon#u()} / {@link Icon#v()}. */
    public static final class_2960 ATLAS = Slate.id("textures/gui/icons.png");

    /** Draw {@code icon} at 16x16 (one atlas cell, no scaling) tinted {@code color}. */
    public static void draw(class_332 g, Icon icon, int x, int y, int color) {
        draw(g, icon, x, y, Icon.CELL, color);
    }

    /** Draw {@code icon} scaled to {@code size}x{@code size}, tinted {@code color}. */
    public static void draw(class_332 g, Icon icon, int x, int y, int size, int color) {
        // Alpha 1 of 255 counts as invisible, so nearly transparent tints skip the draw and its
        // state changes.
        float a = Colors.alpha(color) / 255f;
        if (a <= 0.004f) return; // effectively invisible
        RenderSystem.enableBlend();
        g.method_51422(Colors.red(color) / 255f, Colors.green(color) / 255f,
                Colors.blue(color) / 255f, a);
        // The atlas size passed here is derived from the enum, so the texture's real dimensions
        // must equal it or every slot samples off-grid.
        g.method_25293(ATLAS, x, y, size, size,
                icon.u(), icon.v(), Icon.CELL, Icon.CELL,
                Icon.COLUMNS * Icon.CELL, Icon.rows() * Icon.CELL);
        // Resetting the shader color keeps the tint from leaking onto later draws; blend is
        // disabled regardless of its earlier state.
        g.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private Icons() {}

}
