package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.stage.StageRegistries;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_1922;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2823;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_6539;
import net.minecraft.class_8527;

import org.jetbrains.annotations.Nullable;

/**
 * A build held sparsely in 16³ sections of indices into one shared palette, so a build only
 * costs for the sections it actually fills; absent sections are all air. Block-entity NBT is
 * kept as plain records and the block entities are made on demand.
 */
public final class BuildVolume {

    private static final class_2680 AIR = class_2246.field_10124.method_9564();

    // Section addressing: 16³ sections, SECTION cells each.
    private static final int SHIFT = 4, EDGE = 1 << SHIFT, MASK = EDGE - 1, SECTION = EDGE * EDGE * EDGE;
    private final int sizeX, sizeY, sizeZ;
    private final int secX, secZ;
    // Shared palette; index 0 is air.
    private final class_2680[] palette;
    // Cell index [((lx) | (lz << 4)) | (ly << 8)] in a present section; null = all air.
    private final short[][] sections;
    private final List<Entity> entities;
    private final int blocks;
    // Block light: one level per cell, a parallel byte array per lit section (null until
    // {@link #bakeLight} runs, and values read as 0 until then).
    private byte @org.jetbrains.annotations.Nullable [][] light;
    // The owner's tints (0xRRGGBB, or 0 = the biome's). The view returns these for the
    // grass, foliage and water resolvers and falls back to the biome colour otherwise.
    private int grass, foliage, water;

    // The origin given at build time, reported as-is.
    private final int originX, originY, originZ;

    // A land instance (see {@link #land}) renders from a 2D height description:
    // get() reads from here and the sections aren't used.
    private final @Nullable Land land;

    public record Entity(class_2338 pos, class_2680 state, @Nullable class_2487 nbt) {}

    private BuildVolume(int sizeX, int sizeY, int sizeZ, class_2680[] palette, short[][] sections,
            List<Entity> entities, int blocks, int originX, int originY, int originZ) {
        this(sizeX, sizeY, sizeZ, palette, sections, entities, blocks, originX, originY, originZ, null);
    }

