/*
 * Builds a coarse stepped height field of the land around the viewer and feeds it to a
 * TerrainNode. read() recentres and wipes the grid when the world, dimension or centre shifts,
 * then survey() samples loaded chunks nearest first within a time budget, storing one Sample per
 * cell. scale() fits the block-to-cell height mapping, and lay() turns samples into node columns
 * plus the top and chunkTop tables that callers query. Samples with open space under them keep the
 * ground beneath, and floats, openAround and alongSure use neighbouring samples to decide whether
 * they are drawn floating. With no world, invent() fills the grid from noise, and version rises
 * with every change so callers know when to rebuild.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.stage.mesh.QuadMesh;
import dev.galvimex.slate.core.stage.node.TerrainNode;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1087;
import net.minecraft.class_1163;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * The terrain. The chunks around the player are sampled every four blocks,
 * nearest first, and laid onto a stepped grid; ground that floats over air
 * keeps what lies beneath it. With no world at all the land is invented.
 */
final class LandModel {
    /**
     * The grid covers 25 by 25 chunks centred on the viewer's chunk; each chunk side is split into
     * PER cells, giving 100 cells square, and each cell stands for a 4 by 4 block patch sampled at
     * its offset 2.
     */
    static final int RADIUS = 12;
    static final int CHUNKS = RADIUS * 2 + 1;
    static final int PER = 4;
    static final int CELLS = CHUNKS * PER;
    static final int BLOCKS = 4;

    // Time budget for one sampling pass.
    private static final long BUDGET_NS = 5_000_000L;
    /**
     * Opaque white doubles as the "no tint" colour throughout; tint() hands it back unchanged.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DEEPEST = 3;
    // Cells of relief the central height range is scaled to.
    private static final int RELIEF = 22;
    // Thickest slab scanned for an underside.
    private static final int THICKEST = 48;
    // Tallest column, in cells.
    private static final int HIGHEST = 46;
    private static final int DARK_GAP = 12; // gap under an unconfirmed underside that still floats
    private static final int GAP = 2; // smallest air gap that makes a slab float
    // Reach, in cells, of the neighbour searches around a floating sample.
    private static final int ALONG = 6;
    // One sampled column; `underside` and `beneath` are set when the ground
    // floats over air, and `sure` when that has been confirmed.
    private record Sample(int ground, int water, String top, int topTint,
            String under, int waterTint,
            @Nullable String trunk, @Nullable String canopy, int canopyTint,
            int underside, @Nullable Sample beneath, boolean sure) {
        /**
         * Builds a sample that does not float: Integer.MIN_VALUE in underside is the marker that
         * floats() tests.
         */
        Sample(int ground, int water, String top, int topTint,
                String under, int waterTint, @Nullable String trunk,
                @Nullable String canopy, int canopyTint) {
            this(ground, water, top, topTint, under, waterTint,
                    trunk, canopy, canopyTint, Integer.MIN_VALUE, null, false);
        }

        /**
         * Copies every surface field and adds the floating data; the ground, water and textures
         * stay those of the top slab.
         */
        Sample floating(int underside, @Nullable Sample beneath, boolean sure) {
            return new Sample(ground, water, top, topTint, this.under,
                    waterTint, trunk, canopy, canopyTint, underside, beneath,
                    sure);
        }

        boolean floats() {
            return underside != Integer.MIN_VALUE;
        }

