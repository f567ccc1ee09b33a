package dev.galvimex.slate.teams.client.ui.map;

import dev.galvimex.slate.teams.SlateTeams;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1163;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/** The zoomed-in map: the terrain around the viewer as textures painted from the client's
 *  chunk cache. 8x8-chunk tiles, repainted lazily from what is loaded; unloaded chunks are
 *  left blank. */
public final class TerrainTiles {

    /**
     * Tile size in chunks; key, slot and pixel maths below use >>3, &7 and *16, so these assume 8.
     */
    public static final int TILE_CHUNKS = 8;
    public static final int TILE_BLOCKS = TILE_CHUNKS * 16;
    /** A chunk is repainted after this long. */
    private static final long REPAINT_MS = 5_000;
    /** A tile this long out of sight is freed. */
    private static final long IDLE_MS = 45_000;
    /**
     * Upper bound on live textures; trim() frees the farthest beyond this.
     */
    private static final int MAX_TILES = 96;

    /** The paint budget per frame: new chunks and repaints are counted separately, and a
     *  deadline caps the time spent. */
    private static final int NEW_PER_FRAME = 14;
    private static final int OLD_PER_FRAME = 3;
    /**
     * Checked before each paint, so one paint can still run past the deadline.
     */
    private static final long BUDGET_NANOS = 2_500_000; // 2.5ms of the frame's CPU, at most

    private static final class Tile {
        final int tx, tz;
        /**
         * One 128x128 image per tile, one 16x16 block of pixels per chunk.
         */
        final class_1011 image = new class_1011(TILE_BLOCKS, TILE_BLOCKS, true);
        final class_1043 texture;
        final class_2960 id;
        /** Wall-clock time each chunk was last painted at, 0 when it holds no picture. */
        final long[] painted = new long[TILE_CHUNKS * TILE_CHUNKS];
        /** How many chunks of this tile hold a picture. */
        int pictures;
        boolean dirty;

        Tile(final int tx, final int tz, final int serial) {
            this.tx = tx; this.tz = tz;
            this.texture = new class_1043(image);
            // The serial keeps ids unique even when a tile for the same (tx, tz) is recreated.
            this.id = SlateTeams.id("dyn/terrain/" + serial);
            class_310.method_1551().method_1531().method_4616(this.id, this.texture);
        }

        void release() {
            class_310.method_1551().method_1531().method_4615(this.id);
        }
    }

    private static final Long2ObjectOpenHashMap<Tile> TILES = new Long2ObjectOpenHashMap<>();
    @Nullable
    private static class_638 level;
    private static int serial;
    /** Set on every look; {@link #tick()} clears the cache once it goes idle. */
    private static long lastLookMs;
    /** The viewer's y in a roofed dimension; pictures are repainted once it moves by more than
     *  6 blocks, and surfaces are read from just above it. */
    private static int roofedY;
    /** Whether tiles sample bilinearly. */
    private static boolean smooth;
    /**
     * Per-column scratch for the chunk being painted (16x16), indexed lz*16+lx; shared, so
     * painting is single-threaded.
     */
    private static final int[] HEIGHTS = new int[256];
    private static final int[] COLORS = new int[256];
    /** Water depth per column, so deep water can be shaded darker. */
    private static final int[] DEPTHS = new int[256];
    private static final class_2338.class_2339 POS = new class_2338.class_2339();

    /**
     * Packs tile coordinates the same way chunk positions are packed into a long.
     */
    private static long key(final int tx, final int tz) { return class_1923.method_8331(tx, tz); }

