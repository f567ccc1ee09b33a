package dev.galvimex.slate.crafting.look;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_332;

/** Crafting's button faces, plates and cards: the theme's palette on Slate, the vanilla stone
 *  button on the vanilla theme. */
final class LookDraw {

    /** Tone of a button: GHOST shows a face only on hover; SOLID always has a face; ON is lit. */
    enum Tone { GHOST, SOLID, ON }

    /** The card's paper fill. */
    static final int PAPER = 0xFFC6C6C6;

    static final int PLATE_PAD = 3;
    static final int DOCK_REACH = 5;

    /** Corner radius: 3 for faces 16 high or more, 2 below, never past the theme's radius. */
    static int cornerOf(final int height) {
        // For example, a 20-high face under a theme radius of 2 still gets radius 2.
        return Math.min(Theme.current().radius(), height >= 16 ? 3 : 2);
    }

    /** Draws a button face and returns the ink colour for its content. The face drops by the
     *  press nudge. */
    static int face(final class_332 graphics, final int x, final int y, final int w, final int h,
            final Tone tone, final float hover, final float press, final boolean enabled, final float alpha) {
        final Theme t = Theme.current();
        final Palette p = t.palette();
        // The whole face drops by the rounded press, so an eased press of 0.5 or more moves it
        // down 1px.
        final int py = y + nudge(press);

        if (t.isVanilla()) {
            if (tone != Tone.GHOST) {
                SlateDraw.vanillaButton(graphics, x, py, w, h, enabled ? hover : 0f, enabled, alpha);
            } else if (hover > 0.01f) {
                // a GHOST face fades in with the hover
                SlateDraw.vanillaButton(graphics, x, py, w, h, hover, enabled, alpha * hover);
            }
            // The ink is grey when disabled and -96 when lit. Otherwise it eases from light grey
            // for GHOST, or from -1 for SOLID, toward white.
            final int fg = !enabled ? 0xFFA0A0A0 : tone == Tone.ON ? -96
                    : Colors.lerp(tone == Tone.GHOST ? 0xFFE0E0E0 : -1, 0xFFFFFFFF, hover);
            return Colors.scaleAlpha(fg, alpha);
        }

        final int r = cornerOf(h);
        int fill, border, fg;
        switch (tone) {
            case GHOST -> {
                fill = Colors.lerp(0, p.surfaceHover(), hover);
                border = Colors.lerp(0, p.border(), hover);
                fg = Colors.lerp(p.textMuted(), p.text(), hover);
            }
            case ON -> {
                fill = Colors.lerp(Colors.mix(p.surface(), p.accent(), 0.20f), Colors.mix(p.surface(), p.accent(), 0.32f), hover);
                border = Colors.withAlpha(p.accent(), 0xC0);
                fg = Colors.lerp(Colors.brighten(p.accent(), 0.25f), Colors.brighten(p.accent(), 0.45f), hover);
            }
            default -> {
                fill = Colors.lerp(p.surface(), p.surfaceHover(), hover);
                border = Colors.lerp(p.border(), p.borderStrong(), hover);
                fg = Colors.lerp(p.text(), -1, hover * 0.3f);
            }
        }
        // Disabled overrides any hover tint. GHOST keeps no fill or border, so a disabled ghost
        // button shows only dim ink.
        if (!enabled) {
            // disabled: half-transparent face (none for GHOST), dim ink
            fill = tone == Tone.GHOST ? 0 : Colors.withAlpha(p.surface(), 0x80);
            border = tone == Tone.GHOST ? 0 : Colors.withAlpha(p.border(), 0x80);
            fg = Colors.withAlpha(p.textDim(), 0xB0);
        }
        // Pressing darkens the fill by up to 12%.
        fill = Colors.brighten(fill, -0.12f * press);

        // The shadow fades as the press deepens, so a pressed face looks sunk.
        if (enabled && tone != Tone.GHOST)
            SlateDraw.shadow(graphics, x, py, w, h, Colors.scaleAlpha(p.shadow(), 0.35f * alpha * (1f - press)), r);
        SlateDraw.pixelRound(graphics, x, py, w, h, Colors.scaleAlpha(fill, alpha), r);
        SlateDraw.outline(graphics, x, py, w, h, Colors.scaleAlpha(border, alpha), r);
        return Colors.scaleAlpha(fg, alpha);
    }

    /** The eased press rounded to a whole-pixel drop. */
    static int nudge(final float press) {
        return Math.round(press);
    }

    /** The glyph size for a face of this side. */
    static int glyphSize(final int side) {
        // For example, a side of 20 gets 12, 24 or more gets 16, and anything under 18 gets 8.
        return side >= 24 ? 16 : side >= 18 ? 12 : 8;
    }

    /** Draw a glyph centred in the given box. */
    static void glyph(final class_332 graphics, final Icon icon, final int x, final int y,
            final int w, final int h, final int size, final int color) {
        Icons.draw(graphics, icon, x + (w - size) / 2, y + (h - size) / 2, size, color);
    }

    /** A floating panel around the given rect, grown by pad; edges that come near the screen edge
     *  run past it. */
    static void panelPlate(final class_332 graphics, final int x, final int y, final int w, final int h, final int pad,
            final int screenW, final int screenH, final float alpha) {
        int x0 = x - pad, y0 = y - pad;
        int x1 = x + w + pad, y1 = y + h + pad;
        // hug the screen edge when within 5px of it
        if (x0 <= 5) x0 = -4;
        if (y0 <= 5) y0 = -4;
        if (x1 >= screenW - 5) x1 = screenW + 4;
        if (y1 >= screenH - 5) y1 = screenH + 4;
        SlateDraw.floatingPanel(graphics, x0, y0, x1 - x0, y1 - y0, alpha);
    }

    /** A paper card with a shadow and a bevelled rim: light top and left, dark bottom and right. */
    static void card(final class_332 graphics, final int x, final int y, final int w, final int h) {
        final Theme t = Theme.current();
        final int r = Math.min(t.radius(), 3);
        SlateDraw.shadow(graphics, x, y, w, h, Colors.withAlpha(0, 0x70), r);
        SlateDraw.pixelRound(graphics, x, y, w, h, PAPER, r);
        // The rim lines stop at the corner radius so they do not cross the rounded corners.
        SlateDraw.hline(graphics, x + r, y, w - 2 * r, 0xFFE4E4E4);
        SlateDraw.vline(graphics, x, y + r, h - 2 * r, 0xFFDADADA);
        SlateDraw.hline(graphics, x + r, y + h - 1, w - 2 * r, 0xFF9C9C9C);
        SlateDraw.vline(graphics, x + w - 1, y + r, h - 2 * r, 0xFFA8A8A8);
    }

    /** A small chip face that brightens with hover. */
    static void chip(final class_332 graphics, final int x, final int y, final int w, final int h,
            final float hover) {
        final Palette p = Theme.current().palette();
        SlateDraw.pixelRound(graphics, x, y, w, h, Colors.lerp(p.surface(), p.surfaceHover(), hover), 2);
        SlateDraw.outline(graphics, x, y, w, h, Colors.lerp(p.border(), p.borderStrong(), hover), 2);
    }

    private LookDraw() {
    }
}
