package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * Small pixel shapes and composites shared by the tree screen. Everything is filled rectangles in a fixed pixel grid so
 * that it reads as pixels rather than anti-aliased vectors. The tree's own marks (folds, rails, node plates, rings) are
 * drawn here so they exist in exactly one place.
 */
final class TreePaint {

    // Pixel grids. 'X' is a filled pixel; rows are left to right.
    static final String[] CARET_RIGHT = { "X..", "XX.", "XXX", "XX.", "X.." };
    static final String[] CARET_DOWN = { "XXXXX", ".XXX.", "..X.." };
    static final String[] TICK = { "......X", ".....XX", "X...XX.", "XX.XX..", ".XXX...", "..X...." };
    static final String[] TICK_SMALL = { "....X", "X..XX", "XXXX.", ".XX.." };
    static final String[] DIAMOND = { "..X..", ".XXX.", "XXXXX", ".XXX.", "..X.." };
    static final String[] DIAMOND_HOLLOW = { "..X..", ".X.X.", "X...X", ".X.X.", "..X.." };

    // Collapse and expand: two arrows closing onto a centre line to fold a branch away, and the
    // mirror pair opening out from it to reveal it.
    static final String[] FOLD = { "X...X", ".X.X.", "..X..", ".....", "..X..", ".X.X.", "X...X" };
    static final String[] UNFOLD = { "..X..", ".X.X.", "X...X", ".....", "X...X", ".X.X.", "..X.." };
    static final String[] PLUS = { "..X..", "..X..", "XXXXX", "..X..", "..X.." };
    static final String[] MINUS = { "XXXXX" };
    static final String[] CLOCK = { ".XXX.", "X.X.X", "X.XXX", "X...X", ".XXX." };
    static final String[] CLOCK_SMALL = { ".X.", ".XX", "..." };
    static final String[] LINK = { ".XX.XX.", "X..X..X", ".XX.XX." };
    static final String[] LINK_SMALL = { ".X.X.", "X.X.X", ".X.X." };
    static final String[] DOTS = { "X.X.X" };
    /** A frame: a rim around an empty middle, so the node's own fill shows inside. */
    static final String[] GIVEN = { "XXXXX", "X...X", "X...X", "XXXXX" };

    /** Draws a pixel-grid shape with its top-left corner at (x, y), one rectangle per run of pixels. */
    static void pixels(class_332 g, String[] rows, int x, int y, int color) {
        // A colour whose alpha byte is zero draws nothing, so the whole shape is skipped.
        if (color >>> 24 == 0) return;
        for (int row = 0; row < rows.length; row++) {
            String s = rows[row];
            int from = -1;
            // The loop runs one past the end so a run reaching the last column is still closed and
            // drawn.
            for (int i = 0; i <= s.length(); i++) {
                boolean on = i < s.length() && s.charAt(i) == 'X';
                if (on && from < 0) {
                    from = i;
                } else if (!on && from >= 0) {
                    g.method_25294(x + from, y + row, x + i, y + row + 1, color);
                    from = -1;
                }
            }
        }
    }

    /** {@link #pixels} centred on (cx, cy) rather than drawn from a corner. */
    static void pixelsCentered(class_332 g, String[] rows, int cx, int cy, int color) {
        // Integer halving puts odd sizes one pixel left and up of true centre; a 5 by 3 grid at
        // (10, 10) starts at (8, 9).
        pixels(g, rows, cx - rows[0].length() / 2, cy - rows.length / 2, color);
    }

    static boolean vanilla() {
        return Theme.current().isVanilla();
    }

    // Readable values on both the theme surface and the locked vanilla backdrop.
    static int text() {
        return vanilla() ? 0xFFFFFFFF : Theme.current().palette().text();
    }

    static int muted() {
        return vanilla() ? 0xFFC6C6C6 : Theme.current().palette().textMuted();
    }

    static int dim() {
        return vanilla() ? 0xFF8B8B8B : Theme.current().palette().textDim();
    }

    static int accent() {
        return vanilla() ? 0xFFFFFFFF : Theme.current().palette().accent();
    }