    /** Called once per frame with the visible chunk bounds and the viewer's own chunk. Paints
     *  visible chunks in square rings outward from the middle, within the frame's budget, and
     *  uploads the tiles that changed. */
    public static void look(final int minCx, final int minCz, final int maxCx, final int maxCz,
                            final int midCx, final int midCz) {
        final class_310 mc = class_310.method_1551();
        lastLookMs = System.currentTimeMillis();
        // A different level (or none) makes every tile stale, so all are freed first.
        if (mc.field_1687 != level) {
            clear();
            level = mc.field_1687;
        }
        final class_638 lvl = level;
        if (lvl == null) return;
        // Only roofed dimensions track the viewer's height, since their surfaces depend on it.
        if (lvl.method_8597().comp_643() && mc.field_1724 != null) {
            final int y = mc.field_1724.method_31478();
            // Example: roofedY 40, viewer at 47 repaints; at 46 it doesn't.
            if (Math.abs(y - roofedY) > 6) {
                roofedY = y;
                // Pictures painted at the old height are stale; mark them for repaint.
                forgetPictures();
            }
        }
        final long now = lastLookMs;
        final long deadline = System.nanoTime() + BUDGET_NANOS;
        int fresh = 0, old = 0;

        // Square rings outward from the middle chunk; off-edge rows only visit their two ends.
        final int reach = Math.max(Math.max(midCx - minCx, maxCx - midCx),
            Math.max(midCz - minCz, maxCz - midCz));
        // Rings of radius ring; ring 0 is the middle chunk alone.
        for (int ring = 0; ring <= reach; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                final boolean edge = Math.abs(dz) == ring;
                // On non-edge rows the step 2*ring visits only dx=-ring and dx=+ring, e.g. ring 3
                // visits -3 and 3.
                for (int dx = -ring; dx <= ring; dx += (edge || ring == 0 ? 1 : 2 * ring)) {
                    final int cx = midCx + dx;
                    final int cz = midCz + dz;
                    // Rings reach the farthest side, so the nearer sides overshoot and are skipped
                    // here.
                    if (cx < minCx || cx > maxCx || cz < minCz || cz > maxCz) continue;

                    final Tile tile = TILES.get(key(cx >> 3, cz >> 3));
                    // Row-major slot within the tile; &7 works for negative coordinates too, e.g.
                    // cx -1 maps to column 7.
                    final int slot = (cz & 7) * 8 + (cx & 7);
                    final long at = tile == null ? 0 : tile.painted[slot];
                    final class_2818 chunk = lvl.method_2935().method_2857(cx, cz, class_2806.field_12803, false);
                    if (chunk == null) {
                        // An unloaded chunk loses its picture.
                        if (at != 0) wipe(tile, cx, cz, slot);
                        continue;
                    }

                    // New chunks and repaints draw on separate budgets.
                    final boolean isNew = at == 0;
                    // A stamp of 1 from forgetPictures() is always older than REPAINT_MS, so it
                    // repaints at once.
                    if (!isNew && now - at < REPAINT_MS) continue;
                    if (isNew ? fresh >= NEW_PER_FRAME : old >= OLD_PER_FRAME) continue;
                    // Past the deadline the loop keeps running but paints nothing further, so
                    // unloaded chunks are still wiped.
                    if (System.nanoTime() > deadline) continue;

                    // Tiles are only created when something is painted into them.
                    final Tile target = tile != null ? tile : create(cx >> 3, cz >> 3);
                    paint(lvl, chunk, target, cx, cz, slot, now);
                    if (isNew) fresh++; else old++;
                }
            }
        }

        for (final Tile t : TILES.values()) {
            if (!t.dirty) continue;
            t.dirty = false;
            // Uploads each changed tile once per frame, not once per painted chunk.
            t.texture.method_4524();
        }

