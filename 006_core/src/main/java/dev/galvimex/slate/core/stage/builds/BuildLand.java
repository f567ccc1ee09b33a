package dev.galvimex.slate.core.stage.builds;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

import org.jetbrains.annotations.Nullable;

/** A build's seeded generated landscape: nested rings of growing cell size around the build, each ring leaving open the area the ring inside it covers. Heights are sampled as a minimum over each cell, blended into the build's edges and held level around the keep. */
final class BuildLand {
    /** Slope of the height cap rising away from the keep. */
    private static final float KEEP_RISE = 0.06F;
    /** Distance past the keep over which the height cap fades out. */
    private static final float KEEP_REACH = 160.0F;

    private BuildLand() {}

    /** One ring's grid: {@code columnsX} x {@code columnsZ} columns of {@code cell} blocks, anchored at ({@code x0}, {@code z0}). The half-open band {@code [holeX0, holeX1) x [holeZ0, holeZ1)} is the area of the ring inside it. */
    record Ring(int index, int cell, int x0, int z0, int columnsX, int columnsZ, int holeX0, int holeZ0, int holeX1, int holeZ1) {}

    /** The rings around a build's footprint. Each ring reaches at least one cell past the ring inside it, out to its configured distance, with its size rounded so the cells of adjacent rings divide evenly. */
    static Ring[] rings(BuildSpec.Land land, int sizeX, int sizeZ) {
        int[][] spec = land.rings();
        int n = spec.length;
        Ring[] out = new Ring[n];
        // ix, iz, iw, id track the block extent covered so far, starting at the build footprint at
        // the origin; reached is how far past the footprint the rings already extend.
        int ix = 0, iz = 0, iw = sizeX, id = sizeZ, reached = 0;
        for (int k = 0; k < n; k++) {
            int cell = Math.max(1, spec[k][0]);
            // The outermost ring has no next ring, so it pairs with 1 and rounds only to its own
            // cell.
            int next = k + 1 < n ? Math.max(1, spec[k + 1][0]) : 1;
            // Margin is the distance still owed to this ring's configured reach, rounded up to
            // whole cells and never less than one cell. For example, cell 4, reach 10, reached 0
            // gives a margin of 12.
            int margin = Math.max(cell, roundUp(Math.max(0, spec[k][1] - reached), cell));
            // Sizing each ring to a multiple of lcm(cell, next cell) lets the next ring's hole
            // line up with whole cells of that ring. For example, cells 2 and 3 round sizes up to
            // a multiple of 6.
            int unit = lcm(cell, next);
            int w = roundUp(iw + 2 * margin, unit), d = roundUp(id + 2 * margin, unit);
            int x0 = ix - margin, z0 = iz - margin;
            // Hole bounds are the previous extent in this ring's columns. They are exact only when
            // the inner extent and the margin are multiples of cell, which the rounding above
            // guarantees for every ring after the first.
            Ring r = new Ring(k, cell, x0, z0, w / cell, d / cell, (ix - x0) / cell, (iz - z0) / cell, (ix - x0 + iw) / cell, (iz - z0 + id) / cell);
            out[k] = r;
            ix = x0; iz = z0; iw = w; id = d; reached += margin;
        }
        return out;
    }

    private static int roundUp(int v, int m) { return (v + m - 1) / m * m; }
    /**
     * Dividing before multiplying keeps the intermediate value small for large cells.
     */
    private static int lcm(int a, int b) { return a / gcd(a, b) * b; }
    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    /** The build's ground height along each of its four edges, plus the cover found there. */
    record Rim(float[] north, float[] south, float[] west, float[] east, byte[] coverN, byte[] coverS, byte[] coverW, byte[] coverE) {}

    /** A generated ring volume with its ring and the height of its lowest level. */
    record Placed(BuildVolume volume, Ring ring, float floor) {}

    /** Wall-local centre, radius, and ground level of the build's keep: the field holds the keep's level across the keep radius and rises gently on the land beyond. {@code level} is the ground level in wall-local Y. */
    record Keep(float x, float z, float radius, float level) {
        float distance(float px, float pz) { float dx = px - x, dz = pz - z; return (float) Math.sqrt(dx * dx + dz * dz); }
    }

