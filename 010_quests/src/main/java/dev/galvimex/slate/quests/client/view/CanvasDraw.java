package dev.galvimex.slate.quests.client.view;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementWidgetType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Drawing primitives for the canvas: shape fills, rims, rings, lines, dashes, currents, arrows
 * and the vanilla advancement frames. Shapes and rims are integer pixel spans turned into
 * {@link net.minecraft.client.gui.GuiGraphics#fill} calls; diagonal lines, dashes, currents and
 * arrows are drawn as fills in a rotated and scaled pose.
 *
 * <p>Shape work is memoized per (shape, size), so repeated silhouettes cost one table lookup.
 */
public final class CanvasDraw {

    /** Per-row half-open [start, end) x-spans of a shape of radius r, indexed by row + r. */
    private static final Map<Long, int[][]> SPANS = new HashMap<>();

    /** Rim pixels of a shape at a radius, ordered clockwise from the top. */
    private static final Map<Long, int[]> RIMS = new HashMap<>();

    /** Dark ink color (0xFF2B2622). */
    public static final int ADVANCEMENT_INK = 0xFF2B2622;

    /** Runs {@code drawing} inside one managed draw, so its fills are flushed together. */
    public static void batch(GuiGraphics g, Runnable drawing) {
        g.drawManaged(drawing);
    }

    /** Closes the current depth layer so later draws render above earlier ones regardless of
     *  z-order: a flush followed by a depth-buffer clear. */
    public static void layer(GuiGraphics g) {
        g.flush();
        // 256 is the depth-buffer bit, so only depth is cleared and the colour already drawn stays
        // on screen.
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /** A filled silhouette of radius {@code r} at the origin. */
    public static void shape(GuiGraphics g, Quest.Shape shape, int r, int color) {
        // An alpha byte of zero would draw nothing, so the span lookup and fills are skipped; the
        // same check guards every primitive below.
        if (r <= 0 || color >>> 24 == 0) return;
        rows(g, spans(shape, r), r, 0, 2 * r + 1, color);
    }

    /** Two-tone fill: {@code border} pixels all around the silhouette, {@code fill} inside it. */
    public static void shape(GuiGraphics g, Quest.Shape shape, int r, int fill, int border) {
        shape(g, shape, r, border);
        // The inner silhouette is one pixel smaller and is painted over the border, so the border
        // shows as a one-pixel band all around it.
        shape(g, shape, r - 1, fill);
    }

    /** The top {@code rows} rows of a silhouette. */
    public static void shapeTop(GuiGraphics g, Quest.Shape shape, int r, int rows, int color) {
        if (r <= 0 || rows <= 0 || color >>> 24 == 0) return;
        // The row count is capped at the silhouette's height, 2r+1, so a large value draws the
        // whole shape.
        rows(g, spans(shape, r), r, 0, Math.min(2 * r + 1, rows), color);
    }

    private static void rows(GuiGraphics g, int[][] spans, int r, int y0, int y1, int color) {
        // Merge consecutive identical rows into one tall fill — silhouettes are mostly boxes.
        int start = y0;
        // The loop runs to y1 inclusive so that the final run of identical rows is flushed when y
        // reaches y1.
        for (int y = y0 + 1; y <= y1; y++) {
            if (y >= y1 || !same(spans[y], spans[start])) {
                int[] s = spans[start];
                // Spans are stored as pairs, so an odd trailing entry is ignored; an empty row
                // draws nothing but still ends a run.
                for (int i = 0; i + 1 < s.length; i += 2)
                    g.fill(s[i], start - r, s[i + 1], y - r, color);
                start = y;
            }
        }
    }

    /**
     * The outline boundary of a silhouette. {@code upTo} in [0, 1] draws only the first portion
     * of the rim, clockwise from the top.
     */
    public static void rim(GuiGraphics g, Quest.Shape shape, int r, float upTo, int color) {
        // At r of one or less the shape has no interior, so every pixel would be rim; such shapes
        // are skipped.
        if (r <= 1 || upTo <= 0f || color >>> 24 == 0) return;
        int[] pix = rim(shape, r);
        // The pixel count rounds to the nearest pixel: a rim of 40 pixels with upTo 0.5 draws its
        // first 20, clockwise from the top.
        int count = Math.min(pix.length / 2, Math.round(pix.length / 2f * Mth.clamp(upTo, 0f, 1f)));
        run(g, pix, 0, count, color);
    }

    /**
     * The outline boundary as {@code on}-px dashes every {@code period} px, shifted by {@code phase}
     * boundary pixels; advancing the phase animates it.
     */
    public static void rimDashes(GuiGraphics g, Quest.Shape shape, int r, int period, int on, float phase, int color) {
        if (r <= 1 || period <= 0 || color >>> 24 == 0) return;
        int[] pix = rim(shape, r);
        int n = pix.length / 2;
        // Only the whole part of the phase counts, so the dashes move in one-pixel steps; floorMod
        // keeps a negative phase within [0, period).
        int shift = Math.floorMod((int) phase, period);
        for (int i = 0; i < n; i++) {
            // If on is at least period, every rim pixel is drawn; if on is zero or less, none is.
            if (Math.floorMod(i - shift, period) < on) {
                int px = pix[i * 2], py = pix[i * 2 + 1];
                g.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    private static void run(GuiGraphics g, int[] pix, int a, int b, int color) {
        // Horizontally adjacent pixels sharing a row fill as one span — the rim batches like a shape.
        int i = a;
        while (i < b) {
            int y = pix[i * 2 + 1], x0 = pix[i * 2], x1 = x0, j = i + 1;
            while (j < b && pix[j * 2 + 1] == y && Math.abs(pix[j * 2] - x1) == 1) x1 = pix[(j++) * 2];
            g.fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
            i = j;
        }
    }

    /** Scale factor for content drawn inside a shape so it stays within the silhouette; shapes
     *  not listed fill their whole box. */
    public static float inscribed(Quest.Shape shape) {
        return switch (shape) {
            case ROUNDED -> 0.92f;
            case OCTAGON -> 0.92f;
            case HEXAGON -> 0.85f;
            case PENTAGON, SHIELD -> 0.78f;
            case GEAR -> 0.76f;
            case HEART -> 0.62f;
            case DIAMOND -> 0.70f;
            // This is the star's polygon, the 10 points passed to polygon() with an inner radius
            // of 0.5.
            case STAR -> 0.48f;    // outer radius 1.0, inner 0.5 — the bounding square is mostly air
            default -> 1.0f;
        };
    }

    private static boolean same(int[] a, int[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    private static int[][] spans(Quest.Shape shape, int r) {
        // The key packs the ordinal into the high 32 bits and r into the low bits. r is
        // non-negative whenever a shape is drawn, so the two parts never overlap. The caches are
        // plain HashMaps, so these calls are meant for the render thread only.
        return SPANS.computeIfAbsent((long) shape.ordinal() << 32 | r, k -> build(shape, r));
    }

    private static int[] rim(Quest.Shape shape, int r) {
        return RIMS.computeIfAbsent((long) shape.ordinal() << 32 | r, k -> buildRim(shape, r));
    }

    private static int[] buildRim(Quest.Shape shape, int r) {
        int size = 2 * r + 1;
        // The padding ring stays false, so a pixel on the outer edge of the grid counts as rim
        // without any bounds checks.
        boolean[][] in = new boolean[size + 2][size + 2];  // 1px border for the neighbor test
        int[][] spans = spans(shape, r);
        for (int row = 0; row < size; row++) {
            int[] s = spans[row];
            for (int i = 0; i + 1 < s.length; i += 2)
                for (int x = s[i]; x < s[i + 1]; x++)
                    if (x >= -r && x <= r) in[row + 1][x + r + 1] = true;
        }
        List<int[]> pix = new ArrayList<>();
        for (int y = 1; y <= size; y++) {
            for (int x = 1; x <= size; x++) {
                if (!in[y][x]) continue;
                boolean edge = false;
                // Neighbours are tested in all eight directions, so the rim is closed under
                // diagonal adjacency as well.
                for (int dy = -1; dy <= 1 && !edge; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if (!in[y + dy][x + dx]) { edge = true; break; }
                if (edge) pix.add(new int[]{x - r - 1, y - r - 1});
            }
        }
        // Clockwise from 12 o'clock (standard screen coords: +y is down).
        pix.sort(java.util.Comparator.comparingDouble(p -> clock(p[0], p[1])));
        int[] out = new int[pix.size() * 2];
        for (int i = 0; i < pix.size(); i++) { out[i * 2] = pix.get(i)[0]; out[i * 2 + 1] = pix.get(i)[1]; }
        return out;
    }

    private static double clock(int x, int y) {
        // Angle zero points straight up and grows clockwise because y points down: (1,0) gives π/2
        // and (0,1) gives π.
        double a = Math.atan2(x, -y);
        return a < 0 ? a + Math.PI * 2 : a;
    }

    private static int[][] build(Quest.Shape shape, int r) {
        int[][] rows = new int[2 * r + 1][];
        switch (shape) {
            case SQUARE -> { for (int y = -r; y <= r; y++) rows[y + r] = span(r); }
            case ROUNDED -> {
                // The corner cut is about a third of r but at least 1; for r = 10, c = 3, so the
                // top row is 3 pixels narrower on each side.
                int c = Math.max(1, Math.round(r * 0.34f));
                for (int y = -r; y <= r; y++) rows[y + r] = span(r - Math.max(0, c - (r - Math.abs(y))));
            }
            case DIAMOND -> { for (int y = -r; y <= r; y++) rows[y + r] = span(r - Math.abs(y)); }
            case HEXAGON -> polygon(rows, r, 6, 0f, 1f, 1f);
            case PENTAGON -> polygon(rows, r, 5, -90f, 1f, 1f);
            case OCTAGON -> {
                for (int y = -r; y <= r; y++)
                    rows[y + r] = span(Math.min(r, Math.round(r * 1.4142f) - Math.abs(y)));
            }
            case STAR -> polygon(rows, r, 10, -90f, 1f, 0.5f);
            case SHIELD -> {
                int yc = Math.round(r * 0.15f);
                for (int y = -r; y <= r; y++)
                    rows[y + r] = span(y <= yc ? r : Math.round(r * (1f - (y - yc) / (float) (r - yc))));
            }
            case HEART -> { for (int y = -r; y <= r; y++) rows[y + r] = heartRow(y, r); }
            case GEAR -> {
                float body = r * 0.78f;
                for (int y = -r; y <= r; y++) rows[y + r] = toothRow(y, r, body);
            }
            // Every row is empty, so NONE draws nothing, and buildRim returns no pixels for it.
            case NONE -> { for (int y = -r; y <= r; y++) rows[y + r] = new int[0]; }
            default -> {
                for (int y = -r; y <= r; y++) {
                    // +0.35: solid through the 2x2 corners so rings and dots don't read pinched.
                    int dx = (int) Math.floor(Math.sqrt((r + 0.35f) * (r + 0.35f) - (float) y * y));
                    rows[y + r] = span(dx);
                }
            }
        }
        return rows;
    }

    /** The cog: a disc with teeth every 45 degrees. */
    private static int[] toothRow(int y, int r, float body) {
        ArrayList<Integer> out = new ArrayList<>();
        int start = Integer.MIN_VALUE;
        // The scan runs one column past r, where the cell is always off, so a span still open at
        // the right edge gets closed.
        for (int x = -r; x <= r + 1; x++) {
            boolean on = false;
            if (x <= r) {
                float d = Mth.sqrt((float) (x * x + y * y));
                if (d <= body) {
                    on = true;
                } else if (d <= r + 0.3f) {
                    float k = (float) (Math.atan2(y, x) / (Math.PI / 4));
                    // A pixel between body and r+0.3 is a tooth when its angle is within 0.27 of a
                    // multiple of 45°, which makes eight teeth.
                    on = Math.abs(k - Math.round(k)) < 0.27f;
                }
            }
            if (on && start == Integer.MIN_VALUE) start = x;
            else if (!on && start != Integer.MIN_VALUE) {
                out.add(start);
                out.add(x);
                start = Integer.MIN_VALUE;
            }
        }
        int[] row = new int[out.size()];
        for (int i = 0; i < row.length; i++) row[i] = out.get(i);
        return row;
    }

    /** The heart curve solved per row: lobes up top, convex point at the bottom. */
    private static int[] heartRow(int y, int r) {
        ArrayList<Integer> out = new ArrayList<>();
        // v maps the row into curve space, shifted up by 0.12 and flipped so that +y on screen
        // points down the heart.
        float v = 0.12f - y * 1.12f / Math.max(1, r);
        int start = Integer.MIN_VALUE;
        for (int x = -r; x <= r + 1; x++) {
            boolean on = false;
            if (x <= r) {
                float u = x * 1.14f / Math.max(1, r);
                float h = u * u + v * v - 1f;
                // This is the implicit heart curve (u²+v²−1)³ − u²v³ ≤ 0.
                on = h * h * h - u * u * v * v * v <= 0f;
            }
            if (on && start == Integer.MIN_VALUE) start = x;
            else if (!on && start != Integer.MIN_VALUE) {
                out.add(start);
                out.add(x);
                start = Integer.MIN_VALUE;
            }
        }
        int[] row = new int[out.size()];
        for (int i = 0; i < row.length; i++) row[i] = out.get(i);
        return row;
    }

    private static int[] span(int half) {
        return half < 0 ? new int[0] : new int[]{-half, half + 1};
    }

    private static void polygon(int[][] rows, int r, int corners, float phaseDeg, float outer, float inner) {
        float[] px = new float[corners], py = new float[corners];
        for (int i = 0; i < corners; i++) {
            double a = Math.toRadians(phaseDeg + 360.0 * i / corners);
            // Outward nudge: pointed vertices and diagonal edges otherwise bite real corners,
            // pinching the silhouette where layered fills should meet solidly.
            float rad = (r + 0.4f) * (i % 2 == 0 ? outer : inner);
            px[i] = (float) Math.cos(a) * rad;
            py[i] = (float) Math.sin(a) * rad;
        }
        for (int y = -r; y <= r; y++) {
            ArrayList<Float> hits = new ArrayList<>();
            for (int i = 0; i < corners; i++) {
                int j = (i + 1) % corners;
                float y0 = py[i], y1 = py[j];
                // The half-open test counts a vertex shared by two edges only once, so hits stay
                // paired; horizontal edges are skipped.
                if (y0 == y1 || y < Math.min(y0, y1) || y >= Math.max(y0, y1)) continue;
                hits.add(px[i] + (y - y0) / (y1 - y0) * (px[j] - px[i]));
            }
            hits.sort(Float::compare);
            int[] span = new int[hits.size() / 2 * 2];
            for (int i = 0; i + 1 < hits.size(); i += 2) {
                span[i] = Math.round(hits.get(i));
                // Each span is at least one pixel wide, and the right end becomes exclusive.
                span[i + 1] = Math.max(span[i] + 1, Math.round(hits.get(i + 1)) + 1);
            }
            rows[y + r] = span;
        }
    }

    /**
     * Draws a circle ring. Unlike {@link #shape} (a solid silhouette), this is hollow: only the
     * boundary band is filled.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float radius, int color) {
        if (radius < 1f || color >>> 24 == 0) return;
        int r = Math.round(radius);
        int ox = Math.round(cx), oy = Math.round(cy);
        // Despite its name this holds the radius plus 0.5, and it is squared below.
        float rSq = r + 0.5f;
        int prevDx = -1;
        // Scan one quadrant and mirror — only fill the boundary band (not the solid interior).
        for (int yy = -r; yy <= 0; yy++) {
            int dx = (int) Math.floor(Math.sqrt(rSq * rSq - (float) yy * yy));
            // Each row fills only the pixels beyond the previous row's half-width, plus one pixel,
            // so the band stays joined. The top row, and any row that does not widen, is filled
            // solid.
            int start = (prevDx < 0) ? 0 : Math.min(dx, prevDx + 1);
            int w = dx - start + 1;
            if (start == 0) {
                g.fill(ox - dx, oy + yy, ox + dx + 1, oy + yy + 1, color);
                // At yy = 0 the mirrored row would be the same row, so it is not drawn twice.
                if (yy != 0)
                    g.fill(ox - dx, oy - yy, ox + dx + 1, oy - yy + 1, color);
            } else {
                g.fill(ox - dx, oy + yy, ox - dx + w, oy + yy + 1, color);
                g.fill(ox + start, oy + yy, ox + dx + 1, oy + yy + 1, color);
                if (yy != 0) {
                    g.fill(ox - dx, oy - yy, ox - dx + w, oy - yy + 1, color);
                    g.fill(ox + start, oy - yy, ox + dx + 1, oy - yy + 1, color);
                }
            }
            prevDx = dx;
        }
    }

    // ── edge primitives ─────────────────────────────────────────────────────────

    /** Fills a line from {@code (x1,y1)} to {@code (x2,y2)} of {@code width} pixels. H/V lines use
     *  integer fills; diagonals rotate+scale filled rects. */
    public static void line(GuiGraphics g, float x1, float y1, float x2, float y2, float width, int color) {
        if (color >>> 24 == 0) return;
        float dx = x2 - x1, dy = y2 - y1;
        if (Math.abs(dy) < 0.01f) {  // horizontal
            int w = Math.max(1, Math.round(width));
            // The line is centred on y1 using its rounded width, so width 3 at y 10 covers rows 9
            // to 11.
            int y = Math.round(y1 - w / 2f);
            g.fill(Math.round(Math.min(x1, x2)), y, Math.round(Math.max(x1, x2)), y + w, color);
        } else if (Math.abs(dx) < 0.01f) {  // vertical
            int w = Math.max(1, Math.round(width));
            int x = Math.round(x1 - w / 2f);
            g.fill(x, Math.round(Math.min(y1, y2)), x + w, Math.round(Math.max(y1, y2)), color);
        } else {  // diagonal
            float len = Mth.sqrt(dx * dx + dy * dy);
            if (len < 0.5f) return;
            g.pose().pushPose();
            g.pose().translate(x1, y1, 0);
            g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
            // Fills take integers, so the pose is scaled to one tenth to give sub-pixel length and
            // thickness; lengths are therefore multiplied by 10. The half-height of width×5 gives
            // a full thickness of width.
            g.pose().scale(0.1f, 0.1f, 1f);
            int h = Math.max(1, Math.round(width * 5f));
            g.fill(0, -h, Math.round(len * 10f), h, color);
            g.pose().popPose();
        }
    }

    /** A dashed run along a segment — {@code dash}px on, {@code gap}px off, shifted forward by
     *  {@code phase}px. */
    public static void dashes(GuiGraphics g, float x1, float y1, float x2, float y2,
                              float width, float dash, float gap, float phase, int color) {
        if (color >>> 24 == 0) return;
        float dx = x2 - x1, dy = y2 - y1, len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.5f || dash <= 0f) return;
        float cycle = dash + Math.max(0f, gap);
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.pose().scale(0.1f, 0.1f, 1f);
        int w = Math.max(1, Math.round(width * 5f));
        // The first dash starts one cycle before zero, so a dash already in progress at the start
        // is drawn clipped rather than left out.
        float start = ((phase % cycle) + cycle) % cycle - cycle;  // start one period back
        for (float t = start; t < len; t += cycle) {
            float a = Math.max(0f, t), b = Math.min(len, t + dash);
            if (b > a) g.fill(Math.round(a * 10f), -w, Math.round(b * 10f), w, color);
        }
        g.pose().popPose();
    }

    /**
     * Pulses travelling along the line every {@code every}px, each made of three segments with
     * falling alpha over a {@code tail}px wake, shifted forward by {@code phase}px.
     */
    public static void current(GuiGraphics g, float x1, float y1, float x2, float y2,
                               float width, float tail, float every, float phase, int color) {
        if (color >>> 24 == 0) return;
        float dx = x2 - x1, dy = y2 - y1, len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 2f || every <= 0f) return;
        int alpha = color >>> 24;
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.pose().scale(0.1f, 0.1f, 1f);
        int w = Math.max(1, Math.round(width * 5f));
        float seg = tail / 3f;
        float pos = (phase % every + every) % every;
        // A pulse is still drawn while its tail overlaps the segment, so pulses slide in and out
        // at the ends.
        while (pos - tail < len) {
            for (int i = 0; i < 3; i++) {
                float a = Math.max(0f, pos - (i + 1) * seg), b = Math.min(len, pos - i * seg);
                if (b <= a) continue;
                // The segments fade by 34% each: alpha 255 gives 255, 168 and 82.
                int seaA = Math.round(alpha * (1f - i * 0.34f));
                g.fill(Math.round(a * 10f), -w, Math.round(b * 10f), w, seaA << 24 | (color & 0xFFFFFF));
            }
            pos += every;
        }
        g.pose().popPose();
    }

    /** An arrowhead pointing along {@code (dx,dy)} from {@code (x,y)}, rotated pivot+scale fill. */
    public static void arrow(GuiGraphics g, float x, float y, float dx, float dy,
                             float size, float width, int color) {
        if (color >>> 24 == 0) return;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.pose().scale(0.1f, 0.1f, 1f);
        // Each step is one pixel long going back from the tip and grows wider, which forms a
        // tapered head; at least two steps are drawn.
        int steps = Math.max(2, Math.round(size));
        for (int i = 0; i < steps; i++) {
            int h = Math.round((i + 0.5f) * width * 5f * 0.9f);
            g.fill(-i * 10 - 10, -h, -i * 10, h, color);
        }
        g.pose().popPose();
    }

    /** An orthogonal elbow path: horizontal from start to an x-midpoint, vertical to the end's row,
     *  horizontal to the end. */
    public static void elbow(GuiGraphics g, float x1, float y1, float x2, float y2,
                             float width, int color) {
        float midX = (x1 + x2) / 2;
        line(g, x1, y1, midX, y1, width, color);
        line(g, midX, y1, midX, y2, width, color);
        line(g, midX, y2, x2, y2, width, color);
    }

    // ── vanilla advancement frames ──────────────────────────────────────────────

    /**
     * Draws a vanilla advancement frame at the origin. {@code light} [0,1] darkens the frame,
     * {@code alpha} [0,1] fades it out.
     */
    public static void advancementFrame(GuiGraphics g, Quest.Frame frame, boolean done,
                                        float light, float alpha) {
        if (alpha <= 0.004f) return;
        AdvancementType type = switch (frame) {
            case GOAL -> AdvancementType.GOAL;
            case CHALLENGE -> AdvancementType.CHALLENGE;
            default -> AdvancementType.TASK;
        };
        ResourceLocation sprite = (done ? AdvancementWidgetType.OBTAINED : AdvancementWidgetType.UNOBTAINED)
                .frameSprite(type);
        g.setColor(light, light, light, alpha);
        RenderSystem.enableBlend();
        // The 26-pixel frame is centred on the origin.
        g.blitSprite(sprite, -13, -13, 26, 26);
        // The shader colour and blend state are global, so they are reset for later draws.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private CanvasDraw() {}
}