    static int success() {
        return vanilla() ? 0xFF55FF55 : Theme.current().palette().success();
    }

    static int warning() {
        return vanilla() ? 0xFFFFAA00 : Theme.current().palette().warning();
    }

    static int danger() {
        return vanilla() ? 0xFFFF5555 : Theme.current().palette().danger();
    }

    /** Neutral line work for the connectors between rows. */
    static int rail() {
        return vanilla() ? 0x70FFFFFF : Theme.current().palette().borderStrong();
    }

    /** Background colour behind the tree. */
    static int ground() {
        return vanilla() ? 0xFF101010 : Theme.current().palette().bg();
    }

    // --- text ------------------------------------------------------------------------------------------

    static void text(class_332 g, class_5481 text, int x, int y, int color) {
        g.method_51430(SlateDraw.font(), text, x, y, color, vanilla());
    }

    static void text(class_332 g, String text, int x, int y, int color) {
        g.method_51433(SlateDraw.font(), text, x, y, color, vanilla());
    }

    // --- the node box ----------------------------------------------------------------------------------

    /**
     * One 18 by 18 node box: its fill, its border, and an optional ring of colour {@code ring} ({@code 0} for none),
     * drawn dashed or solid. {@code hover} blends towards the hover colours, {@code done} tints it with the success
     * colour, and {@code alpha} fades the whole plate.
     */
    static void plate(class_332 g, int x, int y, float hover, boolean done, int ring, boolean dashed, float alpha) {
        // Below roughly one step of 8-bit alpha the plate would be invisible, so nothing is drawn.
        if (alpha <= 0.004F) return;
        // Everything but the vanilla fallback asks the active Palette for its colours.
        Theme t = Theme.current();
        Palette p = t.palette();
        if (t.isVanilla()) {
            // A vanilla slot-style bezel: dark top and left, bright bottom and right, one flat fill,
            // no rounded corner.
            g.method_25294(x, y, x + 18, y + 18, Colors.scaleAlpha(Colors.lerp(0xFF8B8B8B, 0xFFA8A8A8, hover), alpha));
            // The dark edges stop one pixel short of the far corners, where the bright edges take
            // over, so the two corners that meet read as a bevel.
            g.method_25294(x, y, x + 18 - 1, y + 1, Colors.scaleAlpha(0xFF373737, alpha));
            g.method_25294(x, y, x + 1, y + 18 - 1, Colors.scaleAlpha(0xFF373737, alpha));
            g.method_25294(x + 1, y + 18 - 1, x + 18, y + 18, Colors.scaleAlpha(0xFFFFFFFF, alpha));
            g.method_25294(x + 18 - 1, y + 1, x + 18, y + 18, Colors.scaleAlpha(0xFFFFFFFF, alpha));
            if (done) g.method_25294(x + 1, y + 1, x + 18 - 1, y + 18 - 1,
                    Colors.scaleAlpha(0x5055FF55, alpha));
        } else {
            int fill = Colors.lerp(p.surface(), p.surfaceActive(), hover);
            int border = Colors.lerp(p.border(), p.borderStrong(), hover);
            if (done) {
                fill = Colors.mix(fill, p.success(), 0.14F);
                border = Colors.mix(border, p.success(), 0.45F);
            }
            SlateDraw.pixelRound(g, x, y, 18, 18, Colors.scaleAlpha(fill, alpha), 2);
            // A solid ring on a themed box replaces the border, so the border is drawn only with
            // no ring or a dashed one.
            if (ring == 0 || dashed) SlateDraw.outline(g, x, y, 18, 18, Colors.scaleAlpha(border, alpha),
                    2);
        }
        if (ring == 0) return;
        if (dashed) {
            // Dashed so it reads as "empty, for now" rather than built. Widened by one on every side, so
            // the dashes run around the box rather than over its border.
            dashes(g, x - 1, y - 1, 18 + 2, 18 + 2, 3, 3, 2, 0f, Colors.scaleAlpha(ring, alpha));
        } else if (t.isVanilla()) {
            // Vanilla gets a crisp square line, one pixel off the box.
            SlateDraw.outline(g, x - 1, y - 1, 18 + 2, 18 + 2, Colors.scaleAlpha(ring, alpha), 0);
        } else {
            // Themed: the ring replaces the border on the box itself.
            SlateDraw.outline(g, x, y, 18, 18, Colors.scaleAlpha(ring, alpha), 2);
        }
    }

