package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;

import net.minecraft.class_1921;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the info overlay's fills, text and icons straight into the GUI's buffers. When the font's white texel is known, fills go
 * through the same render type as the text; otherwise they use the game's plain colour type.
 */
final class HudCanvas {

    /** Fills drawn through the white texel with a lower alpha than this are skipped. */
    static final int FAINTEST = 0x1A;

    /** The pose panels are drawn in, and a scratch copy for scaled text. */
    private static final Matrix4f LOCAL = new Matrix4f(), SCALED = new Matrix4f();
    /** Scratch for moving a corner through the pose. */
    private static final Vector3f AT = new Vector3f();

    /** The icon atlas: 256 wide, 16 per row of icons. */
    private static final float ATLAS_W = 256, ATLAS_H = Icon.rows() * 16;

    /** Live only between {@link #begin} and {@link #end}. */
    private static class_4597.class_4598 source;
    private static class_4588 fills, icons;
    /** The icon atlas's render type, an unsorted copy when one can be made. */
    private static class_1921 iconType;
    /** Whether fills are drawn through the font's white texel. */
    private static boolean single;
    /** The font's white texel. */
    private static float whiteU, whiteV;
    /**
     * Render types baked text still has to draw in, swept one at a time after the first pass. When more turn up than fit,
     * {@code mixed} is set and all the rest is drawn in a single sweep.
     */
    private static final class_1921[] OTHER = new class_1921[8];
    private static int others;
    private static int sweep = -1;
    private static boolean mixed;

    private HudCanvas() {
    }

    /** Starts a frame's drawing at {@code x, y}, with {@code unit} screen units per panel unit. */
    static void begin(class_332 g, class_327 font, float x, float y, float unit) {
        // Panel units map into screen space through the GUI's current pose, then the offset, then
        // the scale.
        LOCAL.set(g.method_51448().method_23760().method_23761())
            .translate(x, y, 0).scale(unit, unit, 1);
        source = g.method_51450();
        fills = null;
        icons = null;
        others = 0; sweep = -1; mixed = false;
        // The white texel is looked up at the start of every frame, since a reload or a failure
        // can change it.
        single = BakedText.white(font);
        if (single) {
            whiteU = BakedText.whiteU();
            whiteV = BakedText.whiteV();
        }
    }

    static void end() {
        source = null;
        fills = icons = null;
    }

    /** Opens the buffer fills go to: the font's white-texel type when known, otherwise the game's plain colour type. */
    static void flat() {
        fills = source.getBuffer(single ? BakedText.whiteType() : class_1921.method_51784());
    }

    /** A filled rectangle; through the white texel, fills fainter than {@link #FAINTEST} are skipped. */
    static void rect(int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        if (single) {
            // Very faint fills are left out entirely when drawn through the text type.
            if ((argb >>> 24) < FAINTEST) return;

            // Corners go counter-clockwise from the top left, the order quads are drawn in.
            textured(x, y, argb);
            textured(x, y + h, argb);
            textured(x + w, y + h, argb);
            textured(x + w, y, argb);
            return;
        }
        plain(x, y, argb);
        plain(x, y + h, argb);
        plain(x + w, y + h, argb);
        plain(x + w, y, argb);
    }

    private static void plain(float x, float y, int argb) {
        LOCAL.transformPosition(x, y, 0, AT);
        fills.method_22912(AT.x, AT.y, AT.z).method_39415(argb);
    }

    private static void textured(float x, float y, int argb) {
        LOCAL.transformPosition(x, y, 0, AT);
        fills.method_22912(AT.x, AT.y, AT.z)
            .method_39415(argb).method_22913(whiteU, whiteV).method_60803(BakedText.FULL_BRIGHT);
    }

    /** A separator line. */
    static void hline(int x, int y, int w, int argb) {
        rect(x, y, w, 1, argb);
    }