    @Nullable private static Keep keep(BuildSpec spec, BuildVolume build) {
        BuildSpec.Land land = spec.land();
        if (land == null || land.keep() <= 0.0f) return null;
        // The keep centre is the build's wall-local origin, moved half a block to the block centre
        // and rotated by the build's yaw.
        float cornerX = build.originX() - 0.5f, cornerZ = build.originZ() - 0.5f;
        float px = -cornerX, pz = -cornerZ;
        double yaw = Math.toRadians(spec.yaw());
        float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
        // The level sits one below the origin's Y, so the held ground lies just under the build's
        // base.
        return new Keep(px * cos - pz * sin, px * sin + pz * cos, land.keep(), -1.0f - build.originY());
    }

    /** Generates one ring's columns: heights as a minimum over each cell's corners and centre, then covers and trees per column. */
    static Placed generate(BuildSpec spec, BuildVolume build, int index) {
        BuildSpec.Land land = spec.land();
        Ring[] rings = rings(land, build.sizeX(), build.sizeZ());
        // Indexes past the last ring reuse the outermost ring.
        Ring ring = rings[Math.min(index, rings.length - 1)];
        // Under land has no rim, because the land runs beneath the build instead of meeting its
        // edges.
        Rim rim = land.under() ? null : rim(build);
        Noise noise = new Noise(land.seed());
        Keep keep = keep(spec, build);

        int cell = ring.cell();
        float[] heights = new float[ring.columnsX() * ring.columnsZ()];
        float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
        for (int cz = 0; cz < ring.columnsZ(); cz++) {
            for (int cx = 0; cx < ring.columnsX(); cx++) {
                int i = cz * ring.columnsX() + cx;
                boolean inner = cx >= ring.holeX0() && cx < ring.holeX1() && cz >= ring.holeZ0() && cz < ring.holeZ1();
                // The hole stays empty, except in the innermost ring on under land, which fills its whole footprint.
                if (inner && (!land.under() || ring.index() != 0)) { heights[i] = Float.NaN; continue; }
                float bx = ring.x0() + cx * cell, bz = ring.z0() + cz * cell;
                float h;
                // A one-block cell is sampled at its centre. Larger cells take the minimum of
                // their four corners and centre, so a column never rises above the field anywhere
                // on those samples.
                if (cell == 1) {
                    h = height(land, rim, noise, build, keep, bx + 0.5f, bz + 0.5f);
                } else {
                    h = Math.min(Math.min(height(land, rim, noise, build, keep, bx, bz), height(land, rim, noise, build, keep, bx + cell, bz)),
                            Math.min(height(land, rim, noise, build, keep, bx, bz + cell), height(land, rim, noise, build, keep, bx + cell, bz + cell)));
                    h = Math.min(h, height(land, rim, noise, build, keep, bx + cell * 0.5f, bz + cell * 0.5f));
                }
                heights[i] = h;
                low = Math.min(low, h);
                high = Math.max(high, h);
            }
        }
        // When every column is a hole, no height was sampled, and the land level stands in for
        // both bounds.
        if (low > high) { low = high = land.level(); }
        float anchor = land.hasSea() ? land.sea() : (keep != null ? keep.level() : land.level());
        // The floor sits on the anchor's cell grid, at least two cells below the lowest column.
        int below = (int) Math.ceil((anchor - (low - 2.0f * cell)) / cell);
        float floor = anchor - below * cell;
        // Sea is counted in cells above the floor. It is 0 without a sea, and it also seeds top,
        // so the volume reaches at least the water line.
        int sea = land.hasSea() ? Math.round((land.sea() - floor) / cell) : 0;

        BuildVolume.Land columns = new BuildVolume.Land(ring.columnsX(), ring.columnsZ(), sea);
        int top = sea;
        for (int cz = 0; cz < ring.columnsZ(); cz++) {
            for (int cx = 0; cx < ring.columnsX(); cx++) {
                int i = cz * ring.columnsX() + cx;
                float h = heights[i];
                if (Float.isNaN(h)) continue;
                // Every generated column is at least one cell tall, even when it rounds to the
                // floor.
                int g = Math.max(1, Math.round((h - floor) / cell));
                float bx = ring.x0() + (cx + 0.5f) * cell, bz = ring.z0() + (cz + 0.5f) * cell;
                int cover = cover(land, rim, build, noise, heights, ring, cx, cz, h, bx, bz);
                int leaves = 0;
                // Trees grow only on columns with cover 0, not in the sea or within one block of
                // it, and not within 12 blocks of the keep's edge.
                if (cover == 0 && land.trees() > 0.0f && (!land.hasSea() || h >= land.sea() + 1.0f)
                        && (keep == null || keep.distance(bx, bz) > keep.radius() + 12.0f)) {
                    // Low-frequency noise groups the trees into copses, thinned per column by the hash.
                    float wood = noise.fbm(bx / 90.0f + 31.7f, bz / 90.0f - 12.3f, 3) * 0.5f + 0.5f;
                    // The left side of the comparison rises with land.trees(): at 0.3 only wood
                    // above 0.7 qualifies. About 14% of qualifying columns are then skipped by the
                    // hash.
                    if (wood > 1.0f - land.trees() && noise.hash(bx, bz) < 0.86f) {
                        // One-block columns get 2 or 3 levels of leaves, chosen by the hash with
                        // swapped arguments. Coarser cells get one.
                        leaves = cell == 1 ? 2 + (noise.hash(bz, bx) < 0.5f ? 1 : 0) : 1;
                    }
                }
                columns.set(cx, cz, g, cover, leaves);
                top = Math.max(top, g + leaves);
            }
        }
        // Two spare levels sit above the tallest column or canopy.
        BuildVolume v = BuildVolume.land(columns, top + 2, 0, 0, 0);
        if (spec.grass() != 0 || spec.foliage() != 0 || spec.water() != 0) {
            v.tint(spec.grass(), spec.foliage(), spec.water());
        }
        return new Placed(v, ring, floor);
    }