    // --- the rail -------------------------------------------------------------------------------------

    /** The connector rail: down from the parent, one corner pixel, then across into the child. */
    static void rail(class_332 g, int x, int fromY, int y, int toX, int color) {
        if (color >>> 24 == 0) return;
        // The vertical drop stops one row above y, where the corner pixel sits one column to the
        // right.
        if (y - 1 > fromY) g.method_25294(x, fromY, x + 1, y - 1, color);
        g.method_25294(x + 1, y - 1, x + 2, y, color);
        // The horizontal run starts two columns right of x, so the line steps diagonally through
        // the corner pixel.
        if (toX > x + 2) g.method_25294(x + 2, y, toX, y + 1, color);
    }

    /** The quiet trunk dropping to the last child's rail. */
    static void trunk(class_332 g, int x, int fromY, int toY, int color) {
        if (color >>> 24 == 0 || toY <= fromY) return;
        g.method_25294(x, fromY, x + 1, toY, color);
    }

    /**
     * A lit stretch travelling along one {@link #rail}, measured from the child's end: back along the horizontal run,
     * through the corner pixel, then up the vertical drop. {@code at} is where the head is, in pixels, and the lit part
     * trails {@code length} pixels behind it.
     */
    static void railLight(class_332 g, int x, int fromY, int y, int toX, float at, int length, int color) {
        if (color >>> 24 == 0) return;
        // Path positions count from the child end: 0 to across-1 on the horizontal, across is the
        // corner, and the drop follows upwards.
        int across = Math.max(0, toX - (x + 2));
        int down = Math.max(0, y - 1 - fromY);
        int head = Math.round(at);
        int tail = head - length;

        // The horizontal run, walked leftwards from the child.
        int a0 = Math.max(0, tail);
        // Only the part of the lit window [tail, head) that falls on the horizontal run is drawn
        // there.
        int a1 = Math.min(across, head);
        if (a1 > a0) g.method_25294(toX - a1, y, toX - a0, y + 1, color);

        // The corner pixel.
        if (head > across && tail <= across) g.method_25294(x + 1, y - 1, x + 2, y, color);

        // The vertical drop, walked upwards from the corner.
        int d0 = Math.max(0, tail - across - 1);
        // The drop starts at path position across + 1, so positions are shifted by the horizontal
        // length plus the corner.
        int d1 = Math.min(down, head - across - 1);
        if (d1 > d0) g.method_25294(x, y - 1 - d1, x + 1, y - 1 - d0, color);
    }

    /** Total pixels along {@link #railLight}'s path, so callers can size and move a light without restating the rail's geometry. */
    static int railLength(int x, int fromY, int y, int toX) {
        // Matches railLight's path: horizontal run, one corner pixel, vertical drop; a 10-wide,
        // 5-deep rail gives 8 + 1 + 4 = 13.
        return Math.max(0, toX - (x + 2)) + 1 + Math.max(0, y - 1 - fromY);
    }

    /**
     * Outline walks are cached per size and radius and never evicted.
     */
    private static final Map<Long, int[]> OUTLINES = new HashMap<>();