        // Bounded: drop the tiles farthest from the middle.
        if (TILES.size() > MAX_TILES) trim(midCx >> 3, midCz >> 3);
    }

    /** Switches every tile between bilinear and nearest sampling. */
    public static void smooth(final boolean on) {
        // No-op when unchanged; new tiles pick the mode up in create().
        if (on == smooth) return;
        smooth = on;
        for (final Tile tile : TILES.values()) tile.texture.method_4527(on, false);
    }

    /** The texture id of the tile at (tx, tz), or null when it is missing or holds no picture. */
    @Nullable
    public static class_2960 texture(final int tx, final int tz) {
        final Tile t = TILES.get(key(tx, tz));
        // An empty tile still exists but is reported as missing so nothing blank is drawn.
        return t == null || t.pictures == 0 ? null : t.id;
    }

    /** Whether the chunk at (cx, cz) currently holds a picture. */
    public static boolean painted(final int cx, final int cz) {
        final Tile t = TILES.get(key(cx >> 3, cz >> 3));
        return t != null && t.painted[(cz & 7) * 8 + (cx & 7)] != 0;
    }

    public static void tick() {
        if (TILES.isEmpty()) return;
        // Drop the cache once the level changes or the map hasn't been looked at for a while.
        final class_310 mc = class_310.method_1551();
        // A level change is also caught in look(), but tick() frees textures even when the map
        // isn't being drawn.
        if (mc.field_1687 != level || System.currentTimeMillis() - lastLookMs > IDLE_MS) clear();
    }

    public static void clear() {
        for (final Tile t : TILES.values()) t.release();
        TILES.clear();
        // Resetting level makes the next look() treat the current level as new.
        level = null;
    }

    private static Tile create(final int tx, final int tz) {
        final Tile tile = new Tile(tx, tz, serial++);
        if (smooth) tile.texture.method_4527(true, false);
        TILES.put(key(tx, tz), tile);
        return tile;
    }

    private static void wipe(final Tile tile, final int cx, final int cz, final int slot) {
        // Clears the chunk's 16x16 pixels to 0, transparent.
        tile.image.method_4326((cx & 7) * 16, (cz & 7) * 16, 16, 16, 0);
        tile.painted[slot] = 0;
        // Only called when the slot was painted, so pictures stays non-negative.
        tile.pictures--;
        tile.dirty = true;
    }

    /** Marks every painted chunk as due for repaint, keeping its picture until then. */
    private static void forgetPictures() {
        for (final Tile t : TILES.values())
            for (int i = 0; i < t.painted.length; i++)
                if (t.painted[i] != 0) t.painted[i] = 1; // oldest possible stamp, still counted as painted
    }

    /**
     * Removes the farthest tile by squared distance, one at a time until within MAX_TILES.
     */
    private static void trim(final int midTx, final int midTz) {
        while (TILES.size() > MAX_TILES) {
            Tile far = null;
            long farthest = -1;
            for (final Tile t : TILES.values()) {
                // Long arithmetic keeps squared distances from overflowing.
                final long d = (long) (t.tx - midTx) * (t.tx - midTx) + (long) (t.tz - midTz) * (t.tz - midTz);
                if (d > farthest) { farthest = d; far = t; }
            }
            if (far == null) return;
            TILES.remove(key(far.tx, far.tz));
            far.release();
        }
    }

    /** Paints one chunk into its slice of the tile, shaded by relief against the blocks to the
     *  north and west, by altitude, and by water depth. */
    private static void paint(final class_638 lvl, final class_2818 chunk, final Tile tile,
                              final int cx, final int cz, final int slot, final long now) {
        final boolean roofed = lvl.method_8597().comp_643();
        final int minY = lvl.method_31607();
        final int baseX = cx << 4, baseZ = cz << 4;

        for (int lz = 0; lz < 16; lz++)
            for (int lx = 0; lx < 16; lx++)
                surface(lvl, chunk, baseX + lx, baseZ + lz, lx, lz, roofed, minY);

        // Neighbour heights may be unloaded; fall back to the cell's own height.
        final class_2818 north = lvl.method_2935().method_2857(cx, cz - 1, class_2806.field_12803, false);
        final class_2818 west = lvl.method_2935().method_2857(cx - 1, cz, class_2806.field_12803, false);

        final int px0 = (cx & 7) * 16, pz0 = (cz & 7) * 16;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                final int i = lz * 16 + lx;
                final int rgb = COLORS[i];
                // A colour of 0 means no surface found; the pixel stays transparent.
                if (rgb == 0) { tile.image.method_4305(px0 + lx, pz0 + lz, 0); continue; }

                // Water darkens with depth, capped after a few blocks.
                final int h = HEIGHTS[i];
                float light;
                if (DEPTHS[i] > 0) {
                    // Example: depth 1 gives full light, depth 10 or more gives 1 - 0.055*9 =
                    // 0.505.
                    light = 1f - 0.055f * Math.min(9, DEPTHS[i] - 1);
                } else {
                    // Relief against the north and west neighbours, plus a small altitude term.
                    final int hn = lz > 0 ? HEIGHTS[i - 16] : (north == null ? h : top(lvl, north, lx, 15, roofed, minY, h));
                    final int hw = lx > 0 ? HEIGHTS[i - 1] : (west == null ? h : top(lvl, west, 15, lz, roofed, minY, h));
                    // Higher than the north neighbour brightens; e.g. 2 blocks up gives +0.15,
                    // capped to the range -0.26..+0.20.
                    light = 1f + Math.max(-0.26f, Math.min(0.20f, (h - hn) * 0.075f + (h - hw) * 0.045f));
                    // Altitude term around y 64: y 114 gives +0.06, capped at +0.08 and -0.06.
                    light += Math.max(-0.06f, Math.min(0.08f, (h - 64) * 0.0012f));
                }
                int r = Math.min(255, Math.round(((rgb >> 16) & 255) * light));
                int g = Math.min(255, Math.round(((rgb >> 8) & 255) * light));
                int b = Math.min(255, Math.round((rgb & 255) * light));

                // The image stores pixels as ABGR.
                tile.image.method_4305(px0 + lx, pz0 + lz, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        // Counts a slot once, however often it is repainted.
        if (tile.painted[slot] == 0) tile.pictures++;
        tile.painted[slot] = now;
        tile.dirty = true;
    }

    /** Height of the first coloured block near the top of a neighbour column, or `fallback`
     *  in roofed dimensions or when none is found within a few blocks. */
    private static int top(final class_638 lvl, final class_2818 chunk, final int lx, final int lz,
                           final boolean roofed, final int minY, final int fallback) {
        // Roofed columns use the viewer-relative scan, which this shortcut doesn't repeat, so the
        // cell's own height stands in.
        if (roofed) return fallback;
        int y = chunk.method_12005(class_2902.class_2903.field_13202, lx, lz);
        final int wx = (chunk.method_12004().field_9181 << 4) + lx, wz = (chunk.method_12004().field_9180 << 4) + lz;
        // At most 8 blocks are checked below the heightmap top.
        for (int guard = 0; y >= minY && guard < 8; y--, guard++)
            if (chunk.method_8320(POS.method_10103(wx, y, wz)).method_26205(lvl, POS) != class_3620.field_16008) return y;
        return fallback;
    }

    private static void surface(final class_638 lvl, final class_2818 chunk,
                                final int wx, final int wz, final int lx, final int lz,
                                final boolean roofed, final int minY) {
        final int i = lz * 16 + lx;

        // In a roofed dimension the heightmap reads the roof, so start below it instead.
        int y = roofed ? underRoof(chunk, wx, wz, minY)
            : chunk.method_12005(class_2902.class_2903.field_13202, lx, lz);
        class_2680 state = null;
        class_3620 mc = class_3620.field_16008;
        for (; y >= minY; y--) {
            state = chunk.method_8320(POS.method_10103(wx, y, wz));
            // The world-aware map colour.
            mc = state.method_26205(lvl, POS);
            if (mc != class_3620.field_16008) break;
        }
        // Left at minY-1 when no coloured block is found.
        HEIGHTS[i] = y;
        DEPTHS[i] = 0;

        // A column with no coloured block gets 0, drawn transparent.
        if (mc == class_3620.field_16008 || state == null) { COLORS[i] = 0; return; }

        // Water: count its depth, up to 12 blocks, and tint it with the biome's water colour.
        if (!state.method_26227().method_15769() && mc == class_3620.field_16019) {
            int depth = 1;
            // Counts fluid blocks below the surface, e.g. three fluid blocks then stone gives
            // depth 3; capped at 12.
            for (int d = y - 1; d >= minY && depth < 12; d--, depth++)
                if (!chunk.method_8320(POS.method_10103(wx, d, wz)).method_26227().method_15769()) continue;
                else break;
            DEPTHS[i] = depth;
            final class_2338 water = POS.method_10103(wx, y, wz);
            final int waterCol = scale(lvl.method_23752(water, class_1163.field_5666), 0.92f);
            COLORS[i] = waterCol;
            return;
        }

        // Biome-tinted colours for the map colours that take them.
        if (mc == class_3620.field_15999) {
            // Each tinted colour is darkened by its own factor so tints match the plain colours'
            // brightness.
            COLORS[i] = scale(lvl.method_23752(POS, class_1163.field_5665), 0.68f);
            return;
        }
        if (mc == class_3620.field_16004) {
            COLORS[i] = scale(lvl.method_23752(POS, class_1163.field_5664), 0.56f);
            return;
        }

        // Everything else uses its plain map colour.
        COLORS[i] = scale(mc.field_16011, 0.86f);
    }

    /** The floor under the viewer's ceiling: from just above `roofedY`, walks down through
     *  non-air blocks (up to 24), then through air to the first block below. */
    private static int underRoof(final class_2818 chunk, final int wx, final int wz, final int minY) {
        // Starts 2 above the viewer so a floor they stand on is inside the scan.
        int y = roofedY + 2;
        int guard = 0;
        // Walks down through the ceiling; stops at air or after 24 blocks.
        for (; y > minY && guard++ < 24 && !chunk.method_8320(POS.method_10103(wx, y, wz)).method_26215(); y--) {}
        // Then down through air to the first solid block, the floor.
        for (; y > minY && chunk.method_8320(POS.method_10103(wx, y, wz)).method_26215(); y--) {}
        return y;
    }

    private static int scale(final int rgb, final float f) {
        final int r = Math.min(255, Math.round(((rgb >> 16) & 255) * f));
        final int g = Math.min(255, Math.round(((rgb >> 8) & 255) * f));
        final int b = Math.min(255, Math.round((rgb & 255) * f));
        // 0 means "no data", so a black surface becomes #010101.
        final int out = (r << 16) | (g << 8) | b;
        // Keeps a true black surface distinct from the 0 "no data" value.
        return out == 0 ? 0x010101 : out;
    }

    private TerrainTiles() {}
}