        // Nothing at all under this column.
        private static final Sample VOID = new Sample(Integer.MIN_VALUE, Integer.MIN_VALUE,
                "stone", WHITE, "stone", WHITE, null, null, WHITE);
    }

    private record Face(String texture, int tintIndex) {}

    /**
     * A tint index of -2 makes tint() take the block's own colour from method_26205, and -1 means
     * no tint; PLAIN is what look() falls back to, and BED is used when the water bed was never
     * reached.
     */
    private static final Face PLAIN = new Face("white_concrete", -2);
    private static final Face BED = new Face("gravel", -1);

    private final TerrainNode node = new TerrainNode(CELLS, CELLS).still();
    /**
     * The per-cell arrays are indexed z * CELLS + x; samples holds null for cells whose chunk is
     * not yet read.
     */
    private final Sample[] samples = new Sample[CELLS * CELLS];
    private final short[] top = new short[CELLS * CELLS];
    /**
     * Tallest laid reach per chunk, kept at least 1 by lay() and wipe().
     */
    private final short[] chunkTop = new short[CHUNKS * CHUNKS];
    /**
     * known marks chunks already sampled; doubtful marks those holding a floating sample that was
     * not confirmed.
     */
    private final boolean[] known = new boolean[CHUNKS * CHUNKS];
    private final boolean[] doubtful = new boolean[CHUNKS * CHUNKS];
    /**
     * Whether each cell was last laid floating, so changes() can tell when a re-lay would differ.
     */
    private final boolean[] laidFloating = new boolean[CELLS * CELLS];
    // Chunks sorted nearest the centre first.
    private final int[] order;
    /**
     * knownCount is compared with scaledAt, the count at the last rescale, to decide when scale()
     * runs again.
     */
    private int knownCount;
    private int scaledAt;
    private long quietUntilMs;
    /**
     * Chunk coordinates of the grid's corner chunk, so the viewer's chunk sits at index RADIUS on
     * each axis.
     */
    private int originX;
    private int originZ;
    private String dimension = "";
    @Nullable
    private class_638 level;
    private boolean placed;
    private boolean invented;
    /**
     * Height mapping: a block Y becomes round((y - base) / rise) cells, reset by scale() and
     * invent().
     */
    private int base = 56;
    private int rise = 2;
    private int version;

    /**
     * Face lookups are cached per block state by identity, one map for field_11036 and one for
     * every other side.
     */
    private final Map<class_2680, Face> tops = new IdentityHashMap<>();
    private final Map<class_2680, Face> sides = new IdentityHashMap<>();
    private final Map<String, Boolean> textures = new HashMap<>();
    /**
     * Fixed seed 42, so the model quad lists look() reads come out the same on every run.
     */
    private final class_5819 random = class_5819.method_43049(42L);
    /**
     * One mutable position is reused by every block lookup; surface() relies on it still holding
     * the last block read when it asks for tint and water colour.
     */
    private final class_2338.class_2339 pos = new class_2338.class_2339();

    /**
     * Precomputes the survey order once: chunk indices sorted by squared distance from the centre
     * chunk. The centre, 12 * 25 + 12 = 312, comes first; List.sort is stable, so equally distant
     * chunks keep index order.
     */
    LandModel() {
        int size = CHUNKS * CHUNKS;
        List<Integer> byDistance = new ArrayList<>(size);
        for (int i = 0; i < size; i++) byDistance.add(i);
        byDistance.sort((a, b) -> Integer.compare(far(a), far(b)));
        order = byDistance.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Squared distance from the centre chunk; chunk 0 gives x = -12, z = -12 and so 288.
     */
    private static int far(int chunk) {
        int x = chunk % CHUNKS - RADIUS;
        int z = chunk / CHUNKS - RADIUS;
        return x * x + z * z;
    }

    TerrainNode node() { return node; }
    int originX() { return originX; }
    int originZ() { return originZ; }
    String dimension() { return dimension; }
    int version() { return version; }

    // Surface height of a stepped cell; 0 outside the grid.
    int top(int cellX, int cellZ) {
        if (cellX < 0 || cellZ < 0 || cellX >= CELLS || cellZ >= CELLS) return 0;
        return top[cellZ * CELLS + cellX];
    }

    // Tallest column of a chunk; 0 outside the grid.
    int chunkTop(int ix, int iz) {
        if (ix < 0 || iz < 0 || ix >= CHUNKS || iz >= CHUNKS) return 0;
        return chunkTop[iz * CHUNKS + ix];
    }

    /**
     * Block X to a cell coordinate with the grid centre at 0; with originX = -12, block 0 gives (0
     * + 192) / 4 - 50 = -2.
     */
    float localX(double blockX) { return (float) ((blockX - originX * 16.0) / PER) - CELLS / 2f; }

    float localZ(double blockZ) { return (float) ((blockZ - originZ * 16.0) / PER) - CELLS / 2f; }

    /**
     * Floors the cell coordinate so blocks west or north of the grid give a negative index, which
     * top() reads as 0.
     */
    int topAt(double blockX, double blockZ) {
        return top(class_3532.method_15357((blockX - originX * 16.0) / PER),
                class_3532.method_15357((blockZ - originZ * 16.0) / PER));
    }

    // Start over when the world, dimension or centre moves too far, then
    // read whatever the game has loaded since. True when any cell may have
    // changed.
    boolean read() {
        class_310 mc = class_310.method_1551();
        class_638 now = mc.field_1687;
        class_243 at = TeamsView.position();
        // Floor to a block, then shift by 4 to a chunk coordinate; with no position the grid
        // centres on chunk 0.
        int midX = at == null ? 0 : class_3532.method_15357(at.field_1352) >> 4;
        int midZ = at == null ? 0 : class_3532.method_15357(at.field_1350) >> 4;
        String dim = TeamsView.dimension();
        boolean changed = false;
        // midX - originX - RADIUS is the viewer's offset from the centre chunk; moving more than 6
        // chunks on either axis recentres, so after a move of 7 chunks east the grid is rebuilt
        // around the new chunk.
        if (!placed || now != level || !dim.equals(dimension)
                || Math.abs(midX - originX - RADIUS) > RADIUS / 2
                || Math.abs(midZ - originZ - RADIUS) > RADIUS / 2) {
            placed = true;
            level = now;
            dimension = dim;
            originX = midX - RADIUS;
            originZ = midZ - RADIUS;
            wipe();
            changed = true;
        }
        // Without a world the land is invented once per placement; wipe() clears invented, so a
        // recentre invents again.
        if (now == null) {
            if (invented) return changed;
            invent();
            invented = true;
            version++;
            return true;
        }
        // Any newly read chunk bumps version; otherwise a relocation alone still counts.
        if (survey(now, mc)) {
            version++;
            return true;
        }
        // A relocation alone is a real change too.
        if (changed) version++;
        return changed;
    }

    /**
     * Resets everything a placement holds so survey() starts from zero, rescales at its first
     * fresh chunk and skips no quiet period.
     */
    private void wipe() {
        Arrays.fill(samples, null);
        Arrays.fill(known, false);
        Arrays.fill(doubtful, false);
        Arrays.fill(laidFloating, false);
        knownCount = 0;
        scaledAt = 0;
        quietUntilMs = 0;
        invented = false;
        node.clear();
        // Blank ground stands in until what is actually there comes in.
        for (int z = 0; z < CELLS; z++) {
            for (int x = 0; x < CELLS; x++) node.put(x, z, BLANK);
        }
        Arrays.fill(top, (short) 1);
        Arrays.fill(chunkTop, (short) 1);
    }

    // Placeholder column shown until a chunk is read.
    private static final TerrainNode.Column BLANK =
            new TerrainNode.Column(1, "sandstone_top", 0xFF8A8172, "sandstone_top",
                    0, WHITE, false, null, null, WHITE);

    /**
     * Returns false without work once every chunk is known or while a quiet period set after an
     * empty pass is running.
     */
    private boolean survey(class_638 world, class_310 mc) {
        if (knownCount >= CHUNKS * CHUNKS
                || System.currentTimeMillis() < quietUntilMs) return false;
        boolean roofed = world.method_8597().comp_643();
        // The reference height for underRoof() is the player's method_31478 when there is a
        // player, otherwise the world's method_8615.
        int roofY = mc.field_1724 == null
                ? world.method_8615() : mc.field_1724.method_31478();
        long deadline = System.nanoTime() + BUDGET_NS;
        List<Integer> fresh = new ArrayList<>();
        // Walks chunks nearest first; a chunk method_2857 returns null for is skipped and stays
        // unknown, so a later pass retries it.
        for (int i : order) {
            if (known[i]) continue;
            int ix = i % CHUNKS;
            int iz = i / CHUNKS;
            class_2818 chunk = world.method_2935().method_2857(originX + ix,
                    originZ + iz, class_2806.field_12803, false);
            if (chunk == null) continue;
            for (int cz = 0; cz < PER; cz++) {
                for (int cx = 0; cx < PER; cx++) {
                    // Block X of a cell's sample point: chunk 3, cell 1 gives 48 + 4 + 2 = 54, the
                    // middle of that cell's 4-block span.
                    int bx = ((originX + ix) << 4) + cx * PER + 2;
                    int bz = ((originZ + iz) << 4) + cz * PER + 2;
                    Sample s = sample(world, chunk, bx, bz, roofed, roofY);
                    samples[(iz * PER + cz) * CELLS + ix * PER + cx] = s;
                    if (s.floats() && !s.sure()) doubtful[i] = true;
                }
            }
            known[i] = true;
            knownCount++;
            fresh.add(i);
            // The deadline is checked only after a whole chunk, so each pass reads at least one
            // loaded chunk and may run past the budget.
            if (System.nanoTime() > deadline) break;
        }
        if (fresh.isEmpty()) {
            // Nothing new loaded; wait a little before asking again.
            quietUntilMs = System.currentTimeMillis() + 400;
            return false;
        }
        // The scale is refitted whenever the known count has tripled, for example at 9, then 27,
        // then 81 chunks. Since cells() then maps heights differently, every known chunk is
        // re-laid, not only the fresh ones.
        if (scaledAt == 0 || knownCount >= scaledAt * 3) {
            scale(world, roofed, roofY);
            scaledAt = knownCount;
            for (int i = 0; i < CHUNKS * CHUNKS; i++) {
                if (known[i]) lay(i);
            }
        } else {
            // Between rescales only fresh chunks are laid, plus doubtful neighbours whose floating
            // decision may now differ.
            for (int i : fresh) lay(i);
            layNear(fresh);
        }
        return true;
    }

    // New neighbours can change whether an unconfirmed floating sample
    // floats; re-lay the known doubtful chunks near the fresh ones where it
    // does.
    private void layNear(List<Integer> fresh) {
        // Two chunks reaches as far as the 6-cell neighbour searches can: a cell at a chunk's edge
        // looks 6 cells over, into the second chunk beyond.
        int r = 2;
        Set<Integer> again = new HashSet<>();
        for (int i : fresh) {
            int ix = i % CHUNKS;
            int iz = i / CHUNKS;
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    int jx = ix + dx;
                    int jz = iz + dz;
                    int j = jz * CHUNKS + jx;
                    if (jx >= 0 && jz >= 0 && jx < CHUNKS && jz < CHUNKS
                            && known[j] && doubtful[j]
                            && !fresh.contains(j)) {
                        again.add(j);
                    }
                }
            }
        }
        for (int j : again) {
            // Re-lays a neighbour only when one of its cells would flip, sparing the node needless
            // writes.
            if (changes(j)) lay(j);
        }
    }

    // Whether any unconfirmed floating sample of the chunk would now be laid
    // differently from before.
    private boolean changes(int chunk) {
        int ix = chunk % CHUNKS;
        int iz = chunk / CHUNKS;
        for (int cz = 0; cz < PER; cz++) {
            for (int cx = 0; cx < PER; cx++) {
                int x = ix * PER + cx;
                int z = iz * PER + cz;
                Sample s = samples[z * CELLS + x];
                if (s == null || s == Sample.VOID || !s.floats()
                        || s.sure()) continue;
                if (floats(x, z, s)
                        != laidFloating[z * CELLS + x]) return true;
            }
        }
        return false;
    }

    // Fits the height scale to the loaded chunks. Under a ceiling the field
    // sits relative to the player instead.
    private void scale(class_638 world, boolean roofed, int roofY) {
        // Under a ceiling the player's level sets the scale: a block 30 below roofY maps to cell
        // 0, clamped to 1, and roofY itself to 15.
        if (roofed) {
            base = roofY - 30;
            rise = 2;
            return;
        }
        // Sample the field evenly across every loaded chunk.
        int[] heights = new int[CELLS * CELLS];
        int n = 0;
        for (int iz = 0; iz < CHUNKS; iz++) for (int ix = 0; ix < CHUNKS; ix++) {
            class_2818 chunk = world.method_2935().method_2857(originX + ix,
                    originZ + iz, class_2806.field_12803, false);
            if (chunk == null) continue;
            for (int c = 0; c < PER * PER; c++) {
                heights[n++] = chunk.method_12005(class_2902.class_2903.field_13202,
                        (c % PER) * PER + 2, (c / PER) * PER + 2);
            }
        }
        // With no loaded chunk the previous base and rise stay.
        if (n == 0) return;
        Arrays.sort(heights, 0, n);
        // Takes the 5th and 99th percentiles so a few pits or spires do not stretch the range. For
        // example n = 400, low 60 and high 130 give rise = ceil(70 / 22) = 4 and base = 44, so the
        // low end sits 4 cells up.
        int low = heights[n / 20];
        int high = heights[Math.min(n - 1, n * 99 / 100)];
        rise = Math.max(2, class_3532.method_15386((high - low) / (float) RELIEF));
        base = low - 4 * rise;
    }

    /**
     * Rounds to the nearest step and clamps to 1..46, so every laid column has at least one cell;
     * with base 56 and rise 2, y = 64 gives 4.
     */
    private int cells(int y) {
        return class_3532.method_15340(Math.round((y - base) / (float) rise),
                1, HIGHEST);
    }

    // Lay one chunk's samples onto the stepped grid.
    private void lay(int chunk) {
        int ix = chunk % CHUNKS;
        int iz = chunk / CHUNKS;
        int highest = 1;
        for (int cz = 0; cz < PER; cz++) {
            for (int cx = 0; cx < PER; cx++) {
                int x = ix * PER + cx;
                int z = iz * PER + cz;
                Sample s = samples[z * CELLS + x];
                if (s == null) continue;
                if (s == Sample.VOID) {
                    node.put(x, z, TerrainNode.Column.none());
                    top[z * CELLS + x] = 0;
                } else {
                    TerrainNode.Column column = column(s, true);
                    boolean floating = floats(x, z, s);
                    // Recorded before floating is applied so changes() can later compare against
                    // it.
                    laidFloating[z * CELLS + x] = floating;
                    if (floating) {
                        // The underside cell is one below where the slab's bottom maps, and the
                        // ground underneath is laid without trees.
                        column = column.floating(cells(s.underside()) - 1,
                                s.beneath() == null ? null : column(s.beneath(), false));
                    }
                    node.put(x, z, column);
                    // A tree adds two cells to the reach, so top() covers the canopy as well as
                    // the ground.
                    int reach = column.ground() + column.water()
                            + (column.trunk() != null ? 2 : 0);
                    top[z * CELLS + x] = (short) reach;
                    highest = Math.max(highest, reach);
                }
            }
        }
        chunkTop[chunk] = (short) highest;
    }

    private TerrainNode.Column column(Sample s, boolean trees) {
        int ground = cells(s.ground());
        // Keep the bed at most three cells under the water surface.
        int water = 0;
        if (s.water() != Integer.MIN_VALUE) {
            int surface = Math.max(2, cells(s.water()));
            int deepest = Math.max(1, surface - 3);
            ground = class_3532.method_15340(ground, deepest, surface - 1);
            water = surface - ground;
        }
        // Trees appear only on dry ground and only when the caller asks for them, never on a
        // beneath column.
        boolean tree = trees && s.trunk() != null && s.canopy() != null
                && water == 0;
        return new TerrainNode.Column(ground, s.top(), s.topTint(),
                s.under(), water, s.waterTint(), false,
                tree ? s.trunk() : null, tree ? s.canopy() : null, s.canopyTint());
    }

    private Sample sample(class_638 world, class_2818 chunk, int bx, int bz,
            boolean roofed, int roofY) {
        int minY = world.method_31607();
        // Under a ceiling underRoof() picks the floor; otherwise method_12005 gives the column's
        // height, and a value under minY means nothing is there.
        int y = roofed
                ? underRoof(chunk, bx, bz, minY, roofY)
                : chunk.method_12005(class_2902.class_2903.field_13202,
                        bx & 15, bz & 15);
        if (!roofed && y < minY) return Sample.VOID;
        Sample top = surface(world, chunk, bx, bz, y, minY);
        if (roofed) return top;
        // Look for open space under the surface slab.
        int thickest = world.method_8597().comp_642() ? THICKEST : Integer.MAX_VALUE;
        // Walks down from just under the ground to the first open block, counting the slab's
        // thickness: ground 80 with 79 to 76 solid stops at b = 75 with thick 5, making the
        // underside 76.
        int b = top.ground() - 1;
        int thick = 1;
        while (b >= minY && thick < thickest
                && !open(chunk.method_8320(pos.method_10103(bx, b, bz)))) {
            b--;
            thick++;
        }
        if (b >= minY && thick < thickest) {
            int underside = b + 1;
            int below = b;
            int gap = 0;
            // Measures the open gap under the slab down to the next non-open block.
            while (below >= minY && open(chunk.method_8320(pos.method_10103(bx, below, bz)))) {
                below--;
                gap++;
            }
            // Open all the way down: the slab floats over the void.
            if (below < minY) return top.floating(underside, null, true);
            // A gap of one block is ignored, so the slab counts as ordinary ground.
            if (gap < GAP) return top;
            // Sky light under the slab tells an overhang from a cave.
            boolean lit = world.method_8314(class_1944.field_9284,
                            pos.method_10103(bx, b, bz)) > 0;
            // The ground under the gap is sampled like a surface; the floating result is sure only
            // when sky light reaches under the slab.
            return top.floating(underside, surface(world, chunk, bx, bz, below, minY), lit);
        }
        return top;
    }

    /**
     * Top of a sample counting water, used when comparing levels between neighbours.
     */
    private static int height(Sample s) {
        return s.water() != Integer.MIN_VALUE
                ? Math.max(s.ground(), s.water()) : s.ground();
    }

    // Whether a sample is laid as floating ground.
    private boolean floats(int x, int z, Sample s) {
        if (!s.floats()) return false;
        if (s.sure() || openAround(x, z, s)) return true;
        // Otherwise it needs a deep gap and a sure floating neighbour.
        int gap = (s.underside() - 1) - (s.beneath() == null
                ? Integer.MIN_VALUE / 2 : height(s.beneath()));
        return gap >= DARK_GAP && alongSure(x, z, s);
    }

    // Flood outward under the underside; reaching the void or lower ground
    // means the space under the slab opens to the side.
    private boolean openAround(int x, int z, Sample s) {
        int y = s.underside() - 1;
        int size = 2 * ALONG + 1;
        boolean[] seen = new boolean[size * size];
        int[] queue = new int[size * size];
        int head = 0;
        int tail = 0;
        seen[ALONG * size + ALONG] = true;
        queue[tail++] = ALONG * size + ALONG;
        while (head < tail) {
            int q = queue[head++];
            int qx = q % size;
            int qz = q / size;
            for (int d = 0; d < 4; d++) {
                int lx = qx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int lz = qz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (lx < 0 || lz < 0 || lx >= size || lz >= size
                        || seen[lz * size + lx]) continue;
                seen[lz * size + lx] = true;
                int nx = x + lx - ALONG;
                int nz = z + lz - ALONG;
                if (nx < 0 || nz < 0 || nx >= CELLS || nz >= CELLS) continue;
                Sample n = samples[nz * CELLS + nx];
                if (n == null) continue;
                if (n == Sample.VOID || !n.floats() && height(n) < y) {
                    return true;
                }
                if (n.floats() && n.underside() > y
                        && (n.beneath() == null || height(n.beneath()) < y)) {
                    queue[tail++] = lz * size + lx;
                }
            }
        }
        return false;
    }

    // A sure floating neighbour overlapping this sample vertically confirms it.
    private boolean alongSure(int x, int z, Sample s) {
        for (int dz = -ALONG; dz <= ALONG; dz++) {
            for (int dx = -ALONG; dx <= ALONG; dx++) {
                int nx = x + dx;
                int nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= CELLS || nz >= CELLS) continue;
                Sample n = samples[nz * CELLS + nx];
                if (n == null || !n.sure() || !n.floats()) continue;
                if (n.underside() <= s.ground() && s.underside() <= n.ground()) return true;
            }
        }
        return false;
    }

    /**
     * A block is open exactly when it would not stop surface()'s downward walk, and method_26215
     * states count as open either way.
     */
    private static boolean open(class_2680 state) {
        return state.method_26215()
                || state.method_26227().method_15769() && !state.method_51366();
    }

    /**
     * Walks down from y past leaves, logs under the first leaves, the field_10477 block and other
     * open blocks, at most 72 steps, noting the first canopy and trunk and whether snow lay on
     * top. It then measures any fluid down to its bed and reads the top and under textures of the
     * block reached.
     */
    private Sample surface(class_638 world, class_2818 chunk, int bx, int bz, int y, int minY) {
        // Walk down through leaves, logs under them and snow layers to the ground.
        class_2680 state = chunk.method_8320(pos.method_10103(bx, y, bz));
        String canopy = null;
        String trunk = null;
        int canopyTint = WHITE;
        boolean snowed = false;
        for (int guard = 0; y > minY && guard < 72; guard++) {
            if (state.method_26164(class_3481.field_15503)) {
                if (canopy == null) {
                    Face leaf = face(state, class_2350.field_11036);
                    canopy = leaf.texture();
                    canopyTint = tint(world, state, leaf);
                }
            } else if (canopy != null && state.method_26164(class_3481.field_15475)) {
                if (trunk == null) trunk = face(state, class_2350.field_11043).texture();
            } else if (state.method_27852(class_2246.field_10477)) {
                snowed = true;
            } else if (!state.method_26227().method_15769() || state.method_51366()) {
                break;
            }
            y--;
            state = chunk.method_8320(pos.method_10103(bx, y, bz));
        }
        // A canopy without a log under it takes the matching log, or oak.
        if (canopy != null && trunk == null) {
            String own = canopy.replace("_leaves", "_log");
            trunk = !own.equals(canopy) && exists(own) ? own : "oak_log";
        }
        int water = Integer.MIN_VALUE;
        int waterTint = WHITE;
        if (!state.method_26227().method_15769()) {
            // The water level is the Y of the first fluid block; fluids matching
            // class_3486.field_15518 get a fixed orange, others the biome colour passed through
            // liven(), read at the position just set.
            water = y;
            waterTint = state.method_26227().method_15767(class_3486.field_15518)
                    ? 0xFFFF7A1E : liven(class_1163.method_4961(world, pos));
            // Find the bed, at most 14 blocks down.
            int depth = 0;
            // Descends through fluid at most 14 blocks; if the bed is not reached the ground face
            // becomes BED below.
            while (y > minY && depth < 14
                    && !state.method_26227().method_15769()) {
                y--;
                state = chunk.method_8320(pos.method_10103(bx, y, bz));
                depth++;
            }
            // Trees are dropped over fluid.
            canopy = null;
        }
        Face ground = state.method_26227().method_15769()
                ? face(state, class_2350.field_11036) : BED;
        String topTexture = snowed ? "snow" : ground.texture();
        int topTint = snowed ? WHITE : tint(world, state, ground);
        class_2680 below = chunk.method_8320(pos.method_10103(bx, y - 1, bz));
        // The side texture comes from the block under the ground unless that is open or fluid,
        // when the ground's own texture repeats.
        String under = below.method_26215() || !below.method_26227().method_15769()
                ? ground.texture() : face(below, class_2350.field_11036).texture();
        return new Sample(y, water, topTexture, topTint, under, waterTint,
                trunk, canopy, canopyTint);
    }

    // Under a ceiling: the first floor below the player's level.
    private int underRoof(class_2818 chunk, int bx, int bz, int minY, int roofY) {
        // Starts two above roofY, descends through up to 24 non-open blocks to reach air, then
        // through the air to the floor; it returns minY when it runs out.
        int y = roofY + 2;
        int guard = 0;
        while (y > minY && guard < 24
                && !chunk.method_8320(pos.method_10103(bx, y, bz)).method_26215()) {
            y--;
            guard++;
        }
        while (y > minY && chunk.method_8320(pos.method_10103(bx, y, bz)).method_26215()) {
            y--;
        }
        return y;
    }

    // Shifts a biome water colour toward blue.
    private static int liven(int rgb) {
        // Cuts red to 3/5 and green to 9/10 and lifts blue halfway to full plus 12: 0x3F76E4 gives
        // r 37, g 106, b 228 + 13 + 12 = 253, so 0xFF256AFD.
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        return 0xFF000000 | (r * 3 / 5) << 16 | (g * 9 / 10) << 8
                | Math.min(255, b + (255 - b) / 2 + 12);
    }

    private int tint(class_638 world, class_2680 state, Face face) {
        // Tint index -2 reads the state's own colour, with 0 shown as grey; -1 means untinted; any
        // other index asks method_1505's method_1697 and forces full alpha, so 0x91BD59 becomes
        // 0xFF91BD59.
        if (face.tintIndex() == -2) {
            int c = state.method_26205(world, pos).field_16011;
            return c == 0 ? 0xFF8A8A8A : 0xFF000000 | c;
        }
        if (face.tintIndex() < 0) return WHITE;
        int c = class_310.method_1551().method_1505()
                .method_1697(state, world, pos, face.tintIndex());
        return c == WHITE ? WHITE : 0xFF000000 | c;
    }

    // Resolve each state's face once.
    private Face face(class_2680 state, class_2350 side) {
        // Every side other than field_11036 shares one map, so a state keeps the face of the first
        // side asked; the callers here ask other sides only with field_11043.
        Map<class_2680, Face> cache = side == class_2350.field_11036 ? tops : sides;
        Face f = cache.get(state);
        if (f == null) {
            f = look(state, side);
            cache.put(state, f);
        }
        return f;
    }

    // The texture and tint index a block's model shows on the given side;
    // vanilla block textures by their short name, other block-atlas sprites
    // by their full id.
    private Face look(class_2680 state, class_2350 side) {
        // Prefers the first quad culled against the side, then the first unculled quad facing it,
        // then the model's method_4711 sprite. "minecraft:block/stone" becomes "stone"; other
        // block-atlas sprites keep their full id, and the method_4539 sprite, sprites from other
        // atlases and any exception give PLAIN.
        try {
            class_1087 model = class_310.method_1551().method_1541().method_3349(state);
            class_777 quad = null;
            List<class_777> culled = model.method_4707(state, side, random);
            if (!culled.isEmpty()) quad = culled.get(0);
            else for (class_777 q : model.method_4707(state, null, random)) {
                if (q.method_3358() == side) { quad = q; break; }
            }
            class_1058 sprite = quad != null ? quad.method_35788() : model.method_4711();
            class_2960 name = sprite.method_45851().method_45816();
            // The tint index is kept only for quads that report method_3360; others are untinted.
            int tint = quad != null && quad.method_3360() ? quad.method_3359() : WHITE;
            if ("minecraft".equals(name.method_12836()) && name.method_12832().startsWith("block/")) {
                return new Face(name.method_12832().substring("block/".length()), tint);
            }
            if (!name.equals(class_1047.method_4539())
                    && sprite.method_45852().equals(class_1059.field_5275)) {
                return new Face(name.toString(), tint);
            }
        } catch (Exception ignored) {}
        return PLAIN;
    }

    // Whether a texture resolves to a real sprite rather than the missing one.
    private boolean exists(String texture) {
        // Cached per texture name, so each name is resolved through QuadMesh.sprite once.
        return textures.computeIfAbsent(texture,
                t -> !QuadMesh.sprite(t).method_45851().method_45816()
                        .equals(class_1047.method_4539()));
    }

    // Made-up land around the team home (or the centre) when there is no world.
    private void invent() {
        // Centres the rise on the team home when one is set, otherwise on the middle of the grid's
        // centre chunk.
        TeamData team = TeamsState.team();
        double homeX = team != null && team.home != null ? team.home.x
                : (originX + RADIUS) * 16 + 8.0;
        double homeZ = team != null && team.home != null ? team.home.z
                : (originZ + RADIUS) * 16 + 8.0;
        final int sea = 62;
        // base 54 and rise 2 put sea level 62 at 4 cells.
        base = 54;
        rise = 2;
        for (int z = 0; z < CELLS; z++) {
            for (int x = 0; x < CELLS; x++) {
                int bx = originX * 16 + x * PER + 2;
                int bz = originZ * 16 + z * PER + 2;
                // near is 1 at home and falls to 0 at 110 blocks; the bump adds 9 * near * near
                // blocks, so 9 at home.
                float near = Math.max(0f,
                        1f - (float) Math.hypot(bx - homeX, bz - homeZ) / 110f);
                float h = 58f + 34f * (Build.smooth(bx, bz, 170f, 0x47) - 0.42f)
                        + 16f * (Build.smooth(bx, bz, 58f, 0x48) - 0.5f)
                        + 5f * (Build.smooth(bx, bz, 19f, 0x49) - 0.5f)
                        // The ground rises around home.
                        + 9f * near * near;
                int ground = Math.round(h);
                float wood = Build.smooth(bx, bz, 46f, 0x4A);
                float spot = Build.chance(bx, bz, 0x4B);
                Sample s;
                // Below sea level: a bed more than 5 blocks deep is gravel, otherwise sand, so
                // ground 58 gives sand under 4 blocks of water.
                if (ground < sea) {
                    String bed = sea - ground > 5 ? "gravel" : "sand";
                    s = new Sample(ground, sea, bed, WHITE, bed,
                            liven(0x003F76E4), null, null, WHITE);
                } else if (ground <= sea + 1) {
                    s = new Sample(ground, Integer.MIN_VALUE, "sand", WHITE,
                            "sand", WHITE, null, null, WHITE);
                } else if (ground > 84) {
                    s = new Sample(ground, Integer.MIN_VALUE,
                            ground > 90 ? "snow" : "stone", WHITE, "stone", WHITE,
                            null, null, WHITE);
                } else {
                    boolean high = ground > 74;
                    // Trees need wood above 0.54 and spot under (wood - 0.5) * 3.2, 0.32 at wood
                    // 0.6. Keeping near under 0.82 holds them about 20 blocks or more from home,
                    // and ground above 74 gets spruce, never birch.
                    boolean tree = wood > 0.54f
                            && spot < (wood - 0.5f) * 3.2f && near < 0.82f;
                    boolean birch = !high
                            && Build.smooth(bx, bz, 90f, 0x4C) > 0.6f;
                    s = new Sample(ground, Integer.MIN_VALUE,
                            "grass_block_top", high ? 0xFF86B783 : 0xFF91BD59,
                            "dirt", WHITE,
                            tree ? (high ? "spruce_log"
                                    : birch ? "birch_log" : "oak_log") : null,
                            tree ? (high ? "spruce_leaves"
                                    : birch ? "birch_leaves" : "oak_leaves") : null,
                            high ? 0xFF619961
                                    : birch ? 0xFF80A755 : 0xFF77AB2F);
                }
                samples[z * CELLS + x] = s;
            }
        }
        // Every chunk is laid at once, since every cell now has a sample.
        for (int i = 0; i < CHUNKS * CHUNKS; i++) lay(i);
    }
}