    /** The pixel outline of a {@code w} by {@code h} rounded rect, as one contiguous clockwise walk starting on the top edge, as (x, y) pairs. */
    private static int[] outline(int w, int h, int radius) {
        // The radius is clamped to half the shorter side so the corners cannot overlap.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        // The key packs w, h and r into one long; it is distinct only while r fits in 16 bits and
        // h in 24.
        return OUTLINES.computeIfAbsent(((long) w << 40) | ((long) h << 16) | r, k -> {
            ArrayList<int[]> px = new ArrayList<>();
            for (int x = r; x < w - r; x++)
                px.add(new int[] { x, 0 }); // top
            for (int i = 1; i <= r; i++)
                px.add(new int[] { w - 1 - (r - i), i }); // top-right corner
            for (int y = r + 1; y < h - r; y++)
                px.add(new int[] { w - 1, y }); // right
            for (int i = 1; i <= r; i++)
                px.add(new int[] { w - 1 - i, h - 1 - (r - i) }); // bottom-right corner
            // The bottom starts at w-r-2 because the bottom-right corner already placed column
            // w-r-1.
            for (int x = w - r - 2; x >= r; x--)px.add(new int[] { x, h - 1 });   // bottom
            for (int i = 1; i <= r; i++)
                px.add(new int[] { r - i, h - 1 - i }); // bottom-left corner
            for (int y = h - r - 2; y > r; y--)px.add(new int[] { 0, y });   // left
            // The top-left corner's start pixel is added on its own so that the loop below can
            // stop one short of the top edge's first pixel.
            if (r > 0) px.add(new int[] { 0, r });
            for (int i = 1; i < r; i++)
                px.add(new int[] { i, r - i }); // top-left corner
            int[] out = new int[px.size() * 2];
            for (int i = 0; i < px.size(); i++) {
                out[i * 2] = px.get(i)[0];
                out[i * 2 + 1] = px.get(i)[1];
            }
            return out;
        });
    }

    /**
     * Marching dashes hugging a rounded rect: {@code on} pixels lit, {@code off} dark, shifted by {@code phase} so they
     * can be animated. Follows the rect's pixel outline ({@link #outline}), merging neighbouring pixels on one row into
     * a single fill.
     */
    static void dashes(class_332 g, int x, int y, int w, int h, int radius, int on, int off, float phase, int color) {
        // Rects narrower than three pixels are skipped.
        if (color >>> 24 == 0 || w < 3 || h < 3) return;
        int[] line = outline(w, h, radius);
        int n = line.length / 2;
        int period = on + off;
        // floorMod keeps the shift in [0, period) even for negative phase, so the dashes keep
        // marching backwards.
        int shift = Math.floorMod(Math.round(phase), period);
        int runX = 0;
        int runY = 0;
        int runLen = 0;
        for (int i = 0; i < n; i++) {
            // Walk position i is lit when its place in the repeating pattern, offset by shift,
            // falls within the first on pixels.
            if (Math.floorMod(i - shift, period) >= on) continue;
            int px = x + line[i * 2];
            int py = y + line[i * 2 + 1];
            if (runLen > 0 && py == runY && px == runX + runLen) runLen++; // extend the horizontal run
            else if (runLen > 0 && py == runY && px == runX - 1) {
                runX--;
                runLen++; // extend backward (walking leftwards)
            } else {
                if (runLen > 0) g.method_25294(runX, runY, runX + runLen, runY + 1, color);
                runX = px;
                runY = py;
                runLen = 1;
            }
        }
        // The last open run is flushed after the loop.
        if (runLen > 0) g.method_25294(runX, runY, runX + runLen, runY + 1, color);
    }

    /** A dashed vertical line from {@code fromY} down to {@code toY}: {@code on} pixels lit, {@code off} dark. */
    static void dashesDown(class_332 g, int x, int fromY, int toY, int on, int off, int color) {
        if (color >>> 24 == 0) return;
        // The final dash is clipped at toY so it never draws past the end.
        for (int y = fromY; y < toY; y += on + off)
            g.method_25294(x, y, x + 1, Math.min(toY, y + on), color);
    }

    // --- the ring ------------------------------------------------------------------------------------

    private static final Map<Integer, int[]> RINGS = new HashMap<>();