    private static float height(BuildSpec.Land land, @Nullable Rim rim, Noise noise, BuildVolume build, @Nullable Keep keep, float x, float z) {
        // Under land uses a huge distance, so that mountains count as far away and the rim blend
        // has no effect.
        float d = land.under() ? 1.0e6f : distance(build, x, z);
        // The offset of -0.3 centres hills so that most of the field sits slightly above the
        // level: the result ranges from -0.3 to 0.7 times hills.
        float hills = land.hills() * (noise.fbm(x / land.hillSize(), z / land.hillSize(), 4) * 0.5f + 0.5f - 0.3f);
        float h = land.level() + hills;
        if (land.mountains() > 0.0f) {
            // Mountains start at mountainFrom blocks from the footprint and reach full height over
            // mountainSize more. The max(1, ...) guards against dividing by zero or a negative
            // size.
            float rise = smooth((d - land.mountainFrom()) / Math.max(1.0f, land.mountainSize()));
            if (rise > 0.0f) {
                h += land.mountains() * rise * noise.ridged(x / land.mountainSize() + 7.1f, z / land.mountainSize() - 3.9f, 5);
            }
        }
        if (rim != null) {
            // Near the build the field blends into the ground heights along its edges.
            float t = smooth(d / Math.max(1.0f, land.blend()));
            // At t = 0, on the footprint's edge, the height equals the rim exactly. It reaches the
            // field fully at blend blocks out.
            if (t < 1.0f) h = rimHeight(rim, build, x, z) * (1.0f - t) + h * t;
        }
        if (keep != null) {
            // Inside the keep radius the level is held; past it the field blends back to the hills over 24 blocks.
            float out = keep.distance(x, z) - keep.radius();
            float t = smooth(out / 24.0f);
            // Inside the radius, out is negative and t is 0, so the keep level fully replaces the
            // field.
            h = keep.level() * (1.0f - t) + h * t;
            // Heights above a gentle rise from the keep are pulled down towards it, fading out with distance.
            float cap = keep.level() + Math.max(0.0f, out) * KEEP_RISE;
            if (h > cap) {
                // Near is 1 up to KEEP_REACH past the keep edge and fades to 0 at twice that
                // distance.
                float near = 1.0f - smooth((out - KEEP_REACH) / KEEP_REACH);
                // On flat land the cap gives way to the rim blend next to the build.
                float awayFromBuild = land.under() ? 1.0f : smooth(d / Math.max(1.0f, land.blend()));
                float w = near * awayFromBuild;
                h = h * (1.0f - w) + cap * w;
            }
        }
        return h;
    }

