package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The tabs' ground: bands, rules and plates, drawn the vanilla way or in the current theme.
 * Inside a world the vanilla ground gets an extra translucent shade.
 */
final class Ground {
    /** Translucent black laid under the vanilla list ground while a world is loaded. */
    private static final int WORLD_SHADE = 0x50000000;

    /**
     * A loaded client world is what marks being inside a world; on the title screen it is null.
     */
    private static boolean inWorld() {
        return class_310.method_1551().field_1687 != null;
    }

    private static void vanilla(class_332 g, int x, int y, int w, int h) {
        boolean world = inWorld();
        // The shade goes down first so the list background is drawn over it, not hidden by it.
        if (world) {
            SlateDraw.rect(g, x, y, w, h, WORLD_SHADE);
        }
        SlateDraw.vanillaListBackground(g, x, y, w, h, world);
    }

    /** A band ground: vanilla's list background, or the reskinned one. */
    static void band(class_332 g, int x, int y, int w, int h) {
        // Empty or negative sizes draw nothing, so callers may pass shrunken areas without
        // checking.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (Theme.current().isVanilla()) {
            vanilla(g, x, y, w, h);
        } else {
            ReskinDraw.listBackground(g, x, y, w, h, inWorld());
        }
    }

    /** The hairline between two grounds: vanilla's separator, or a border-coloured line. */
    static void rule(class_332 g, int x, int y, int w, boolean upper) {
        if (w <= 0) {
            return;
        }
        if (Theme.current().isVanilla()) {
            SlateDraw.vanillaSeparator(g, x, y, w, upper, inWorld());
        } else {
            // An upper rule sits one pixel lower, so it hugs the top edge of the ground beneath
            // it.
            SlateDraw.hline(g, x, y + (upper ? 1 : 0), w, Theme.current().palette().border());
        }
    }

    /** The vertical rule between two side-by-side plates. */
    static void divider(class_332 g, int x, int y, int h) {
        if (h <= 0) {
            return;
        }
        if (Theme.current().isVanilla()) {
            // A dark line with a faint light line beside it makes a two-pixel groove; the x + 1
            // line needs that extra pixel of room.
            SlateDraw.vline(g, x, y, h, 0x66000000);
            SlateDraw.vline(g, x + 1, y, h, 0x26FFFFFF);
        } else {
            SlateDraw.vline(g, x, y, h, Theme.current().palette().border());
        }
    }

    /** A plate: the list ground framed by its separators, or a themed panel. */
    static void plate(class_332 g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Theme t = Theme.current();
        if (t.isVanilla()) {
            vanilla(g, x, y, w, h);
            // The top separator starts two pixels above the plate, and the bottom one starts right
            // at y + h, so both frame it from the outside.
            SlateDraw.vanillaSeparator(g, x, y - 2, w, true, inWorld());
            SlateDraw.vanillaSeparator(g, x, y + h, w, false, inWorld());
            return;
        }
        Palette p = t.palette();
        SlateDraw.panel(g, x, y, w, h, t.panel(p.bg2()), p.border());
    }

    private Ground() {
    }
}
