package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Colors;

/**
 * The gameplay HUD's pixel language: plates, outlines, wells and the smooth resource gauges. Every routine is built
 * from plain {@code fill} calls on the {@link Canvas}; corners are cut analytically rather than drawn from textures.
 * <p>
 * The sizes are public so overlays outside this class can lay out against them.
 */
public final class HudLook {
    /** The well: a small recessed pocket punched into a plate. */
    public static final int WELL = 18;
    /** The long gauge (boss bar / xp), in pixels. */
    public static final int LONG_W = 182;
    public static final int LONG_H = 5;
    /** An onscreen effect plate. */
    public static final int EFFECT = 24;
    public static final int HOTBAR_W = 182;
    public static final int HOTBAR_H = 22;
    public static final int SLOT_STEP = 20;
    public static final int PILL_H = 13;
    public static final int BOSS_NAME_H = 11;
    public static final int PICKUP_H = 18;
    public static final int PICKUP_STEP = 20;
    /** The world-space health bar. */
    public static final int WORLD_W = 30;
    public static final int WORLD_H = 5;

    private HudLook() {
    }

    static void rect(Canvas c, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        c.fill(x, y, x + w, y + h, argb);
    }

    /** A filled rectangle with radius-{@code radius} corners. */
    static void round(Canvas c, int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // The radius is capped at half the shorter side so the top and bottom cuts never cross; a
        // 5 px tall bar keeps at most radius 2.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (r == 0) {
            c.fill(x, y, x + w, y + h, argb);
            return;
        }
        // The middle band spans the full width; only the r rows above and below it are narrowed.
        c.fill(x, y + r, x + w, y + h - r, argb);
        // top and bottom rows, each inset by how far the corner cut reaches into it
        for (int i = 0; i < r; i++) {
            int inset = r - i;
            c.fill(x + inset, y + i, x + w - inset, y + i + 1, argb);
            c.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, argb);
        }
    }

    /** A one pixel outline with the corners cut at {@code radius}. */
    static void outline(Canvas c, int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        c.fill(x + r, y, x + w - r, y + 1, argb);
        c.fill(x + r, y + h - 1, x + w - r, y + h, argb);
        c.fill(x, y + r, x + 1, y + h - r, argb);
        c.fill(x + w - 1, y + r, x + w, y + h - r, argb);
        // Step i puts one pixel per corner at column r - i, row i, joining the straight edges that
        // start r pixels in.
        for (int i = 1; i <= r; i++) {
            // one diagonal step per corner between the straight edges
            int px = r - i;
            int py = i - 1;
            c.fill(x + px, y + py + 1, x + px + 1, y + py + 2, argb);
            c.fill(x + w - 1 - px, y + py + 1, x + w - px, y + py + 2, argb);
            c.fill(x + px, y + h - 2 - py, x + px + 1, y + h - 1 - py, argb);
            c.fill(x + w - 1 - px, y + h - 2 - py, x + w - px, y + h - 1 - py, argb);
        }
    }

    /**
     * A two pixel drop shadow offset down and right, drawn only where it is not covered by the plate itself. Each row
     * is split into at most two strips, and consecutive identical rows are merged into one fill.
     */
    static void shadow(Canvas c, int x, int y, int w, int h, int argb, int radius) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        int runY = y + 2;
        int l0 = 0;
        int r0 = 0;
        int l1 = 0;
        int r1 = 0;
        // The loop runs one row past the shadow's last row so the final run is always flushed;
        // each run is only drawn when the strips change, so a 10 px tall plate costs a handful of
        // fills, not ten.
        for (int yy = y + 2; yy <= y + h + 2; yy++) {
            int a0 = 0;
            int b0 = 0;
            int a1 = 0;
            int b1 = 0;
            if (yy < y + h + 2) {
                // the final iteration leaves the strips empty so the last run is flushed
                int so = inset(yy - y - 2, h, r);
                int ox0 = x + 2 + so;
                int ox1 = x + 2 + w - so;
                if (yy < y + h) {
                    int sp = inset(yy - y, h, r);
                    int px0 = x + sp;
                    int px1 = x + w - sp;
                    // where the plate covers this row, keep only the parts of the shadow outside it
                    if (ox0 < px0) {
                        a0 = ox0;
                        b0 = Math.min(ox1, px0);
                    }
                    if (ox1 > px1) {
                        a1 = Math.max(ox0, px1);
                        b1 = ox1;
                    }
                } else {
                    // below the plate the whole shadow row is visible
                    a1 = ox0;
                    b1 = ox1;
                }
            }
            // A run ends when either strip changes or at the extra row; it is filled from runY up
            // to, not including, yy, and a strip with right <= left is skipped.
            if (yy == y + h + 2 || a0 != l0 || b0 != r0 || a1 != l1 || b1 != r1) {
                if (yy > runY) {
                    if (r0 > l0) c.fill(l0, runY, r0, yy, argb);
                    if (r1 > l1) c.fill(l1, runY, r1, yy, argb);
                }
                runY = yy;
                l0 = a0;
                r0 = b0;
                l1 = a1;
                r1 = b1;
            }
        }
    }

    private static int inset(int i, int h, int r) {
        // Horizontal inset of row i for a cut corner: with r = 3 and h = 10, rows 0..2 give 3, 2,
        // 1, rows 3..6 give 0 and rows 7..9 give 1, 2, 3.
        if (i < r) return r - i;
        if (i >= h - r) return r - (h - 1 - i);
        return 0;
    }

    /**
     * A raised plate's shadow. Split from {@link #plateBody} so a caller can draw every shadow before any plate.
     */
    public static void plateShadow(Canvas c, HudInks k, int x, int y, int w, int h, int radius, float alpha) {
        shadow(c, x, y, w, h, Colors.scaleAlpha(k.shadow, alpha), radius);
    }

    /** {@link #plateShadow}'s body: the rounded plate and its rim. */
    public static void plateBody(Canvas c, HudInks k, int x, int y, int w, int h, int radius, float alpha) {
        round(c, x, y, w, h, Colors.scaleAlpha(k.plate, alpha), radius);
        outline(c, x, y, w, h, Colors.scaleAlpha(k.edge, alpha), radius);
    }

    public static void plate(Canvas c, HudInks k, int x, int y, int w, int h, int radius, float alpha) {
        // Below this alpha nothing is drawn, neither shadow nor body.
        if (alpha <= 0.01F) return;
        plateShadow(c, k, x, y, w, h, radius, alpha);
        plateBody(c, k, x, y, w, h, radius, alpha);
    }

    /**
     * An 18px recessed slot: darker along the top-left inner edges, lighter along the bottom-right.
     */
    public static void well(Canvas c, HudInks k, int x, int y) {
        round(c, x, y, WELL, WELL, k.well, 1);
        outline(c, x, y, WELL, WELL, k.wellRim, 1);
        // shade along the top and left, light along the bottom and right
        rect(c, x + 1, y + 1, WELL - 2, 1, k.wellShade);
        rect(c, x + 1, y + 2, 1, WELL - 3, k.wellShade);
        rect(c, x + 2, y + WELL - 2, WELL - 3, 1, k.wellLight);
        rect(c, x + WELL - 2, y + 2, 1, WELL - 4, k.wellLight);
    }

    /** Nine slots tiled in one plate, with the selection cursor at a fractional slot position. */
    public static void hotbar(Canvas c, HudInks k, int left, int top, float selected) {
        plate(c, k, left, top, HOTBAR_W, HOTBAR_H, k.radius, 1.0F);
        for (int i = 0; i < 9; i++) {
            well(c, k, left + 2 + i * SLOT_STEP, top + 2);
        }
        // the cursor is a filled, bordered box with a highlight inside its top edge
        int sx = left + 1 + Math.round(selected * SLOT_STEP);
        round(c, sx, top + 1, 20, 20, k.selected, 2);
        outline(c, sx, top + 1, 20, 20, k.mark, 2);
        rect(c, sx + 2, top + 2, 20 - 4, 1, k.selectedLight);
    }

    /** The off hand: its own small plate with one well. */
    public static void sideSlot(Canvas c, HudInks k, int x, int top) {
        plate(c, k, x, top, 22, HOTBAR_H, k.radius, 1.0F);
        well(c, k, x + 2, top + 2);
    }

    // the short gauges: a one pixel frame around a row of cells, each cell CELL pixels wide on a STEP pitch
    public static final int BOX = 9;
    public static final int STEP = 8;
    public static final int CELL = 7;
    public static final int TALL = 5;
    public static final int LOW = 3;

    public static int barWidth(int cells) {
        // One pixel per cell pitch plus the closing frame pixel: 10 cells give 81.
        return cells * STEP + 1;
    }

    // vertical offset of the frame within a row, so gauges of different sizes share a bottom line
    private static int frameTop(int size) {
        // The frame is size + 2 tall and always ends at row CELL of the row: TALL gives offset 1,
        // LOW gives 3.
        return CELL - (size + 2) + 1;
    }

    /** The frame and empty cell tracks of a short gauge. */
    public static void bar(Canvas c, int left, int y, int cells, int size, int frameInk, int trackInk) {
        if (cells <= 0) return;
        int fy = y + frameTop(size);
        round(c, left, fy, barWidth(cells), size + 2, frameInk, 1);
        for (int i = 0; i < cells; i++) {
            rect(c, left + 1 + i * STEP, fy + 1, CELL, size, trackInk);
        }
    }

    // pixels of one cell covered by a share of it; partial shares always show at least one pixel and never a full cell
    private static int pixels(float share) {
        if (share <= 0.0F) return 0;
        if (share >= 1.0F) return CELL;
        // Shares are rounded to whole pixels but held between 1 and CELL - 1, so a sliver stays
        // visible and a nearly full cell never looks full.
        return Math.max(1, Math.min(CELL - 1, Math.round(share * CELL)));
    }

    /**
     * Fills the cells between {@code from} and {@code to} (in cells) with {@code ink}; when {@code lit}, the top row is
     * lighter and, on tall gauges, the bottom row darker.
     */
    public static void fill(Canvas c, int left, int y, int cells, int size, boolean fromRight, float from, float to,
            int ink, boolean lit) {
        // from and to are in cells, so 2.5 to 4.0 fills the second half of cell 2 and all of cell
        // 3.
        if (to <= from || cells <= 0) return;
        int fy = y + frameTop(size) + 1;
        int first = Math.max(0, (int) Math.floor(from));
        int last = Math.min(cells - 1, (int) Math.ceil(to) - 1);
        int top = lit ? Colors.brighten(ink, 0.20F) : ink;
        int bottom = lit && size >= TALL ? Colors.brighten(ink, -0.18F) : ink;
        for (int i = first; i <= last; i++) {
            // a and b are the covered pixels of cell i at each end; the drawn part is b - a
            // pixels.
            int a = pixels(from - i);
            int b = pixels(to - i);
            if (b <= a) continue;
            int cell = left + 1 + (fromRight ? cells - 1 - i : i) * STEP;
            // Growing from the right mirrors the cell order and anchors each partial fill to the
            // cell's right edge.
            int x = fromRight ? cell + CELL - b : cell + a;
            rect(c, x, fy, b - a, size, ink);
            if (top != ink) rect(c, x, fy, b - a, 1, top);
            if (bottom != ink) rect(c, x, fy + size - 1, b - a, 1, bottom);
        }
    }

    // -- health row ---------------------------------------------------------------------------------------------------

    /**
     * The health rows, ten hearts per row, the first row at {@code y} and later rows stacked upward. Each row shows the
     * damage trail, the live health and a highlighted heart at {@code shine}; absorption fills the cells after health.
     */
    public static void health(Canvas c, HudInks k, int left, int y, int rowHeight, float maxHealth, float health,
            float trail, float absorption, int ink, int absorptionInk, int frameInk, int trackInk, int shine) {
        // Two health points per heart, rounded up: 19 max health gives 10 hearts; absorption
        // hearts follow them in the same rows.
        int hearts = (int) Math.ceil(maxHealth / 2.0F);
        int absHearts = (int) Math.ceil(absorption / 2.0F);
        int total = hearts + absHearts;
        // Ten hearts per row, rounded up: 23 hearts give 3 rows.
        int rows = (total + 9) / 10;
        float full = health / 2.0F;
        float was = trail / 2.0F;
        float more = absorption / 2.0F;
        // top row first, so lower rows draw over it
        for (int row = rows - 1; row >= 0; row--) {
            int first = row * 10;
            int n = Math.min(10, total - first);
            int ry = y - row * rowHeight;
            bar(c, left, ry, n, TALL, frameInk, trackInk);
            // the hearts of this row that belong to health rather than absorption
            int own = Math.min(n, hearts - first);
            if (own > 0) {
                float to = clamp(full - first, 0.0F, own);
                // The trail is only drawn when it lies above the current health, in the pale ink,
                // under the live fill.
                if (was > full) fill(c, left, ry, n, TALL, false, to, clamp(was - first, 0.0F, own), k.pale, false);
                fill(c, left, ry, n, TALL, false, 0.0F, to, ink, true);
                // the highlighted heart, brightened
                if (shine >= first && shine < first + own && shine < full) {
                    fill(c, left, ry, n, TALL, false, shine - first, Math.min(shine + 1.0F, full) - first,
                            Colors.brighten(ink, 0.35F), true);
                }
            }
            int after = Math.max(0, hearts - first);
            if (after < n && more > 0.0F) {
                // done is 0 or negative: the number of absorption hearts already placed in earlier
                // rows, counted against more.
                float done = first + after - hearts;
                fill(c, left, ry, n, TALL, false, after, after + clamp(more - done, 0.0F, n - after), absorptionInk, true);
            }
        }
    }

    /** Fills the span of hearts between {@code from} and {@code to} across the health rows. */
    public static void healthSpan(Canvas c, int left, int y, int rowHeight, int hearts, float from, float to, int ink) {
        if (to <= from) return;
        for (int first = (int) Math.floor(from / 10.0F) * 10; first < to && first < hearts; first += 10) {
            int n = Math.min(10, hearts - first);
            fill(c, left, y - (first / 10) * rowHeight, n, TALL, false, clamp(from - first, 0.0F, n),
                    clamp(to - first, 0.0F, n), ink, false);
        }
    }

    /** A one pixel line along the top or, with {@code foot}, the bottom of a gauge between {@code from} and {@code to}. */
    public static void rule(Canvas c, int left, int y, int cells, int size, boolean fromRight, boolean foot, float from, float to, int ink) {
        if (to <= from || cells <= 0) return;
        // The inner span leaves out the outer frame pixels; from and to in cells scale by STEP and
        // are clamped to it.
        int inner = cells * STEP - 1;
        int a = Math.max(0, Math.min(inner, Math.round(from * STEP)));
        int b = Math.max(0, Math.min(inner, Math.round(to * STEP)));
        if (b <= a) return;
        rect(c, fromRight ? left + 1 + inner - b : left + 1 + a, y + frameTop(size) + (foot ? size + 1 : 0), b - a, 1, ink);
    }

    public static int healthHeight(float maxHealth, float absorption) {
        int rows = healthRows(maxHealth, absorption);
        // The top row's frame is 10 tall and each extra row adds the packed row height: 3 rows at
        // 9 px give 28.
        return (rows - 1) * healthRowHeight(rows) + 10;
    }

    public static int healthRows(float maxHealth, float absorption) {
        // Always at least one row, even with no health; absorption is rounded up before halving to
        // match the hearts shown.
        return Math.max(1, (int) Math.ceil((maxHealth + (float) Math.ceil(absorption)) / 2.0F / 10.0F));
    }

    // rows pack closer together as more of them stack up, down to 3 pixels
    public static int healthRowHeight(int rows) {
        // Two rows keep the full 10 px spacing; each further row takes one off, so 9 or more rows
        // all use 3.
        return Math.max(10 - (rows - 2), 3);
    }

    // -- world-space bar ----------------------------------------------------------------------------------------------

    /**
     * The world-space health bar: a framed track with the damage trail, health and absorption, all faded by
     * {@code alpha}; an aimed-at target gets a stronger outline.
     */
    public static void worldBar(Canvas c, HudInks k, int x, int y, float max, float health, float trail,
            float absorption, boolean aimed, float alpha) {
        if (alpha <= 0.01F) return;
        round(c, x, y, WORLD_W, WORLD_H, Colors.scaleAlpha(k.frame, alpha), 1);
        if (aimed) outline(c, x, y, WORLD_W, WORLD_H, Colors.scaleAlpha(k.edgeStrong, alpha), 1);
        int inner = WORLD_W - 2;
        int h = WORLD_H - 2;
        rect(c, x + 1, y + 1, inner, h, Colors.scaleAlpha(k.track, alpha));
        // The floor on whole keeps the shares finite when max and absorption are both zero.
        float whole = Math.max(0.001F, max + absorption);
        int lit = worldPixels(health / whole, inner);
        // The trail is capped at max so it never runs into the absorption part after it.
        int was = worldPixels(Math.min(trail, max) / whole, inner);
        if (was > lit) rect(c, x + 1 + lit, y + 1, was - lit, h, Colors.scaleAlpha(k.pale, alpha));
        worldFill(c, x + 1, y + 1, lit, h, k.health, alpha);
        if (absorption > 0.0F) {
            int from = worldPixels(max / whole, inner);
            // Absorption always starts where max health ends and fills the rest, at least one
            // pixel even when its share rounds away.
            worldFill(c, x + 1 + from, y + 1, Math.max(1, inner - from), h, k.absorption, alpha);
        }
    }

    private static int worldPixels(float share, int inner) {
        if (share <= 0.0F) return 0;
        if (share >= 1.0F) return inner;
        // As with the cells: any share above zero shows a pixel, any share below one leaves a
        // pixel empty.
        return Math.max(1, Math.min(inner - 1, Math.round(share * inner)));
    }

    private static void worldFill(Canvas c, int x, int y, int w, int h, int ink, float alpha) {
        if (w <= 0) return;
        rect(c, x, y, w, h, Colors.scaleAlpha(ink, alpha));
        rect(c, x, y, w, 1, Colors.scaleAlpha(Colors.brighten(ink, 0.2F), alpha));
    }

    /** A short gauge anchored at {@code edge}, growing right or, with {@code fromRight}, left. */
    public static void row(Canvas c, HudInks k, int edge, int y, boolean fromRight, int cells, int size, float value,
            int ink) {
        int left = fromRight ? edge - barWidth(cells) : edge;
        bar(c, left, y, cells, size, k.frame, k.track);
        fill(c, left, y, cells, size, fromRight, 0.0F, clamp(value, 0.0F, cells), ink, true);
    }

    /** The mount's health: rows of up to ten hearts anchored at {@code right}, stacked upward. */
    public static void mount(Canvas c, HudInks k, int right, int y, int hearts, float health) {
        float full = health / 2.0F;
        int first = 0;
        int ry = y;
        while (first < hearts) {
            row(c, k, right, ry, true, Math.min(10, hearts - first), TALL, full - first, k.mount);
            first += 10;
            // Each mount row sits 10 px above the one before; unlike health, the spacing never
            // shrinks.
            ry -= 10;
        }
    }

    /**
     * The long gauges: the frame, the track and a fill span, with a highlight along the top of the fill.
     */
    public static void longBar(Canvas c, HudInks k, int x, int y, float share, int ink) {
        round(c, x, y, LONG_W, LONG_H, k.frame, 1);
        rect(c, x + 1, y + 1, LONG_W - 2, LONG_H - 2, k.track);
        // A positive share shows at least one pixel; the fill never exceeds the inner width of
        // 180.
        int w = share <= 0.0F ? 0 : Math.max(1, Math.min(LONG_W - 2, Math.round((LONG_W - 2) * share)));
        if (w <= 0) return;
        rect(c, x + 1, y + 1, w, LONG_H - 2, ink);
        rect(c, x + 1, y + 1, w, 1, Colors.brighten(ink, 0.20F));
    }

    /**
     * A narrow vertical gauge filling upward from the bottom with the jump ink.
     */
    public static void gauge(Canvas c, HudInks k, int x, int y, float share) {
        round(c, x, y, 6, WELL, k.frame, 1);
        rect(c, x + 1, y + 1, 4, WELL - 2, k.track);
        // The fill grows upward from the inner bottom edge, y + WELL - 1, up to 16 px.
        int h = share <= 0.0F ? 0 : Math.max(1, Math.min(WELL - 2, Math.round((WELL - 2) * share)));
        rect(c, x + 1, y + WELL - 1 - h, 4, h, k.jump);
    }

    /**
     * A {@link #EFFECT}px effect plate with a timer line near its bottom ({@code time} in [0, 1]; a negative time has no
     * timer). {@code low} switches the timer to its warning ink.
     */
    public static void effect(Canvas c, HudInks k, int x, int y, boolean ambient, float time, boolean low) {
        round(c, x, y, EFFECT, EFFECT, k.plate, k.radius);
        outline(c, x, y, EFFECT, EFFECT, ambient ? k.edgeStrong : k.edge, k.radius);
        if (time < 0.0F) return;
        int room = EFFECT - 8;
        rect(c, x + 4, y + EFFECT - 3, room, 1, k.track);
        // A timer at or below zero still shows one pixel; only a negative time hides the timer.
        int w = Math.max(1, Math.min(room, Math.round(room * Math.min(1.0F, time))));
        rect(c, x + 4, y + EFFECT - 3, w, 1, low ? k.timeLow : k.time);
    }

    /** The icon's top edge: two rows down when the plate has a timer, three otherwise. */
    public static int effectIconY(int y, boolean timed) {
        return y + (timed ? 2 : 3);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