    /** Distance from a wall-local point to the build's footprint (0 inside it). */
    private static float distance(BuildVolume build, float x, float z) {
        // Each axis distance is zero between 0 and the size, so points inside the footprint return
        // 0.
        float dx = Math.max(Math.max(-x, 0.0f), x - build.sizeX());
        float dz = Math.max(Math.max(-z, 0.0f), z - build.sizeZ());
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    /** Hermite ease, 0..1 -> 0..1. */
    private static float smooth(float t) {
        if (t <= 0.0f) return 0.0f;
        if (t >= 1.0f) return 1.0f;
        return t * t * (3.0f - 2.0f * t);
    }

    /** Average of the edge heights on the sides of the build the point lies beyond. */
    private static float rimHeight(Rim rim, BuildVolume build, float x, float z) {
        // Columns are clamped to the edge arrays, so a point off a corner uses the corner's
        // entries.
        int cx = clamp((int) Math.floor(x), 0, build.sizeX() - 1);
        int cz = clamp((int) Math.floor(z), 0, build.sizeZ() - 1);
        float sum = 0.0f;
        int n = 0;
        if (z < 0.0f) { sum += rim.north()[cx]; n++; }
        if (z >= build.sizeZ()) { sum += rim.south()[cx]; n++; }
        if (x < 0.0f) { sum += rim.west()[cz]; n++; }
        if (x >= build.sizeX()) { sum += rim.east()[cz]; n++; }
        // With no side exceeded the point is inside the footprint, and the north edge stands in.
        return n == 0 ? rim.north()[cx] : sum / n;
    }

    private static byte rimCover(Rim rim, BuildVolume build, float x, float z) {
        int cx = clamp((int) Math.floor(x), 0, build.sizeX() - 1);
        int cz = clamp((int) Math.floor(z), 0, build.sizeZ() - 1);
        if (z < 0.0f) return rim.coverN()[cx];
        if (z >= build.sizeZ()) return rim.coverS()[cx];
        // North and south take precedence at corners. Points within the x range fall to east
        // unless x is negative.
        return x < 0.0f ? rim.coverW()[cz] : rim.coverE()[cz];
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    /** Cover of a column: the edge's own cover close to the build, then the sea's shallows and depths, high mountain ground, steep faces, and otherwise the land's ground. */
    private static int cover(BuildSpec.Land land, @Nullable Rim rim, BuildVolume build, Noise noise, float[] heights, Ring ring, int cx, int cz, float h, float x, float z) {
        // Within half the blend distance, columns copy the edge cover so that the ground continues
        // the build's surface.
        if (rim != null && distance(build, x, z) < land.blend() * 0.5f) return rimCover(rim, build, x, z);
        if (land.hasSea() && h < land.sea() + 1.5f) {
            // Cover 1 is shallows within 1.5 above the sea; cover 4 is deeper than 6 below it.
            return h < land.sea() - 6.0f ? 4 : 1;
        }
        // Up to 6 blocks of hash jitter breaks up a straight snow line.
        if (land.mountains() > 0.0f && h > land.level() + land.snow() * land.mountains() + noise.hash(x, z) * 6.0f) {
            return 3;
        }
        // Slope is the steepest step to a non-hole neighbour, in cells per cell, so steepness
        // thresholds stay comparable across ring sizes.
        float slope = slope(heights, ring, cx, cz) / ring.cell();
        if (slope > 1.4f) return 2;
        return land.ground();
    }

    private static float slope(float[] heights, Ring ring, int cx, int cz) {
        float h = heights[cz * ring.columnsX() + cx];
        float most = 0.0f;
        for (int k = 0; k < 4; k++) {
            int nx = cx + (k == 0 ? 1 : k == 1 ? -1 : 0), nz = cz + (k == 2 ? 1 : k == 3 ? -1 : 0);
            if (nx < 0 || nz < 0 || nx >= ring.columnsX() || nz >= ring.columnsZ()) continue;
            float n = heights[nz * ring.columnsX() + nx];
            if (!Float.isNaN(n)) most = Math.max(most, Math.abs(n - h));
        }
        return most;
    }

    /** Samples the ground height and cover along the build's four edges; each side's heights are gap-filled and smoothed. */
    static Rim rim(BuildVolume build) {
        int sx = build.sizeX(), sz = build.sizeZ();
        float[] n = new float[sx], s = new float[sx], w = new float[sz], e = new float[sz];
        byte[] cn = new byte[sx], cs = new byte[sx], cw = new byte[sz], ce = new byte[sz];
        for (int x = 0; x < sx; x++) { ground(build, x, 0, n, cn, x); ground(build, x, sz - 1, s, cs, x); }
        for (int z = 0; z < sz; z++) { ground(build, 0, z, w, cw, z); ground(build, sx - 1, z, e, ce, z); }
        return new Rim(smoothed(n), smoothed(s), smoothed(w), smoothed(e), cn, cs, cw, ce);
    }

    private static void ground(BuildVolume build, int x, int z, float[] heights, byte[] covers, int i) {
        // A column with no ground found stays NaN, and smoothed later fills it from its
        // neighbours.
        heights[i] = Float.NaN;
        covers[i] = 0;
        for (int y = build.sizeY() - 1; y >= 0; y--) {
            class_2680 state = build.get(x, y, z);
            // Air is skipped; non-ground blocks such as structures are passed over until ground is
            // found.
            if (state.method_26215()) continue;
            if (state.method_26227().method_15767(class_3486.field_15517)) {
                // Under water the ground is the first natural block beneath; with none, height 0 and cover 1.
                for (int b = y - 1; b >= 0; b--) {
                    class_2680 under = build.get(x, b, z);
                    if (!natural(under)) continue;
                    // Height is the top face of the block, one above its Y index.
                    heights[i] = b + 1;
                    covers[i] = (byte) coverOf(under);
                    return;
                }
                heights[i] = 0.0f;
                covers[i] = 1;
                return;
            }
            if (!natural(state)) continue;
            heights[i] = y + 1;
            covers[i] = (byte) coverOf(state);
            return;
        }
    }

    /** Blocks counted as ground when sampling the build's edges. */
    private static boolean natural(class_2680 s) {
        return s.method_26164(class_3481.field_29822) || s.method_26164(class_3481.field_15466) || s.method_26164(class_3481.field_25806)
                || s.method_27852(class_2246.field_10255) || s.method_27852(class_2246.field_10491) || s.method_27852(class_2246.field_10460)
                || s.method_27852(class_2246.field_9979) || s.method_27852(class_2246.field_10194) || s.method_27852(class_2246.field_10362)
                || s.method_27852(class_2246.field_27879) || s.method_27852(class_2246.field_10225) || s.method_27852(class_2246.field_27114)
                || s.method_27852(class_2246.field_10415);
    }

    /** Cover id of a ground block, in the ids {@link #cover} hands out. */
    private static int coverOf(class_2680 s) {
        // The order of checks matters where a block matches several groups, because the first
        // match wins.
        if (s.method_26164(class_3481.field_15466) || s.method_27852(class_2246.field_9979)) return 1;
        if (s.method_27852(class_2246.field_10491) || s.method_27852(class_2246.field_27879) || s.method_27852(class_2246.field_10225)) return 3;
        if (s.method_27852(class_2246.field_10255)) return 4;
        if (s.method_26164(class_3481.field_25806) || s.method_27852(class_2246.field_27114) || s.method_27852(class_2246.field_10415)) return 2;
        if (s.method_27852(class_2246.field_10253) || s.method_27852(class_2246.field_10194) || s.method_27852(class_2246.field_10362) || s.method_27852(class_2246.field_10566)) return 5;
        return 0;
    }

    private static float[] smoothed(float[] raw) {
        int n = raw.length;
        float[] filled = raw.clone();
        int known = -1;
        for (int i = 0; i < n; i++) if (!Float.isNaN(raw[i])) { known = i; break; }
        // A side with no ground at all is flat at height 0.
        if (known < 0) { Arrays.fill(filled, 0.0f); return filled; }
        for (int i = 0; i < n; i++) {
            if (!Float.isNaN(filled[i])) continue;
            int a = i - 1, b = i + 1;
            while (a >= 0 && Float.isNaN(raw[a])) a--;
            while (b < n && Float.isNaN(raw[b])) b++;
            // Gaps are filled by linear interpolation between the nearest known heights, or by the
            // nearest one at an array end.
            filled[i] = a < 0 ? raw[b] : b >= n ? raw[a] : (raw[a] * (b - i) + raw[b] * (i - a)) / (b - a);
        }
        // Median first to drop outliers, then a moving mean.
        float[] median = new float[n];
        float[] window = new float[9];
        for (int i = 0; i < n; i++) {
            int k = 0;
            // The windows clamp at the ends, so edge entries repeat the end value instead of
            // shrinking the window.
            for (int j = i - 4; j <= i + 4; j++) window[k++] = filled[clamp(j, 0, n - 1)];
            Arrays.sort(window);
            median[i] = window[4];
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            float sum = 0.0f;
            for (int j = i - 3; j <= i + 3; j++) sum += median[clamp(j, 0, n - 1)];
            // The 9-wide median and 7-wide mean together spread a change over about 15 blocks.
            out[i] = sum / 7.0f;
        }
        return out;
    }

    /** Seeded 2D gradient noise. */
    static final class Noise {
        private final int[] perm = new int[512];
        private final long seed;
        Noise(long seed) { this.seed = seed;
            int[] p = new int[256];
            for (int i = 0; i < 256; i++) p[i] = i;
            Random r = new Random(seed);
            for (int i = 255; i > 0; i--) { int j = r.nextInt(i + 1); int t = p[i]; p[i] = p[j]; p[j] = t; }
            // The table is doubled, so perm[x + perm[z]] can index up to 510 without wrapping.
            for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
        }

        float noise(float x, float z) {
            int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
            float xf = x - xi, zf = z - zi;
            int a = perm[(xi & 255) + perm[zi & 255]];
            int b = perm[((xi + 1) & 255) + perm[zi & 255]];
            int c = perm[(xi & 255) + perm[(zi + 1) & 255]];
            int d = perm[((xi + 1) & 255) + perm[(zi + 1) & 255]];
            float u = fade(xf), v = fade(zf);
            float x1 = lerp(grad(a, xf, zf), grad(b, xf - 1, zf), u);
            float x2 = lerp(grad(c, xf, zf - 1), grad(d, xf - 1, zf - 1), u);
            // Scaling by 1.41 stretches the output toward -1..1; fbm clamps any overshoot.
            return lerp(x1, x2, v) * 1.41f;
        }

        float fbm(float x, float z, int octaves) {
            float sum = 0.0f, amp = 1.0f, total = 0.0f, f = 1.0f;
            for (int o = 0; o < octaves; o++) {
                // Per-octave offsets move each octave onto different lattice points, so they don't
                // stack at the origin.
                sum += noise(x * f + o * 17.3f, z * f - o * 9.1f) * amp;
                total += amp;
                amp *= 0.5f;
                f *= 2.0f;
            }
            return Math.max(-1.0f, Math.min(1.0f, sum / total));
        }

        /** Ridged 0..1: sharp crests for ranges. */
        float ridged(float x, float z, int octaves) {
            float sum = 0.0f, amp = 1.0f, total = 0.0f, f = 1.0f;
            for (int o = 0; o < octaves; o++) {
                float r = 1.0f - Math.abs(noise(x * f + o * 5.7f, z * f + o * 3.3f));
                sum += r * r * amp;
                total += amp;
                amp *= 0.5f;
                f *= 2.0f;
            }
            return Math.max(0.0f, Math.min(1.0f, sum / total));
        }

        /** Deterministic 0..1 hash of a location and the seed. */
        float hash(float x, float z) {
            // The hash depends on the exact float bits: the same coordinates and seed always give
            // the same value.
            long h = seed ^ Float.floatToIntBits(x) * 0x9E3779B97F4A7C15L ^ Float.floatToIntBits(z) * 0xC2B2AE3D27D4EB4FL;
            h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
            // The top 24 bits divided by 2^24 give a value in [0, 1).
            return (h >>> 40) / (float) (1 << 24);
        }

        private static float fade(float t) { return t * t * t * (t * (t * 6 - 15) + 10); }
        private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
        private static float grad(int hash, float x, float z) {
            return switch (hash & 7) {
                case 0 -> x + z;
                case 1 -> -x + z;
                case 2 -> x - z;
                case 3 -> -x - z;
                case 4 -> x;
                case 5 -> -x;
                case 6 -> z;
                default -> -z;
            };
        }
    }
}