    /** A filled rectangle whose corners are rounded in whole-unit steps. */
    static void pixelRound(int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        // The radius is clamped to half the shorter side, so opposite corners never overlap.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (r == 0) {
            rect(x, y, w, h, argb);
            return;
        }
        // The middle band, then one row per step at top and bottom, each inset one unit less than
        // the row before.
        rect(x, y + r, w, h - 2 * r, argb);
        for (int i = 0; i < r; i++) {
            int inset = r - i;
            rect(x + inset, y + i, w - 2 * inset, 1, argb);
            rect(x + inset, y + h - 1 - i, w - 2 * inset, 1, argb);
        }
    }

    /** A rectangle's border, one unit wide, following the same stepped corners as its fill. */
    static void outline(int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        // Top, bottom, left and right edges between the corners.
        rect(x + r, y, w - 2 * r, 1, argb);
        rect(x + r, y + h - 1, w - 2 * r, 1, argb);
        rect(x, y + r, 1, h - 2 * r, argb);
        rect(x + w - 1, y + r, 1, h - 2 * r, argb);
        // One pixel per step of each corner.
        for (int i = 1; i <= r; i++) {
            int px = r - i, py = i - 1;
            rect(x + px, y + py + 1, 1, 1, argb);
            rect(x + w - 1 - px, y + py + 1, 1, 1, argb);
            rect(x + px, y + h - 2 - py, 1, 1, argb);
            rect(x + w - 1 - px, y + h - 2 - py, 1, 1, argb);
        }
    }

    /**
     * A drop shadow two units down and right of a rounded rectangle, drawn only where the rectangle itself does not cover it.
     * Rows with the same spans are merged into one fill.
     */
    static void shadow(int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        // The run being merged: its first row and its left and right spans.
        int runY = y + 2, la = 0, ra = 0, lb = 0, rb = 0;
        // The loop runs one row past the last so the final run is always flushed.
        for (int yy = y + 2; yy <= y + h + 2; yy++) {
            // This row's spans: the shadow sticking out left and right of the rectangle, or all of it below the rectangle.
            int a0 = 0, b0 = 0, a1 = 0, b1 = 0;
            // Rows covered by the rectangle show shadow only at the stepped edges; the two rows
            // below it show the whole shadow row.
            if (yy < y + h + 2) {
                int so = inset(yy - y - 2, h, r);
                int ox0 = x + 2 + so, ox1 = x + 2 + w - so;
                if (yy < y + h) {
                    int sp = inset(yy - y, h, r);
                    int px0 = x + sp, px1 = x + w - sp;
                    if (ox0 < px0) { a0 = ox0; b0 = Math.min(ox1, px0); }
                    if (ox1 > px1) { a1 = Math.max(ox0, px1); b1 = ox1; }
                }
                else {
                    a1 = ox0; b1 = ox1;
                }
            }
            // The spans changed, or the last row is past: draw the run so far.
            if (yy == y + h + 2 || a0 != la || b0 != ra || a1 != lb || b1 != rb) {
                // A run of zero rows is not drawn.
                if (yy > runY) {
                    if (ra > la) rect(la, runY, ra - la, yy - runY, argb);
                    if (rb > lb) rect(lb, runY, rb - lb, yy - runY, argb);
                }
                runY = yy;
                la = a0; ra = b0; lb = a1; rb = b1;
            }
        }
    }

    /** How far row {@code i} of an {@code h}-high rectangle with {@code r}-stepped corners is inset: zero between the corners. */
    private static int inset(int i, int h, int r) {
        if (i < r) return r - i;
        // Rows in the bottom corner mirror the top ones: the last row is inset by r.
        if (i >= h - r) return r - (h - 1 - i);
        return 0;
    }

    /** A string at unit scale. */
    static void word(class_327 font, Seg seg, int x, int y, int argb, boolean shadow) {
        word(font, seg, x, y, 1, argb, shadow);
    }

    /**
     * A string at an integer scale. During a sweep only the baked string's remaining runs are drawn; otherwise the baked string,
     * or, when it cannot be baked, the string straight through the font.
     */
    static void word(class_327 font, Seg seg, int x, int y, int sz, int argb, boolean shadow) {
        if (sweep >= 0) {
            // With more types than fit, the single sweep passes null and draws every non-white run
            // at once.
            seg.baked.emitRest(seg.s, source, LOCAL, x, y, sz, argb, shadow, mixed ? null : OTHER[sweep]);
            return;
        }
        else if (single && seg.baked.emit(font, seg.s, source, LOCAL, x, y, sz, argb, shadow)) {
            return;
        }
        // At unit scale the shared pose is used directly; otherwise a scaled copy is placed at x,
        // y and the text drawn at its origin.
        Matrix4f at = sz == 1 ? LOCAL : SCALED.set(LOCAL).translate(x, y, 0).scale(sz, sz, 1);
        float tx = sz == 1 ? x : 0, ty = sz == 1 ? y : 0;
        font.method_27521(seg.s, tx, ty, argb, shadow, at, source, class_327.class_6415.field_33993, 0, BakedText.FULL_BRIGHT);
    }

    /** Notes a render type baked text still has to draw in during the sweep. */
    static void later(class_1921 texture) {
        if (mixed) return;
        for (int i = 0; i < others; i++) {
            if (OTHER[i] == texture) return;
        }
        // A ninth distinct type switches to mixed, and no more types are noted after that.
        if (others < OTHER.length) OTHER[others++] = texture;
        else mixed = true;
    }

    /** Advances the sweep to the next noted render type, or to the single pass when mixed; false, and the sweep ends, when done. */
    static boolean nextTexture() {
        sweep++;
        // Mixed gives exactly one sweep; otherwise one sweep per noted type.
        if (mixed ? sweep == 0 : sweep < others) return true;
        sweep = -1;
        return false;
    }

    /** Resources were reloaded: the icon render type is made again. */
    static void reloaded() {
        iconType = null;
    }

    /** Opens the buffer icons are drawn into this frame. */
    static void icons() {
        if (iconType == null) {
            class_1921 text = class_1921.method_23028(Icons.ATLAS);
            // The unsorted copy when one can be made, else the atlas's own text type.
            var unsorted = BakedText.unsorted(text);
            iconType = unsorted != null ? unsorted : text;
        }
        icons = source.getBuffer(iconType);
    }

    /** A 16-pixel atlas icon drawn as a square {@code size} wide; skipped when too faint or when no icon buffer is open. */
    static void icon(Icon icon, float x, float y, float size, int argb) {
        if (icons == null || (argb >>> 24) < FAINTEST) return;
        // The icon's pixel offsets become atlas coordinates; each icon covers 16 pixels each way.
        float u0 = icon.u() / ATLAS_W, v0 = icon.v() / ATLAS_H;
        float u1 = (icon.u() + 16) / ATLAS_W, v1 = (icon.v() + 16) / ATLAS_H;
        glyph(x, y, u0, v0, argb);
        glyph(x, y + size, u0, v1, argb);
        glyph(x + size, y + size, u1, v1, argb);
        glyph(x + size, y, u1, v0, argb);
    }

    private static void glyph(float x, float y, float u, float v, int argb) {
        LOCAL.transformPosition(x, y, 0, AT);
        icons.method_22912(AT.x, AT.y, AT.z).method_39415(argb).method_22913(u, v).method_60803(BakedText.FULL_BRIGHT);
    }
}