    /** The ring pixels (dx, dy), ordered clockwise from twelve o'clock. */
    private static int[] ring(int r) {
        return RINGS.computeIfAbsent(r, k -> {
            ArrayList<int[]> px = new ArrayList<>();
            // Radius plus half a pixel gives rounder discs than the bare radius by taking in
            // pixels whose centres sit just outside it.
            float rr = (r + 0.5f) * (r + 0.5f);
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (dx * dx + dy * dy > rr) continue;
                    // A pixel belongs to the ring when any of its four neighbours falls outside the
                    // disc; that yields a one pixel band.
                    boolean edge = (dx - 1) * (dx - 1) + dy * dy > rr || (dx + 1) * (dx + 1) + dy * dy > rr
                            || dx * dx + (dy - 1) * (dy - 1) > rr || dx * dx + (dy + 1) * (dy + 1) > rr;
                    if (edge) px.add(new int[] { dx, dy });
                }
            }
            // Sorting by angle turns the band into a clockwise walk, so a fraction of the list is
            // a fraction of the dial.
            px.sort((a, b) -> Double.compare(clock(a[0], a[1]), clock(b[0], b[1])));
            int[] out = new int[px.size() * 2];
            for (int i = 0; i < px.size(); i++) {
                out[i * 2] = px.get(i)[0];
                out[i * 2 + 1] = px.get(i)[1];
            }
            return out;
        });
    }

    private static double clock(int x, int y) {
        // atan2(x, -y) swaps the usual arguments so straight up gives zero and angles grow towards
        // the right.
        double a = Math.atan2(x, -y); // zero at twelve o'clock, increasing clockwise
        return a < 0 ? a + Math.PI * 2 : a;
    }

    /**
     * Draws the first {@code fraction} of a pixel ring centred on (cx, cy), clockwise from the top, which is how dials
     * read time passing.
     */
    static void ring(class_332 g, int cx, int cy, int r, float fraction, int color) {
        if (color >>> 24 == 0 || r < 1 || fraction <= 0f) return;
        int[] px = ring(r);
        int n = px.length / 2;
        // The fraction is clamped to [0, 1] and rounded to a whole number of ring pixels.
        int upTo = Math.min(n, Math.round(n * class_3532.method_15363(fraction, 0f, 1f)));
        for (int i = 0; i < upTo; i++) {
            int x = cx + px[i * 2];
            int y = cy + px[i * 2 + 1];
            g.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /** Marching dashes around a pixel ring: {@code on}/{@code off} repeating, shifted by {@code phase}. The ring form of {@link #dashes}. */
    static void ringDashes(class_332 g, int cx, int cy, int r, int on, int off, float phase, int color) {
        if (color >>> 24 == 0 || r < 1) return;
        int[] px = ring(r);
        int n = px.length / 2;
        int period = on + off;
        int shift = Math.floorMod(Math.round(phase), period);
        for (int i = 0; i < n; i++) {
            if (Math.floorMod(i - shift, period) >= on) continue;
            int x = cx + px[i * 2];
            int y = cy + px[i * 2 + 1];
            g.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * A flat progress bar: a track with the filled portion along its left. Any positive fraction lights at least one
     * pixel.
     */
    static void bar(class_332 g, int x, int y, int w, int h, float fraction, int track, int lit) {
        if (w <= 0) return;
        g.method_25294(x, y, x + w, y + h, track);
        // Any positive fraction lights at least one pixel, so a little progress never shows as
        // none.
        int fw = fraction <= 0f ? 0 : Math.max(1, Math.min(w, Math.round(w * fraction)));
        if (fw > 0) g.method_25294(x, y, x + fw, y + h, lit);
    }

    /**
     * A small status badge: a dark-rimmed disc in {@code color} with {@code mark} drawn on it in the same dark ink.
     */
    static void badge(class_332 g, int cx, int cy, int color, String[] mark, float alpha) {
        int ink = Colors.scaleAlpha(0xFF101010, alpha);
        // The radius-4 dark disc under a radius-3 coloured one leaves a one pixel rim.
        SlateDraw.pixelCircle(g, cx, cy, 4, ink);
        SlateDraw.pixelCircle(g, cx, cy, 3, Colors.scaleAlpha(color, alpha));
        pixelsCentered(g, mark, cx, cy, ink);
    }

    private TreePaint() {}
}