    private BuildVolume(int sizeX, int sizeY, int sizeZ, class_2680[] palette, short[][] sections,
            List<Entity> entities, int blocks, int originX, int originY, int originZ, @Nullable Land land) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.secX = sections(sizeX);
        this.secZ = sections(sizeZ);
        this.palette = palette;
        this.sections = sections;
        this.entities = List.copyOf(entities);
        this.blocks = blocks;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.land = land;
    }

    /**
     * A terrain build held as a HEIGHT FIELD rather than any stored cells: for every
     * column, the ground height, a cover-material class and the leaf canopy height,
     * plus a sea level. Everything the palette build stores per cell collapses into
     * one 4-byte column here. Blocks are derived from this grid on read.
     */
    public static final class Land {

        public static final int GRASS = 0, SAND = 1, STONE = 2, SNOW = 3, GRAVEL = 4, DIRT = 5;
        private static final String[][] COVERS = {
                {"minecraft:grass_block", "minecraft:dirt"},
                {"minecraft:sand", "minecraft:sandstone"},
                {"minecraft:stone", "minecraft:stone"},
                {"minecraft:snow_block", "minecraft:stone"},
                {"minecraft:gravel", "minecraft:stone"},
                {"minecraft:coarse_dirt", "minecraft:dirt"}};

        final int sizeX, sizeZ;
        // Build-space y; 0 means "no block of this column is rendered".
        final short[] ground;
        final byte[] cover;
        // Leaf height above the ground, 0-8.
        final byte[] canopy;
        final int sea;

        public Land(int sizeX, int sizeZ, int sea) {
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
            this.ground = new short[sizeX * sizeZ];
            this.cover = new byte[sizeX * sizeZ];
            this.canopy = new byte[sizeX * sizeZ];
            this.sea = Math.max(0, sea);
        }

        public void set(int x, int z, int ground, int cover, int leaves) {
            int i = z * sizeX + x;
            // The ground height is clamped to 0..Short.MAX_VALUE so that it fits the short array.
            // A negative height becomes 0, which hides the column.
            this.ground[i] = (short) Math.max(0, Math.min(Short.MAX_VALUE, ground));
            // The cover is not range-checked. A value outside 0..5 makes landIndex point past the
            // palette's cover pairs.
            this.cover[i] = (byte) cover;
            this.canopy[i] = (byte) Math.max(0, Math.min(8, leaves));
        }

        public int ground(int x, int z) { return ground[z * sizeX + x]; }

        static class_2680[] palette() {
            // Slot layout: 0 air, 1 water, 2 leaves, 3 stone, then a top and under-layer pair per
            // cover at 4 + 2c and 5 + 2c. landIndex depends on this order.
            class_2680[] p = new class_2680[4 + COVERS.length * 2];
            p[0] = AIR;
            p[1] = class_2246.field_10382.method_9564();
            // Leaves are made persistent where the state has that property.
            class_2680 leaves = class_2246.field_10503.method_9564();
            p[2] = leaves.method_28498(class_2397.field_11200)
                    ? leaves.method_11657(class_2397.field_11200, true) : leaves;
            p[3] = class_2246.field_10340.method_9564();
            for (int i = 0; i < COVERS.length; i++) {
                p[4 + i * 2] = state(COVERS[i][0]);
                p[5 + i * 2] = state(COVERS[i][1]);
            }
            return p;
        }

        private static class_2680 state(String id) {
            class_2680 s = BuildStates.parse(id);
            // An id that fails to parse falls back to stone, so every palette slot holds a state.
            return s == null ? class_2246.field_10340.method_9564() : s;
        }
    }

    /** The terrain build a description derives from. */
    public static BuildVolume land(Land land, int sizeY, int originX, int originY, int originZ) {
        int columns = 0;
        // For a land build the block count is the number of visible columns, not the number of
        // cells.
        for (short g : land.ground) if (g > 0) columns++;
        return new BuildVolume(land.sizeX, Math.max(1, sizeY), land.sizeZ, Land.palette(),
                new short[0][], List.of(), columns, originX, originY, originZ, land);
    }

    public boolean isLand() {
        return land != null;
    }

    /**
     * The cell in a land build: 0 = air, 1 = water, 2 = leaves, 3 = stone, else a cover
     * pair (base + 4 for the top block, +5 for the layer below). Water fills up to the sea
     * plane above the ground.
     */
    private int landIndex(Land l, int x, int y, int z) {
        int i = z * l.sizeX + x;
        int g = l.ground[i];
        if (g <= 0) return 0;
        if (y < g) {
            int c = l.cover[i];
            if (y == g - 1) return 4 + c * 2;
            // The four cells under the top block take the cover's under-layer and anything deeper
            // is stone. With g = 10, y 9 is the top, y 6 to 8 are the under-layer and y 0 to 5 are
            // stone.
            return y >= g - 4 ? 5 + c * 2 : 3; // under-layer, then stone
        }
        int leaves = l.canopy[i];
        // Leaves grow only on columns at or above the sea, so the canopy never stands in the
        // water.
        if (leaves > 0 && g >= l.sea && y < g + leaves) return 2;
        return y < l.sea ? 1 : 0;
    }

    private static int sections(int size) {
        // This rounds up to whole sections. For example, 17 cells need 2 sections and 16 cells
        // need 1.
        return (size + EDGE - 1) >> SHIFT;
    }

    // Cell coordinate -> offset of its section in {@link #sections}.
    private int section(int x, int y, int z) {
        // Sections are laid out x fastest, then z, then y, matching the Builder and the loops that
        // rebuild the offset by hand.
        return ((y >> SHIFT) * secZ + (z >> SHIFT)) * secX + (x >> SHIFT);
    }

    // Cell coordinate -> offset within its section.
    private static int cell(int x, int y, int z) {
        // With SHIFT 4, the cell (x 3, y 2, z 5) gives (2 << 8) | (5 << 4) | 3 = 595.
        return ((y & MASK) << SHIFT * 2) | ((z & MASK) << SHIFT) | (x & MASK);
    }

    public int originX() { return originX; }

    public int originY() { return originY; }

    public int originZ() { return originZ; }

    public int sizeX() { return sizeX; }

    public int sizeY() { return sizeY; }

    public int sizeZ() { return sizeZ; }

    public int blocks() { return blocks; }

    public List<Entity> entities() { return entities; }

    /** Block entities made so far, so each is constructed once. */
    private final Map<Long, Optional<class_2586>> made = new ConcurrentHashMap<>();

    static final long MAX_CELLS = 268435456L;

    /** Entity records by packed position, built on first lookup. */
    private volatile @Nullable Map<Long, Entity> entityAt;

    public @Nullable class_2586 blockEntity(class_2338 pos) {
        // A position outside the volume, or any position in a build with no entities, yields no
        // block entity and never touches the cache.
        if (entities.isEmpty() || !inside(pos.method_10263(), pos.method_10264(), pos.method_10260())) return null;
        Map<Long, Entity> at = entityAt;
        if (at == null) {
            Map<Long, Entity> m = new HashMap<>(entities.size() * 2);
            for (Entity e : entities) m.put(e.pos().method_10063(), e);
            // Two threads may both build the map at first use. The maps they build are equal, so
            // the last write wins harmlessly.
            entityAt = at = m;
        }
        Entity e = at.get(pos.method_10063());
        // A record without NBT yields no block entity.
        if (e == null || e.nbt() == null) return null;
        // Optional lets a failed construction (null) be cached too, so it is not retried on every
        // lookup.
        return made.computeIfAbsent(pos.method_10063(),
                k -> Optional.ofNullable(BuildEntities.make(e.pos(), e.state(), e.nbt())))
                .orElse(null);
    }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    public class_2680 get(int x, int y, int z) {
        if (!inside(x, y, z)) return AIR;
        if (land != null) return palette[landIndex(land, x, y, z)];
        short[] s = sections[section(x, y, z)];
        return s == null ? AIR : palette[s[cell(x, y, z)]];
    }

    /** Whether every cell of the half-open box is air. */
    public boolean emptyBetween(int x0, int y0, int z0, int x1, int y1, int z1) {
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        z0 = Math.max(0, z0);
        x1 = Math.min(sizeX, x1);
        y1 = Math.min(sizeY, y1);
        z1 = Math.min(sizeZ, z1);
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) return true;
        if (land != null) {
            for (int z = z0; z < z1; z++) for (int x = x0; x < x1; x++) {
                int i = z * land.sizeX + x;
                int g = land.ground[i];
                if (g > 0) {
                    // A column reaches up to its canopy (only above the sea) or to the sea plane,
                    // whichever is higher. The box is non-empty as soon as any column's top rises
                    // past y0, whatever y1 is.
                    int top = Math.max(g + (g >= land.sea ? land.canopy[i] : 0), land.sea);
                    if (top > y0) return false;
                }
            }
            return true;
        }
        // Section-wise: only cells in a present section can hold anything.
        for (int sy = y0 >> SHIFT; sy <= (y1 - 1) >> SHIFT; sy++)
        for (int sz = z0 >> SHIFT; sz <= (z1 - 1) >> SHIFT; sz++)
        for (int sx = x0 >> SHIFT; sx <= (x1 - 1) >> SHIFT; sx++) {
            short[] s = sections[(sy * secZ + sz) * secX + sx];
            if (s == null) continue;
            int ox = sx << SHIFT, oy = sy << SHIFT, oz = sz << SHIFT;
            for (int y = Math.max(y0, oy); y < Math.min(y1, oy + EDGE); y++)
            for (int z = Math.max(z0, oz); z < Math.min(z1, oz + EDGE); z++)
            for (int x = Math.max(x0, ox); x < Math.min(x1, ox + EDGE); x++)
                if (s[cell(x, y, z)] != 0) return false;
        }
        return true;
    }

    /** The baked light of a cell (0 until the bake has run). */
    public int light(int x, int y, int z) {
        byte[][] l = light;
        if (l == null || !inside(x, y, z)) return 0;
        byte[] s = l[section(x, y, z)];
        return s == null ? 0 : s[cell(x, y, z)];
    }

    /** Palette index of a cell, 0 in an absent section. No bounds check. */
    private int index(int x, int y, int z) {
        short[] s = sections[section(x, y, z)];
        return s == null ? 0 : s[cell(x, y, z)];
    }

    private volatile @Nullable boolean[] solid;

    /** Per palette entry, whether a ray stops on it; computed once. */
    private boolean[] solid() {
        boolean[] s = solid;
        if (s == null) {
            s = new boolean[palette.length];
            for (int i = 0; i < s.length; i++) {
                // A state that throws on the query counts as clear.
                try { s[i] = palette[i].method_26216(EmptyGetter.INSTANCE, class_2338.field_10980); } catch (RuntimeException e) { s[i] = false; }
            }
            // A race may compute the table twice. The results are identical, and the volatile
            // write publishes a filled array.
            solid = s;
        }
        return s;
    }

    /**
     * True when no solid cell stands between the two points (the start cell is ignored).
     * Absent sections are skipped whole, present ones walked cell by cell (DDA). The sweep
     * caps at the far point and at a guard against a degenerate ray.
     */
    public boolean clearLine(float sx, float sy, float sz, float ex, float ey, float ez) {
        if (land != null) return clearOverLand(land, sx, sy, sz, ex, ey, ez);
        boolean[] opaque = solid();
        float dx = ex - sx, dy = ey - sy, dz = ez - sz;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For a zero-length segment the line is clear.
        if (length < 1e-4f) return true;
        dx /= length;
        dy /= length;
        dz /= length;
        // Stop where the ray leaves the volume.
        float vertical = exit(sx, sy, sz, dx, dy, dz,
                0, 0, 0, sizeX, sizeY, sizeZ);
        length = Math.min(length, vertical);
        // The start cell is remembered so that the DDA can skip it.
        int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy), iz = (int) Math.floor(sz);
        float t = 0f;
        int guard = 0;
        // The guard bounds the loop even if t stops advancing, for example when floating-point
        // steps land on the same value.
        while (t < length && guard++ < 100000) {
            // The cell at parameter t, rederived from the start point rather than stepped.
            float x = sx + dx * t, y = sy + dy * t, z = sz + dz * t;
            int cx = (int) Math.floor(x), cy = (int) Math.floor(y), cz = (int) Math.floor(z);
            if (!inside(cx, cy, cz)) {
                // Outside the volume: advance to where the ray enters it, or finish if it
                // never does.
                float enter = enter(sx, sy, sz, dx, dy, dz, t);
                if (enter < 0) return true;
                // The small nudge puts t past the entry face, so the next pass samples a cell
                // inside the volume rather than on the boundary.
                t = enter + 1e-3f;
                continue;
            }
            int si = section(cx, cy, cz);
            if (sections[si] == null) {
                // Void: skip the whole 16^3 section at once.
                int ox = cx & ~MASK, oy = cy & ~MASK, oz = cz & ~MASK;
                // The nudge carries t past the section wall, so the rederived cell lies in the
                // next section rather than back on the shared face.
                t = exit(sx, sy, sz, dx, dy, dz, ox, oy, oz, ox + EDGE, oy + EDGE, oz + EDGE) + 1e-3f;
                continue;
            }
            // A present section: exact DDA from here.
            int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
            float tdx = dx != 0 ? Math.abs(1f / dx) : Float.MAX_VALUE;
            float tdy = dy != 0 ? Math.abs(1f / dy) : Float.MAX_VALUE;
            float tdz = dz != 0 ? Math.abs(1f / dz) : Float.MAX_VALUE;
            // Face crossings derived from this cell and the exact point.
            float tx = dx != 0 ? t + ((dx > 0 ? cx + 1 - x : x - cx) * tdx) : Float.MAX_VALUE;
            float ty = dy != 0 ? t + ((dy > 0 ? cy + 1 - y : y - cy) * tdy) : Float.MAX_VALUE;
            float tz = dz != 0 ? t + ((dz > 0 ? cz + 1 - z : z - cz) * tdz) : Float.MAX_VALUE;
            // Walk the cells that share this section.
            short[] s = sections[si];
            int sxs = cx >> SHIFT, sys = cy >> SHIFT, szs = cz >> SHIFT;
            while (true) {
                // The cell holding the start point is never tested, so a ray cast from inside a
                // solid block is not blocked by it.
                if (cx != ix || cy != iy || cz != iz) {
                    if (opaque[s[cell(cx, cy, cz)]]) return false;
                }
                // On ties x steps first, then y, so a ray through an edge or corner moves one axis
                // at a time.
                if (tx <= ty && tx <= tz) { cx += stepX; t = tx; tx += tdx; }
                else if (ty <= tz)        { cy += stepY; t = ty; ty += tdy; }
                else                      { cz += stepZ; t = tz; tz += tdz; }
                if (t >= length) return true;
                // Leaving the section, or the volume, hands back to the outer loop. That loop
                // checks whether the new section is present and re-derives the cell from t.
                if ((cx >> SHIFT) != sxs || (cy >> SHIFT) != sys || (cz >> SHIFT) != szs
                        || !inside(cx, cy, cz)) {
                    t += 1e-4f; // left the section: outer loop re-derives the cell
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Column walk over the height field: step cell to cell, and a ray is blocked when its
     * altitude drops under the ground inside a cell. Leaves and the sea plane are ignored.
     */
    private boolean clearOverLand(Land l, float sx, float sy, float sz, float ex, float ey, float ez) {
        float dx = ex - sx, dy = ey - sy, dz = ez - sz;
        float flat = (float) Math.sqrt(dx * dx + dz * dz);
        if (flat < 1e-4f) return true; // no horizontal travel: treated as clear
        int cx = (int) Math.floor(sx), cz = (int) Math.floor(sz);
        int stepX = dx > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        float tdx = dx != 0 ? Math.abs(1f / dx) : Float.MAX_VALUE;
        float tdz = dz != 0 ? Math.abs(1f / dz) : Float.MAX_VALUE;
        // Here t is in units of the whole segment (0 at the start point, 1 at the end), because dx
        // and dz are not normalised.
        float tx = dx != 0 ? ((dx > 0 ? cx + 1 - sx : sx - cx) * tdx) : Float.MAX_VALUE;
        float tz = dz != 0 ? ((dz > 0 ? cz + 1 - sz : sz - cz) * tdz) : Float.MAX_VALUE;
        float t = 0f;
        // The first cell, the one under the start point, is never tested: the loop steps out of it
        // before checking ground.
        for (int guard = 0; t < 1f && guard++ < 1000000; ) {
            float next = Math.min(tx, tz);
            if (tx <= tz) { cx += stepX; tx += tdx; } else { cz += stepZ; tz += tdz; }
            t = next;
            if (t >= 1f) break;
            // Once the ray leaves the grid sideways it counts as clear, even if its end point lies
            // back over the land.
            if (cx < 0 || cz < 0 || cx >= l.sizeX || cz >= l.sizeZ) return true;
            int g = l.ground[cz * l.sizeX + cx];
            if (g <= 0) continue;
            // Lowest altitude of the ray over its segment inside this cell.
            float out = Math.min(Math.min(tx, tz), 1f);
            // The altitude is linear in t, so its lowest point in the cell is at one of the
            // segment's two ends.
            float low = Math.min(sy + dy * t, sy + dy * out);
            if (low < g) return false;
        }
        return true;
    }

    /** Where the ray meets the box walls from a point inside. */
    private static float exit(float px, float py, float pz, float dx, float dy, float dz,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        float t = Float.MAX_VALUE;
        if (dx > 0) t = Math.min(t, (x1 - px) / dx); else if (dx < 0) t = Math.min(t, (x0 - px) / dx);
        if (dy > 0) t = Math.min(t, (y1 - py) / dy); else if (dy < 0) t = Math.min(t, (y0 - py) / dy);
        if (dz > 0) t = Math.min(t, (z1 - pz) / dz); else if (dz < 0) t = Math.min(t, (z0 - pz) / dz);
        // The result is clamped at 0, so a point already on or past a wall gives 0 rather than a
        // negative distance.
        return Math.max(0, t);
    }

    /** Where the ray enters the cuboid at all (t >= from), or -1 if it never can. */
    private float enter(float px, float py, float pz, float dx, float dy, float dz, float from) {
        float lo = from, hi = Float.MAX_VALUE;
        float[] p = {px, py, pz}, d = {dx, dy, dz}, max = {sizeX, sizeY, sizeZ};
        for (int a = 0; a < 3; a++) {
            // For an axis the ray does not move along, the point must already lie within that
            // slab, or the ray never enters.
            if (Math.abs(d[a]) < 1e-9f) {
                if (p[a] < 0 || p[a] > max[a]) return -1;
            } else {
                float t0 = (0 - p[a]) / d[a], t1 = (max[a] - p[a]) / d[a];
                if (t0 > t1) { float s = t0; t0 = t1; t1 = s; }
                lo = Math.max(lo, t0);
                hi = Math.min(hi, t1);
                if (lo > hi) return -1;
            }
        }
        return lo;
    }

    /** Whether a light bake has run. */
    public boolean lit() { return light != null; }

    /** Set the tints {@link View#method_23752} swaps in; 0 keeps the biome colour. */
    public BuildVolume tint(int grass, int foliage, int water) {
        // Only the low 24 bits are kept, so an alpha byte is dropped. A result of 0 still means
        // the biome colour.
        this.grass = grass & 0xFFFFFF;
        this.foliage = foliage & 0xFFFFFF;
        this.water = water & 0xFFFFFF;
        return this;
    }

    /**
     * Flood block light from every emitting cell: each step into a neighbour loses that
     * neighbour's opacity (at least 1), and fully opaque cells stop it. Land builds are
     * left unlit.
     */
    public BuildVolume bakeLight() {
        if (land != null) return this;
        byte[][] l = new byte[sections.length][];
        // Queue of linear cell indices, (y * sizeZ + z) * sizeX + x.
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();

        // Per palette entry: the light it emits and the light it blocks (0..15).
        int[] block = new int[palette.length];
        int[] emits = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            class_2680 s = palette[i];
            emits[i] = s.method_26213();
            try { block[i] = s.method_26193(EmptyGetter.INSTANCE, class_2338.field_10980); }
            catch (RuntimeException e) { block[i] = s.method_26225() ? 15 : 0; }
        }
        int secY = sections(sizeY);

        // Seed every emitting cell.
        for (int sy = 0; sy < secY; sy++) for (int sz = 0; sz < secZ; sz++) for (int sx = 0; sx < secX; sx++) {
            short[] s = sections[(sy * secZ + sz) * secX + sx];
            if (s == null) continue;
            for (int c = 0; c < SECTION; c++) {
                int e = emits[s[c]];
                if (e <= 0) continue;
                int x = (sx << SHIFT) + (c & MASK), z = (sz << SHIFT) + ((c >> SHIFT) & MASK), y = (sy << SHIFT) + (c >> (SHIFT * 2));
                // Cells in the padding of an edge section lie outside the volume and are skipped.
                if (!inside(x, y, z)) continue;
                lit(l, x, y, z, e);
                queue.enqueue((y * sizeZ + z) * sizeX + x);
            }
        }

        // Flood outwards until no neighbour gets brighter.
        final int layer = sizeX * sizeZ;
        while (!queue.isEmpty()) {
            int i = queue.dequeueInt();
            // This reverses the packing (y * sizeZ + z) * sizeX + x used by the queue.
            int x = i % sizeX, z = (i / sizeX) % sizeZ, y = i / layer;
            int level = lightIn(l, x, y, z);
            // Level 1 cannot pass any light on, since every step costs at least 1.
            if (level <= 1) continue;
            for (class_2350 d : class_2350.values()) {
                int nx = x + d.method_10148(), ny = y + d.method_10164(), nz = z + d.method_10165();
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sizeX || ny >= sizeY || nz >= sizeZ) continue;
                int opacity = block[index(nx, ny, nz)];
                if (opacity >= 15) continue;
                // Every step costs at least 1, so light always fades and the flood ends. A cell is
                // re-queued only when it gets brighter.
                int next = level - Math.max(1, opacity);
                if (next <= lightIn(l, nx, ny, nz)) continue;
                lit(l, nx, ny, nz, next);
                queue.enqueue((ny * sizeZ + nz) * sizeX + nx);
            }
        }
        light = l;
        return this;
    }

    private int lightIn(byte[][] l, int x, int y, int z) {
        byte[] s = l[section(x, y, z)];
        return s == null ? 0 : s[cell(x, y, z)];
    }

    private void lit(byte[][] l, int x, int y, int z, int level) {
        int si = section(x, y, z);
        byte[] s = l[si];
        if (s == null) s = l[si] = new byte[SECTION];
        s[cell(x, y, z)] = (byte) level;
    }

    /** A block-and-tint getter over the volume — see {@link View}. */
    public class_1920 view(boolean flatShade) {
        return new View(this, flatShade);
    }

    /*
     * Accumulates a volume cell by cell, then seals it sparsely into a BuildVolume.
     */
    public static final class Builder {

        private final int sizeX, sizeY, sizeZ;
        private final int secX, secY, secZ;
        private final short[][] sections;
        private final List<class_2680> palette = new ArrayList<>();
        private final Map<class_2680, Integer> index = new IdentityHashMap<>();
        private final List<Entity> entities = new ArrayList<>();

        public Builder(int sizeX, int sizeY, int sizeZ) {
            // The product is computed in long so that large sizes cannot overflow before the
            // check. The check uses the raw sizes, before they are clamped to at least 1.
            if ((long) sizeX * sizeY * sizeZ > MAX_CELLS) {
                throw new IllegalArgumentException(
                        "a build of " + sizeX + "x" + sizeY + "x" + sizeZ
                                + " is too large for a scene (crop it)");
            }
            this.sizeX = Math.max(1, sizeX);
            this.sizeY = Math.max(1, sizeY);
            this.sizeZ = Math.max(1, sizeZ);
            this.secX = sections(this.sizeX);
            this.secY = sections(this.sizeY);
            this.secZ = sections(this.sizeZ);
            this.sections = new short[secX * secY * secZ][];
            this.palette.add(AIR);
            this.index.put(AIR, 0);
        }

        private int section(int x, int y, int z) {
            return ((y >> SHIFT) * secZ + (z >> SHIFT)) * secX + (x >> SHIFT);
        }

        private void each(CellVisitor visit) {
            for (int sy = 0; sy < secY; sy++) for (int sz = 0; sz < secZ; sz++) for (int sx = 0; sx < secX; sx++) {
                short[] s = sections[(sy * secZ + sz) * secX + sx];
                if (s == null) continue;
                for (int c = 0; c < SECTION; c++) if (s[c] != 0) {
                    visit.cell(
                            (sx << SHIFT) + (c & MASK),
                            (sy << SHIFT) + (c >> (SHIFT * 2)),
                            (sz << SHIFT) + ((c >> SHIFT) & MASK),
                            s[c]);
                }
            }
        }

        public int sizeX() { return sizeX; }

        public int sizeY() { return sizeY; }

        public int sizeZ() { return sizeZ; }

        public boolean inside(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
        }

        public void set(int x, int y, int z, class_2680 state, @Nullable class_2487 nbt) {
            if (!inside(x, y, z)) return;
            int si = section(x, y, z);
            int c = BuildVolume.cell(x, y, z);
            short[] s = sections[si];
            // A block-entity block being overwritten retires its entity from the build.
            if (s != null && s[c] != 0 && palette.get(s[c]).method_31709()) {
                entities.removeIf(e -> e.pos().method_10263() == x && e.pos().method_10264() == y
                        && e.pos().method_10260() == z);
            }
            // Air is never added to the palette. It clears the cell and leaves any emptied section
            // for build() to drop.
            if (state.method_26215()) {
                if (s != null) s[c] = 0;
                return;
            }
            Integer id = index.get(state);
            if (id == null) {
                // The palette stays within short range, since cells store their index as a short.
                // A new state past that limit is silently skipped.
                if (palette.size() >= Short.MAX_VALUE) return; // palette full: the block is dropped
                id = palette.size();
                palette.add(state);
                index.put(state, id);
            }
            if (s == null) s = sections[si] = new short[SECTION];
            s[c] = (short) id.intValue();
            // Every block-entity block gets a record, even one with null NBT.
            if (state.method_31709()) entities.add(new Entity(new class_2338(x, y, z), state, nbt));
        }

        public class_2680 get(int x, int y, int z) {
            if (!inside(x, y, z)) return AIR;
            short[] s = sections[section(x, y, z)];
            return s == null ? AIR : palette.get(s[BuildVolume.cell(x, y, z)]);
        }

        /** The bounds of non-air cells, or null when the build is empty. */
        public int @org.jetbrains.annotations.Nullable [] bounds() {
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, -1};
            each((x, y, z, state) -> {
                if (x < b[0]) b[0] = x;
                if (y < b[1]) b[1] = y;
                if (z < b[2]) b[2] = z;
                if (x > b[3]) b[3] = x;
                if (y > b[4]) b[4] = y;
                if (z > b[5]) b[5] = z;
            });
            // max x stays -1 only when no non-air cell was visited.
            return b[3] < 0 ? null : b;
        }

        /** A sub-builder over the inclusive box, positions re-based to its origin. */
        public Builder crop(int x0, int y0, int z0, int x1, int y1, int z1) {
            Builder c = new Builder(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1);
            each((x, y, z, state) -> {
                if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) {
                    // Cells are copied without NBT. The entity records are moved separately below
                    // so they keep their NBT.
                    c.set(x - x0, y - y0, z - z0, palette.get(state), null);
                }
            });
            for (Entity e : entities) {
                class_2338 p = e.pos();
                if (p.method_10263() >= x0 && p.method_10263() <= x1 && p.method_10264() >= y0 && p.method_10264() <= y1
                        && p.method_10260() >= z0 && p.method_10260() <= z1) {
                    // Setting a block-entity block above already added a record with null NBT.
                    // That record is replaced by one that carries the source NBT.
                    c.entities.removeIf(o -> o.pos().equals(p.method_10069(-x0, -y0, -z0)));
                    c.entities.add(new Entity(p.method_10069(-x0, -y0, -z0), e.state(), e.nbt()));
                }
            }
            return c;
        }

        /** Seal the build into its sparse volume. The section arrays are handed over, not copied. */
        public BuildVolume build(int originX, int originY, int originZ) {
            int[] blocks = {0};
            each((x, y, z, state) -> blocks[0]++);
            // Drop sections that ended up empty.
            for (int i = 0; i < sections.length; i++) {
                short[] s = sections[i];
                if (s == null) continue;
                boolean empty = true;
                for (short c : s) if (c != 0) { empty = false; break; }
                if (empty) sections[i] = null;
            }
            return new BuildVolume(sizeX, sizeY, sizeZ,
                    palette.toArray(new class_2680[0]), sections, entities, blocks[0],
                    originX, originY, originZ);
        }
    }

    @FunctionalInterface
    private interface CellVisitor {
        void cell(int x, int y, int z, int state);
    }

    /*
     * The build as a block-and-tint getter for rendering. Positions map straight onto the
     * build grid; backed by the sparse volume.
     */
    private static final class View implements class_1920 {

        private final BuildVolume v;
        private final boolean flat;
        private @Nullable class_3568 engine;

        View(BuildVolume v, boolean flat) {
            this.v = v;
            this.flat = flat;
        }

        @Override
        public float method_24852(class_2350 direction, boolean shade) {
            // Flat mode or an unshaded face: no face dimming.
            return flat || !shade ? 1F : switch (direction) {
                case field_11033 -> 0.5F;
                case field_11036 -> 1F;
                case field_11043, field_11035 -> 0.8F;
                default -> 0.6F;
            };
        }

        @Override
        public class_3568 method_22336() {
            // The light engine is created lazily on first request and reused. NoChunks gives it no
            // chunks to read.
            if (engine == null) engine = new class_3568(new NoChunks(this), false, false);
            return engine;
        }

        @Override
        public int method_8314(class_1944 layer, class_2338 pos) {
            // The sky layer is always full. Block light comes from the bake, and is 0 if the bake
            // never ran.
            return layer == class_1944.field_9284
                    ? 15
                    : v.light(pos.method_10263(), pos.method_10264(), pos.method_10260());
        }

        @Override
        public int method_22335(class_2338 pos, int amount) {
            // The combined level is the larger of the darkened sky light and the baked block
            // light.
            return Math.max(15 - amount, v.light(pos.method_10263(), pos.method_10264(), pos.method_10260()));
        }

        @Override
        public boolean method_8311(class_2338 pos) {
            return true;
        }

        @Override
        public int method_23752(class_2338 pos, class_6539 resolver) {
            int own = resolver == class_1163.field_5665 ? v.grass
                    : resolver == class_1163.field_5664 ? v.foliage
                    : resolver == class_1163.field_5666 ? v.water : 0;
            // A tint of 0 falls back to the stage biome's colour at this column.
            return own != 0 ? own
                    : resolver.getColor((class_1959) StageRegistries.biome().comp_349(), pos.method_10263(),
                            pos.method_10260());
        }

        @Override
        public @Nullable class_2586 method_8321(class_2338 pos) {
            return v.blockEntity(pos);
        }

        @Override
        public class_2680 method_8320(class_2338 pos) {
            return v.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
        }

        @Override
        public class_3610 method_8316(class_2338 pos) {
            return method_8320(pos).method_26227();
        }

        @Override
        public int method_31605() {
            // The reported height is at least 16, and it reaches 16 above the build.
            return Math.max(16, v.sizeY + 16);
        }

        @Override
        public int method_31607() {
            return 0;
        }
    }

    /** A light-chunk source with no chunks; the light engine only sees the level. */
    private record NoChunks(class_1922 level) implements class_2823 {

        @Override
        public @Nullable class_8527 method_12246(int x, int z) {
            return null;
        }

        @Override
        public class_1922 method_16399() {
            return level;
        }
    }

    /** A getter that is air everywhere, for state queries that need a level. */
    private enum EmptyGetter implements class_1922 {
        INSTANCE;

        @Override
        public @Nullable class_2586 method_8321(class_2338 pos) { return null; }

        @Override
        public class_2680 method_8320(class_2338 pos) { return AIR; }

        @Override
        public class_3610 method_8316(class_2338 pos) {
            return AIR.method_26227();
        }

        /**
         * This height range only lets state queries run; every position reads as air.
         */
        @Override
        public int method_31605() { return 384; }

        @Override
        public int method_31607() { return -64; }
    }
}
