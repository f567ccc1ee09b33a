package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.stage.mesh.QuadMesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_2350;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.jetbrains.annotations.Nullable;

/** The cave behind play: 8×8×8 cells with two mouths cut into the south and east faces, baked into
 * quads. `shell(whole)` is the outer faces, `spill()` the warm decal around each mouth, `inside()` the
 * chamber with its torch, lava and dripstone, and `rails()` the track along its floor. The mouths' cut
 * texels become {@link Piece}s that can be drawn on their own with {@link #piece}. */
final class PlayCave {

    static final int N = 8;
    /** Texels per side of one face. */
    static final int T = 16;
    /** The faces with a mouth, in order — `Piece.face` indexes this. */
    static final class_2350[] OUT = { class_2350.field_11035, class_2350.field_11034 };
    /** Height of the cave floor. */
    static final float FLOOR = 2.0f;

    /** Height of the lava and water pools, a little below the floor. */
    static final float POOL = 1.86f;

    private static final int GRASS_TINT = 0xFF91BD59;
    private static final int WATER_TINT = 0xFF3F76E4;
    /** Colour of the light spilling out of a mouth onto the outer faces. */
    private static final int SPILL = 0xFFFFC98A;
    /** How far that light reaches, in blocks. */
    private static final float SPILL_REACH = 2.2f;

    /** What each cell is built of. `glint` is the ore's flake colour (ARGB, or 0 for plain rock) and
     * `texture` the block sprite it wears. `DARK` is the same stone, painted dark. */
    enum Mat {
        AIR(null, 0), GRASS(null, 0), DIRT("dirt", 0), STONE("stone", 0), MOSSY("mossy_cobblestone", 0),
        COAL("coal_ore", 0x00000000), IRON("iron_ore", 0xFFFFD2AE), GOLD("gold_ore", 0xFFFFE566),
        DIAMOND("diamond_ore", 0xFF86FFF6), REDSTONE("redstone_ore", 0xFFFF5340), LAPIS("lapis_ore", 0xFF6F9AFF),
        EMERALD("emerald_ore", 0xFF5DF59B), MOLTEN("lava_still", 0), DARK("stone", 0);

        @Nullable
        final String texture;
        final int glint;

        Mat(@Nullable String texture, int glint) {
            this.texture = texture;
            this.glint = glint;
        }
    }

    /** One cut texel of a mouth: its face, column and row, how deep the cut goes, and when it falls
     * (0 first, 1 last). */
    record Piece(int face, int a, int row, float depth, float delay) {}

    /** A point light: position, colour and reach. */
    private record Lamp(float x, float y, float z, float r, float g, float b, float reach) {}

    /** A flake held in the ore. */
    record Glint(float x, float y, float z, class_2350.class_2351 across, int argb, float pace, float phase) {}

    /** A glow sprite at a light: position, radius and colour; [flame] marks the torch's. */
    record Glow(float x, float y, float z, float radius, int argb, boolean flame, float phase) {}

    /** Corner shade by how many of the four cells in front of a face point are solid. */
    private static final float[] SHADE = { 1.0f, 0.80f, 0.62f, 0.46f };
    /** Shade of the stone faces inside a mouth. */
    private static final float RIM_SHADE = 0.74f;

    private static final float RIM = 0.12f, LEDGE = 0.5f, THROUGH = 1.0f;

    private static final String[][] MOUTHS = {
        { "................", "................", "................", ".........RRR....", ".......RR###R...", ".....RR######R..",
          "...RR#########R.", ".r.R##########R.", ".rRR##########R.", "..Rr##########R.", "...r#########rR.",
          "...Rr#######rR..", "....RrrrrrrrR...", "................", "................", "................" },
        { "................", "................", "................", "..RRR...........", ".R###RR.........", ".R#####RR.......",
          ".R#######RR.....", ".R#########R....", ".R##########R.R.", ".R##########R.r.", ".R##########R...",
          "..r########RR...", "..RrrrrrrrR.....", "................", "................", "................" }
    };

    private final Mat[] cells = new Mat[N * N * N];
    private final float[][] cut = new float[OUT.length][T * T];
    private final List<Lamp> lamps = new ArrayList<>();
    final List<Piece> pieces = new ArrayList<>();
    final List<Glint> glints = new ArrayList<>();
    /** The torch's glows first, then the lava's. */
    final List<Glow> glows = new ArrayList<>();
    static final float
        /** Foot of the torch stick in the throat (block units). */
        TORCH_X = 2.02f, TORCH_Y = 3.30f, TORCH_Z = 5.50f,
        /** Tip of the hanging dripstone. */
        DRIP_X = 5.50f, DRIP_Y = 3.60f, DRIP_Z = 3.50f,
        /** Middle of the lava fall. */
        LAVA_X = 4.50f;
    /** Rows from this one up carry the grass fringe on the side faces. */
    private static final int FRINGE = 10;

    PlayCave() {
        // Grass on top, dirt under it and around the rim, stone inside.
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++)
                for (int z = 0; z < N; z++) {
                    boolean rim = x == 0 || x == N - 1 || z == 0 || z == N - 1 || y == 0;
                    cells[index(x, y, z)] = y == N - 1 ? Mat.GRASS : (rim || y == N - 2 ? Mat.DIRT : Mat.STONE);
                }
        mouths();
        cave();
        glints();
    }

    /** Hollows out the chamber, sets its ores and places its lights. */
    private void cave() {
        box(2, 2, 5, 6, 5, 6, Mat.AIR); // passage behind the south mouth
        box(4, 2, 2, 6, 5, 4, Mat.AIR); // room behind the east mouth
        set(1, 2, 6, Mat.AIR);
        set(0, 2, 6, Mat.DARK);
        set(6, 2, 1, Mat.AIR);
        set(6, 2, 0, Mat.DARK);
        set(3, 2, 4, Mat.DIAMOND); set(3, 3, 4, Mat.DIAMOND); set(2, 3, 4, Mat.DIAMOND);
        set(2, 5, 4, Mat.COAL);
        set(3, 4, 4, Mat.IRON);
        set(1, 3, 6, Mat.GOLD);
        set(1, 4, 5, Mat.IRON);
        set(1, 5, 6, Mat.COAL);
        set(4, 4, 1, Mat.MOLTEN);
        set(4, 1, 2, Mat.AIR);
        set(5, 1, 3, Mat.AIR);
        set(5, 3, 1, Mat.EMERALD);
        set(5, 4, 1, Mat.EMERALD);
        set(6, 4, 1, Mat.LAPIS);
        set(5, 2, 1, Mat.MOSSY);
        set(6, 5, 1, Mat.GOLD);
        set(3, 3, 2, Mat.REDSTONE);
        set(3, 2, 3, Mat.MOSSY);
        set(3, 4, 3, Mat.REDSTONE);

        // The torch and its glows.
        lamps.add(new Lamp(2.44f, 4.02f, 5.50f, 2.60f, 1.90f, 1.15f, 5.2f));
        lamps.add(new Lamp(4.20f, 4.30f, 5.90f, 0.80f, 0.62f, 0.42f, 5.0f));
        glows.add(new Glow(2.32f, 3.99f, 5.50f, 0.2f, 0xF0FFD27A, true, 1.9f));
        glows.add(new Glow(2.32f, 3.97f, 5.50f, 1.05f, 0x30FFA850, true, 1.9f));
        // The lava fall and its pool.
        lamps.add(new Lamp(4.50f, 3.10f, 2.45f, 3.00f, 1.25f, 0.28f, 4.6f));
        lamps.add(new Lamp(4.50f, 2.30f, 2.50f, 1.80f, 0.80f, 0.20f, 3.0f));
        glows.add(new Glow(4.50f, 3.10f, 2.35f, 1.20f, 0x40FF7A1E, false, 0.7f));
        glows.add(new Glow(4.50f, 2.05f, 2.50f, 1.00f, 0x38FF6A14, false, 2.9f));
        // A cool light under the dripstone.
        lamps.add(new Lamp(5.50f, 2.40f, 3.50f, 0.30f, 0.55f, 0.85f, 2.6f));
        // Daylight coming in through the two mouths.
        lamps.add(new Lamp(4.5f, 4.2f, 9.4f, 0.70f, 0.76f, 0.88f, 5.8f));
        lamps.add(new Lamp(9.4f, 4.2f, 4.5f, 0.70f, 0.76f, 0.88f, 5.8f));
    }

    /** The flakes: for each ore block, two flakes on every face that looks into open space. Order is
     * fixed (blocks, then directions, then flakes). */
    private void glints() {
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++)
                for (int z = 0; z < N; z++) {
                    Mat m = cells[index(x, y, z)];
                    // A glint of 0 means no flakes. COAL's glint is 0 as well, so it gets no
                    // flakes here.
                    if (m.glint == 0) continue;
                    for (class_2350 d : class_2350.values()) {
                        int nx = x + d.method_10148(), ny = y + d.method_10164(), nz = z + d.method_10165();
                        // Cells outside the grid count as open through open(), but the within
                        // check skips those faces anyway.
                        if (!within(nx, ny, nz) || !open(nx, ny, nz)) continue; // only faces toward open space
                        for (int i = 0; i < 2; i++) {
                            // Seeds are unique per block, face and flake: six directions times two
                            // flakes fills 12 slots per cell index.
                            int seed = index(x, y, z) * 12 + d.ordinal() * 2 + i;
                            // Spread within ±0.32 across the face.
                            float a = (hash(seed) - 0.5f) * 0.64f, c = (hash(seed + 977) - 0.5f) * 0.64f;
                            // Each offset is zeroed along the face's own axis, so flakes spread
                            // only across the face plane.
                            float ox = d.method_10166() == class_2350.class_2351.field_11048 ? 0 : a;
                            float oy = d.method_10166() == class_2350.class_2351.field_11052 ? 0
                                : (d.method_10166() == class_2350.class_2351.field_11048 ? a : c);
                            float oz = d.method_10166() == class_2350.class_2351.field_11051 ? 0 : c;
                            glints.add(new Glint(
                                x + 0.5f + d.method_10148() * 0.54f + ox,
                                y + 0.5f + d.method_10164() * 0.54f + oy,
                                z + 0.5f + d.method_10165() * 0.54f + oz,
                                d.method_10166(), m.glint,
                                1.1f + hash(seed + 31) * 1.5f, hash(seed + 63) * (float) (Math.PI * 2))); // pace 1.1–2.6
                        }
                    }
                }
    }

    /**
     * Cells are stored x-major, then y, then z. For example, (1, 2, 3) → (8 + 2)·8 + 3 = 83.
     */
    private static int index(int x, int y, int z) { return (x * N + y) * N + z; }

    private static boolean within(int x, int y, int z) { return x >= 0 && y >= 0 && z >= 0 && x < N && y < N && z < N; }

    private boolean open(int x, int y, int z) {
        // Anything outside the grid counts as open, as does a mouth cell that is cut enough to be
        // breached.
        return !within(x, y, z) || cells[index(x, y, z)] == Mat.AIR || breached(x, y, z);
    }

    private void set(int x, int y, int z, Mat mat) { cells[index(x, y, z)] = mat; }

    private void box(int x0, int y0, int z0, int x1, int y1, int z1, Mat mat) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) set(x, y, z, mat);
    }

    private static float hash(int seed) {
        // An integer mix of the seed. Overflow wraps as Java int arithmetic and is relied on.
        int h = seed * -1640531535;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        // Only the low 16 bits are used, giving a value from 0 to 1 inclusive.
        return (h & 0xFFFF) / 65535.0f;
    }

    /* ===== 16×16 profile per face: 1 cuts through, 0.5 a ledge, 0.12 a rim, 0 untouched ===== */

    /** Cut depth of a texel; 0 past the face's edge. */
    private float cut(int face, int a, int row) {
        // Texels outside the 16×16 grid read as uncut, so callers may probe a neighbour one past
        // the edge without bounds checks.
        return a < 0 || row < 0 || a >= T || row >= T ? 0 : cut[face][row * T + a];
    }

    /** A border cell on a mouth face counts as open once at least two of its four texels are cut
     * through. */
    private boolean breached(int x, int y, int z) {
        // Each border cell covers 2×2 texels of its face because T is 2·N. A cell at the shared
        // corner (x and z both N-1) is tested against face 0 only.
        int face = z == N - 1 ? 0 : (x == N - 1 ? 1 : -1);
        if (face < 0) return false;
        // Face 0 runs along x and face 1 along z. For example, cell (3, 2, 7) on face 0 maps to
        // texels a 6–7, rows 4–5.
        int a = (face == 0 ? x : z) * 2, row = y * 2;
        int through = 0;
        // Bit 0 of i steps the column and bit 1 steps the row, so the loop visits the four texels
        // of the cell.
        for (int i = 0; i < 4; i++) if (cut(face, a + (i & 1), row + (i >> 1)) >= THROUGH) through++;
        return through >= 2;
    }

    private void mouths() {
        for (int face = 0; face < OUT.length; face++) {
            String[] rows = MOUTHS[face];
            float midA = 0, midRow = 0;
            int through = 0;
            for (int line = 0; line < T; line++)
                for (int col = 0; col < T; col++) {
                    char c = rows[line].charAt(col);
                    if (c == '.') continue;
                    // Row 0 is the bottom texel, so string lines are flipped vertically. Face 1
                    // also mirrors its columns, so each pattern reads as seen from outside that
                    // face.
                    int a = face == 0 ? col : T - 1 - col, row = T - 1 - line;
                    // Any character other than '.', '#' or 'r' becomes a rim depth.
                    cut[face][row * T + a] = c == '#' ? THROUGH : (c == 'r' ? LEDGE : RIM);
                    if (c == '#') { midA += a + 0.5f; midRow += row + 0.5f; through++; }
                }
            // The max keeps a pattern with no '#' from dividing by zero; its midpoint then stays
            // at 0, 0.
            midA /= Math.max(1, through);
            midRow /= Math.max(1, through);
            for (int row = 0; row < T; row++)
                for (int a = 0; a < T; a++) {
                    float depth = cut[face][row * T + a];
                    if (depth <= 0) continue;
                    // Pieces near the middle of the mouth fall first; a little noise loosens the order.
                    float far = (float) Math.hypot(a + 0.5f - midA, row + 0.5f - midRow) / 7.5f;
                    pieces.add(new Piece(face, a, row, depth,
                        class_3532.method_15363(far + (hash(face * 977 + row * 31 + a) - 0.5f) * 0.14f, 0, THROUGH)));
                }
        }
    }

    /* ===== Lighting ===== */

    /** Cave ambient light. */
    private static final float AMBIENT_R = 0.20f, AMBIENT_G = 0.185f, AMBIENT_B = 0.19f;

    /** Baked rock shade for a face point: occlusion from the four cells in front of it, lit from a point
     * nudged off the face toward the open side. */
    private int bake(float x, float y, float z, float nx, float ny, float nz) {
        // The flags pick the plane of the face, so the four samples spread across it and never
        // along the normal.
        boolean upright = Math.abs(ny) > 0.5f, sideways = Math.abs(nx) > 0.5f;
        int solid = 0;
        float ox = 0, oy = 0, oz = 0;
        for (int i = 0; i < 4; i++) {
            float a = (i & 1) == 0 ? -0.5f : 0.5f, c = (i & 2) == 0 ? -0.5f : 0.5f;
            float dx = upright ? a : sideways ? 0 : a;
            float dy = upright ? 0 : sideways ? a : c;
            float dz = upright ? c : sideways ? c : 0;
            // The samples are half a block in front of the point and ±0.5 along the two in-plane
            // axes, which gives the four cells around a corner.
            if (open(class_3532.method_15375(x + nx * 0.5f + dx), class_3532.method_15375(y + ny * 0.5f + dy),
                class_3532.method_15375(z + nz * 0.5f + dz))) {
                // The open samples are summed to get the direction in which the lookup point is
                // nudged toward open space.
                ox += dx; oy += dy; oz += dz;
            } else solid++;
        }
        float len = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        // The nudge is 0.3 blocks toward the open side. When every sample is solid, the length is
        // 0 and there is no nudge.
        float in = len > 0.001f ? 0.3f / len : 0;
        return lit(x + nx * 0.3f + ox * in, y + ny * 0.3f + oy * in, z + nz * 0.3f + oz * in, nx, ny, nz,
            SHADE[Math.min(3, solid)], true);
    }

    /** The rock at a point: cave ambient plus whatever the lamps reach, falling off with distance and,
     * for a face, with how it faces the lamp. [shadowed] also checks the lamp's line of sight. */
    private int lit(float x, float y, float z, float nx, float ny, float nz, float shade, boolean shadowed) {
        float r = AMBIENT_R, g = AMBIENT_G, b = AMBIENT_B;
        // A zero normal marks a free point, such as lightAt or a torch, so it gets the flat 0.8
        // share instead of the facing term.
        boolean facing = nx != 0 || ny != 0 || nz != 0;
        for (Lamp p : lamps) {
            float dx = p.x - x, dy = p.y - y, dz = p.z - z;
            float far = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (far >= p.reach) continue;
            // Quadratic fall-off to zero at the lamp's reach.
            float take = 1 - far / p.reach;
            // For example, a lamp at half its reach gives 0.5² = 0.25.
            take *= take;
            if (facing && far > 0.001f)
                take *= class_3532.method_15363(((nx * dx + ny * dy + nz * dz) / far + 0.45f) / 1.45f, 0, 1);
            else
                take *= 0.8f; // no facing: a flat share
            // Very faint contributions skip the line-of-sight walk, which is the costly part.
            if (take <= 0.004f) continue;
            if (!shadowed || sees(x, y, z, p.x, p.y, p.z, far)) {
                r += p.r * take;
                g += p.g * take;
                b += p.b * take;
            }
        }
        // Shade scales the sum after all lamps are added. Each channel is clamped, so bright spots
        // saturate rather than wrap.
        return 0xFF000000 | (channel(r * shade) << 16) | (channel(g * shade) << 8) | channel(b * shade);
    }

    private static int channel(float v) { return class_3532.method_15340(Math.round(v * 255), 0, 255); }

    /** Is the straight walk to the lamp free of stone? The last stretch isn't checked, or a lamp close to
     * a wall would shadow itself. */
    private boolean sees(float x, float y, float z, float lx, float ly, float lz, float far) {
        // The walk steps about every 0.14 blocks. For example, a lamp 1.4 away is checked at 9
        // points, and the starting point itself is never tested.
        int steps = (int) (far / 0.14f);
        for (int i = 1; i < steps; i++) {
            float t = i / (float) steps;
            // The last 0.35 blocks before the lamp are not checked.
            if ((1 - t) * far < 0.35f) break;
            if (!open(class_3532.method_15375(x + (lx - x) * t), class_3532.method_15375(y + (ly - y) * t),
                class_3532.method_15375(z + (lz - z) * t)))
                return false;
        }
        return true;
    }

    /** The light at one point, with every lamp and its shadows. */
    int lightAt(float x, float y, float z) {
        return lit(x, y, z, 0, 0, 0, 1.05f, true);
    }

    /* ===== Outer shell ===== */

    /** One texel of an outer face: grass top, dirt bottom, grass side with the fringe on the upper rows.
     * [off] pushes it out from the face. */
    private static void outer(BlockQuads.Builder b, boolean clearLayer, Sprites s, class_2350 d, int xt, int yt, int zt,
                              float off, BlockQuads.Paint paint, BlockQuads.Paint green) {
        // Each texel is half a block, since 16 texels span the 8-block face, and its sprite slice
        // is 1/16 of the texture.
        float w = 0.0625f, c = 0.5f;
        float x = xt * c, y = yt * c, z = zt * c;
        switch (d) {
            case field_11036 -> b.rect(clearLayer, d, x, y + c + off, z, x + c, y + c + off, z + c, s.top,
                xt * w, zt * w, (xt + 1) * w, (zt + 1) * w, green);
            case field_11033 -> b.rect(clearLayer, d, x, y - off, z, x + c, y - off, z + c, s.dirt,
                xt * w, zt * w, (xt + 1) * w, (zt + 1) * w, paint);
            default -> {
                boolean alongX = d.method_10166() == class_2350.class_2351.field_11051;
                // Side v counts from the top, so the row index is flipped to match the texture.
                float u0 = (alongX ? xt : zt) * w, v0 = (T - 1 - yt) * w;
                float px = d == class_2350.field_11034 ? x + c + off : d == class_2350.field_11039 ? x - off : x;
                float pz = d == class_2350.field_11035 ? z + c + off : d == class_2350.field_11043 ? z - off : z;
                // The quad is flat along the face's axis and spans half a block along the other
                // horizontal axis.
                float qx = alongX ? x + c : px, qz = alongX ? pz : z + c;
                b.rect(clearLayer, d, px, y, pz, qx, y + c, qz, s.side, u0, v0, u0 + w, v0 + w, paint);
                // The fringe is a second quad over the same area, tinted green, drawn after the
                // side.
                if (yt >= FRINGE)
                    b.rect(clearLayer, d, px, y, pz, qx, y + c, qz, s.fringe, u0, v0, u0 + w, v0 + w, green);
            }
        }
    }

    private static final BlockQuads.Paint WHITE = (x, y, z, nx, ny, nz) -> -1;
    private static final BlockQuads.Paint GREEN = (x, y, z, nx, ny, nz) -> GRASS_TINT;
    /** How far the rails sit above the floor. */
    static final float RAIL_LIFT = 0.03f;

    private static int face(class_2350 d) {
        return d == OUT[0] ? 0 : d == OUT[1] ? 1 : -1;
    }

    /** Outer faces, one mesh per side; unless `whole`, the texels cut by a mouth are left out. */
    BlockQuads[] shell(boolean whole) {
        Sprites s = new Sprites();
        BlockQuads[] sides = new BlockQuads[class_2350.values().length];
        for (class_2350 d : class_2350.values()) {
            BlockQuads.Builder b = BlockQuads.builder();
            int face = face(d);
            for (int i = 0; i < T; i++)
                for (int j = 0; j < T; j++) {
                    // Each coordinate is pinned to the face's far or near texel along its own
                    // axis; i and j run over the other two.
                    int xt = d.method_10166() == class_2350.class_2351.field_11048 ? (d == class_2350.field_11034 ? T - 1 : 0) : i;
                    int yt = d.method_10166() == class_2350.class_2351.field_11052 ? (d == class_2350.field_11036 ? T - 1 : 0)
                           : (d.method_10166() == class_2350.class_2351.field_11048 ? i : j);
                    int zt = d.method_10166() == class_2350.class_2351.field_11051 ? (d == class_2350.field_11035 ? T - 1 : 0) : j;
                    // Only the mouth faces are cut. Any cut depth, including a rim, removes the
                    // texel from the shell, leaving the hole for the pieces and rims.
                    if (!whole && face >= 0 && cut(face, face == 0 ? xt : zt, yt) > 0) continue;
                    outer(b, false, s, d, xt, yt, zt, 0, WHITE, GREEN);
                }
            sides[d.ordinal()] = b.build();
        }
        return sides;
    }

    /** The warm light spilling out of each mouth: a decal over the uncut outer texels near it, its alpha
     * fading with distance from the cut-through texels. */
    BlockQuads spill() {
        Sprites s = new Sprites();
        BlockQuads.Builder b = BlockQuads.builder().decal();
        float c = 0.5f;
        for (int f = 0; f < OUT.length; f++) {
            int face = f;
            class_2350 d = OUT[f];
            // x or z is divided by 0.5 to return to texel units. Alpha comes from spilt, and the
            // rgb is fixed to the spill colour.
            BlockQuads.Paint light = (x, y, z, nx, ny, nz) ->
                ((class_3532.method_15340(Math.round(spilt(face, (face == 0 ? x : z) / c, y / c) * 255), 0, 255)) << 24) | 0xFFC98A;
            // The fringe keeps the spill's alpha, in the spill colour tinted by grass.
            BlockQuads.Paint green = (x, y, z, nx, ny, nz) ->
                (light.at(x, y, z, nx, ny, nz) & 0xFF000000) | (mul(SPILL, GRASS_TINT) & 0x00FFFFFF);
            for (int a = 0; a < T; a++)
                for (int row = 0; row < T; row++) {
                    if (cut(f, a, row) > 0) continue;
                    // The texel's four corners are sampled, so a texel touching the lit zone at
                    // any corner is kept.
                    float most = Math.max(Math.max(spilt(f, a, row), spilt(f, a + 1, row)),
                        Math.max(spilt(f, a, row + 1), spilt(f, a + 1, row + 1)));
                    if (most > 0.02f)
                        outer(b, true, s, d, f == 0 ? a : T - 1, row, f == 0 ? T - 1 : a, 0.02f, light, green);
                }
        }
        return b.build();
    }

    /** How strongly the mouth's light falls on a texel point: squared fall-off with the distance to the
     * nearest cut-through piece, reaching 0 at the spill's reach. */
    private float spilt(int face, float a, float row) {
        // The reach is in texels: 2.2 blocks / 0.5 = 4.4. Starting near at the reach means no
        // through piece yields 0.
        float reach = SPILL_REACH / 0.5f, near = reach;
        for (Piece p : pieces) {
            if (p.face != face || p.depth < THROUGH) continue;
            // This is the distance to the texel's square; a point inside or on it gives 0.
            float da = Math.max(0, Math.max(p.a - a, a - (p.a + 1)));
            float dr = Math.max(0, Math.max(p.row - row, row - (p.row + 1)));
            near = Math.min(near, (float) Math.sqrt(da * da + dr * dr));
        }
        float t = 1 - near / reach;
        // Peak alpha is 0.92 at distance 0. For example, 2.2 texels away gives (0.5)²·0.92 = 0.23.
        return t * t * 0.92f;
    }

    private static int mul(int a, int b) {
        // Channels are multiplied and divided by 255, so white leaves a colour unchanged. The
        // alpha is forced opaque.
        return 0xFF000000 | ((((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 0xFF) << 16)
            | ((((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 0xFF) << 8) | ((a & 0xFF) * (b & 0xFF) / 0xFF);
    }

    /** Centre of a piece's slab: along the face at its texel, and half its depth in from the face. */
    static void place(Piece p, float[] out) {
        float c = 0.5f;
        float along = (p.a + 0.5f) * c;
        // Faces sit at 8 blocks, so a depth-1 piece is centred at 7.5 and a depth-0.12 piece at
        // 7.94.
        float in = 8 - p.depth / 2;
        out[0] = p.face == 0 ? along : in;
        out[1] = (p.row + 0.5f) * c;
        out[2] = p.face == 0 ? in : along;
    }

    /** One piece as a slab around the pose's origin: grass side in front (fringe on the upper rows) and
     * dirt on the four sides around it. */
    void piece(class_4588 vc, class_4587.class_4665 pose, Sprites s, Piece p) {
        class_2350 d = OUT[p.face];
        // h is half a texel, 0.25 blocks; the slab's half-thickness along the normal is half the
        // cut depth.
        float w = 0.0625f, h = 0.25f;
        float deep = p.depth / 2;
        float u0 = p.a * w, v0 = (T - 1 - p.row) * w;
        float hx = d.method_10166() == class_2350.class_2351.field_11048 ? deep : h;
        float hz = d.method_10166() == class_2350.class_2351.field_11051 ? deep : h;
        float fx = d.method_10148() * hx, fz = d.method_10165() * hz;
        // Along the normal axis both corners sit at the front plane; the other axes span
        // ±half-extent.
        BlockQuads.rect(vc, pose, d, d.method_10148() != 0 ? fx : -hx, -h, d.method_10165() != 0 ? fz : -hz,
            d.method_10148() != 0 ? fx : hx, h, d.method_10165() != 0 ? fz : hz, s.side, u0, v0, u0 + w, v0 + w, -1);
        if (p.row >= FRINGE)
            BlockQuads.rect(vc, pose, d, d.method_10148() != 0 ? fx : -hx, -h, d.method_10165() != 0 ? fz : -hz,
                d.method_10148() != 0 ? fx : hx, h, d.method_10165() != 0 ? fz : hz, s.fringe, u0, v0, u0 + w, v0 + w, GRASS_TINT);
        // The four sides in dirt, the top one lighter.
        for (class_2350 side : class_2350.values())
            if (side.method_10166() != d.method_10166()) {
                float sx = side.method_10148() * hx, sy = side.method_10164() * h, sz = side.method_10165() * hz;
                BlockQuads.rect(vc, pose, side,
                    side.method_10148() != 0 ? sx : -hx,
                    side.method_10164() != 0 ? sy : -h,
                    side.method_10165() != 0 ? sz : -hz,
                    side.method_10148() != 0 ? sx : hx,
                    side.method_10164() != 0 ? sy : h,
                    side.method_10165() != 0 ? sz : hz,
                    s.dirt, u0, v0, u0 + w, v0 + w,
                    side == class_2350.field_11036 ? 0xFFD0D0D0 : 0xFFA8A8A8);
            }
    }

    /** Atlas sprites for the cave, looked up once per build. */
    static final class Sprites {
        final class_1058
            top = QuadMesh.sprite("grass_block_top"),
            side = QuadMesh.sprite("grass_block_side"),
            fringe = QuadMesh.sprite("grass_block_side_overlay"),
            dirt = QuadMesh.sprite("dirt"),
            stone = QuadMesh.sprite("stone"),
            rail = QuadMesh.sprite("rail"),
            railCorner = QuadMesh.sprite("rail_corner"),
            torch = QuadMesh.sprite("torch"),
            lavaFlow = QuadMesh.sprite("lava_flow"),
            lavaStill = QuadMesh.sprite("lava_still"),
            water = QuadMesh.sprite("water_still"),
            dripstone = QuadMesh.sprite("pointed_dripstone_down_tip"),
            dripstoneRoot = QuadMesh.sprite("pointed_dripstone_down_frustum");

        private final class_1058[] mats = new class_1058[Mat.values().length];

        class_1058 of(Mat m) {
            class_1058 s = mats[m.ordinal()];
            // Lookups are cached per Sprites instance. Materials without a texture fall back to
            // dirt.
            if (s == null) mats[m.ordinal()] = s = m.texture == null ? dirt : QuadMesh.sprite(m.texture);
            return s;
        }
    }

    /** The chamber's interior: every solid face toward cave air, the mouth rims, the torch, the lava
     * fall with its pool, the dripstone and the water under it. */
    BlockQuads inside() {
        Sprites s = new Sprites();
        BlockQuads.Builder b = BlockQuads.builder();
        BlockQuads.Paint baked = this::bake;
        BlockQuads.Paint molten = (x, y, z, nx, ny, nz) -> 0xFFD6D6D6;
        BlockQuads.Paint dark = (x, y, z, nx, ny, nz) -> 0xFF060505;
        BlockQuads.Paint wet = (x, y, z, nx, ny, nz) -> (0xCC << 24) | (mul(max(bake(x, y, z, nx, ny, nz), 0xFFB4B4B4), WATER_TINT) & 0x00FFFFFF);
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++)
                for (int z = 0; z < N; z++) {
                    Mat m = cells[index(x, y, z)];
                    // Cells on the x = N-1 or z = N-1 planes are skipped entirely, not just their
                    // mouths.
                    if (m == Mat.AIR || x == N - 1 || z == N - 1) continue; // the mouth walls belong to the shell
                    for (class_2350 d : class_2350.values()) {
                        int nx = x + d.method_10148(), ny = y + d.method_10164(), nz = z + d.method_10165();
                        // Only faces toward AIR inside the grid are built. Breached mouth cells
                        // are not AIR, so nothing faces them here.
                        if (!within(nx, ny, nz) || cells[index(nx, ny, nz)] != Mat.AIR) continue;
                        float px = d == class_2350.field_11034 ? x + 1 : x, py = d == class_2350.field_11036 ? y + 1 : y,
                            pz = d == class_2350.field_11035 ? z + 1 : z;
                        b.rect(false, d, px, py, pz,
                            d.method_10166() == class_2350.class_2351.field_11048 ? px : x + 1,
                            d.method_10166() == class_2350.class_2351.field_11052 ? py : y + 1,
                            d.method_10166() == class_2350.class_2351.field_11051 ? pz : z + 1, s.of(m), 0, 0, 1, 1,
                            m == Mat.MOLTEN ? molten : (m == Mat.DARK ? dark : baked));
                    }
                }
        rims(b, s);

        // The torch: a slanted stick leaning out of the wall.
        float[] q = new float[4 * 5];
        torchStick(b, s, q);
        // Lava running down the north wall into its pool, just below floor height.
        float z = 2.07f, x0 = 4.08f, x1 = 4.92f;
        for (int y = 2; y <= 3; y++)
            b.rect(false, OUT[0], x0, y, z, x1, y + 1, z, s.lavaFlow, 0.04f, 0.00f, 0.46f, 0.50f, molten);
        // The strip below floor height is 0.14 blocks tall and takes 0.07 of v, the same
        // 0.5-v-per-block ratio as the full runs.
        b.rect(false, OUT[0], x0, 1.86f, z, x1, 2.00f, z, s.lavaFlow, 0.04f, 0.00f, 0.46f, 0.06999999f, molten);
        b.rect(false, class_2350.field_11036, 4.00f, POOL, 2.00f, 5.00f, POOL, 3.00f, s.lavaStill, 0, 0, 1, 1, molten);

        // The dripstone hanging over the water: root above, tip below.
        float piece = 1.2f;
        crossed(b, s.dripstoneRoot, q, DRIP_X, DRIP_Y + 1.2f, 6.0f, 3.5f, 0.4f, 1.10f);
        crossed(b, s.dripstone, q, DRIP_X, DRIP_Y, DRIP_Y + 1.2f, 3.5f, 0.4f, 1.10f);
        // The translucent water pool under the tip.
        b.rect(true, class_2350.field_11036, 5.00f, POOL, 3.00f, 6.00f, POOL, 4.00f,
            s.water, 0, 0, 1, 1, wet);
        return b.build();
    }

    /** Rail track on the floor: a run along x, a run along z, and the corner joining them. */
    BlockQuads rails() {
        Sprites s = new Sprites();
        BlockQuads.Builder b = BlockQuads.builder().decal();
        BlockQuads.Paint baked = this::bake;
        float[] q = new float[4 * 5];
        float lift = 2.03f; // just above the floor
        class_1058 q0 = s.rail;
        // The x run: the straight rail sprite turned a quarter.
        for (int x = 1; x <= 5; x++) {
            // The u and v values are assigned by corner so the straight rail sprite lies turned a
            // quarter along x.
            corner(q, 0, x, lift, 6.f, 0, 0); corner(q, 1, x, lift, 7.f, 1, 0);
            corner(q, 2, x + 1, lift, 7.f, 1, 1); corner(q, 3, x + 1, lift, 6.f, 0, 1);
            b.quad(false, q0, q, 0, 1, 0, baked);
        }
        for (int z = 1; z <= 5; z++)
            b.rect(false, class_2350.field_11036, 6.f, lift, z, 7.f, lift, z + 1, q0, 0, 0, 1, 1, baked);
        // The reversed uv (1, 1 → 0, 0) turns the corner sprite half a turn to join the two runs.
        b.rect(false, class_2350.field_11036, 6.f, lift, 6.f, 7.f, lift, 7.f, s.railCorner, 1, 1, 0, 0, baked);
        return b.build();
    }

    /** Stone faces inside each mouth: the floor of every cut that doesn't go through, and the walls where
     * a cut steps to a shallower neighbour (dirt where that neighbour is uncut). Lit like the cave, with a
     * flat shade as the least they get. */
    private void rims(BlockQuads.Builder b, Sprites s) {
        float c = 0.5f, w = 0.0625f;
        // The max keeps rim floors from going darker than a flat grey by facing, even where no
        // lamp reaches. lit runs unshadowed here.
        BlockQuads.Paint rock = (x, y, z, nx, ny, nz) -> max(scale(
            lit(x + nx * 0.2f, y + ny * 0.2f, z + nz * 0.2f, nx, ny, nz, 1.0f, false), RIM_SHADE), least(nx, ny, nz, RIM_SHADE));
        float wallShade = 0.90f;
        BlockQuads.Paint wall = (x, y, z, nx, ny, nz) -> max(scale(
            lit(x + nx * 0.2f, y + ny * 0.2f, z + nz * 0.2f, nx, ny, nz, 1.0f, false), wallShade), least(nx, ny, nz, wallShade));
        for (int f = 0; f < OUT.length; f++) {
            class_2350 d = OUT[f];
            for (int a = 0; a < T; a++)
                for (int row = 0; row < T; row++) {
                    float depth = cut(f, a, row);
                    if (depth <= 0) continue;
                    float u0 = a * w, v0 = (T - 1 - row) * w;
                    float a0 = a * c, a1 = a0 + c, y0 = row * c, y1 = y0 + c;
                    // Through cuts get no floor, because the texel is open into the cave.
                    if (depth < THROUGH)
                        if (f == 0) b.rect(false, d, a0, y0, 8 - depth, a1, y1, 8 - depth, s.stone, u0, v0, u0 + w, v0 + w, rock);
                        else b.rect(false, d, 8 - depth, y0, a0, 8 - depth, y1, a1, s.stone, u0, v0, u0 + w, v0 + w, rock);
                    for (int i = 0; i < 4; i++) {
                        int da = i == 0 ? -1 : i == 1 ? 1 : 0, dr = i == 2 ? -1 : i == 3 ? 1 : 0;
                        float beside = cut(f, a + da, row + dr);
                        // A wall is drawn only toward a shallower neighbour, so each step between
                        // depths is built once, from the deeper side.
                        if (beside >= depth) continue;
                        // A neighbour with no cut is outer ground, so the wall shows dirt;
                        // otherwise it is stone.
                        class_1058 sprite = beside <= 0 ? s.dirt : s.stone;
                        // The wall runs from this cut's floor plane back to the neighbour's; both
                        // planes are measured inward from the face at 8.
                        float near = 8 - depth, far = 8 - beside;
                        // The wall's facing points back toward this texel, away from the shallower
                        // neighbour.
                        class_2350 looks = f == 0
                            ? (da < 0 ? class_2350.field_11034 : da > 0 ? class_2350.field_11039 : (dr < 0 ? class_2350.field_11036 : class_2350.field_11033))
                            : (da < 0 ? class_2350.field_11035 : da > 0 ? class_2350.field_11043 : (dr < 0 ? class_2350.field_11036 : class_2350.field_11033));
                        float edge = da < 0 ? a0 : a1, level = dr < 0 ? y0 : y1;
                        if (f == 0)
                            if (da != 0) b.rect(false, looks, edge, y0, near, edge, y1, far, sprite, u0, v0, u0 + w, v0 + w, wall);
                            else b.rect(false, looks, a0, level, near, a1, level, far, sprite, u0, v0, u0 + w, v0 + w, wall);
                        else
                            if (da != 0) b.rect(false, looks, near, y0, edge, far, y1, edge, sprite, u0, v0, u0 + w, v0 + w, wall);
                            else b.rect(false, looks, near, level, a0, far, level, a1, sprite, u0, v0, u0 + w, v0 + w, wall);
                    }
                }
        }
    }

    /** A flat grey by facing, scaled by [share]. */
    private static int least(float nx, float ny, float nz, float share) {
        // Up faces are lightest, then positive x, then positive z. All other facings take 0.40.
        int v = channel((ny > 0.5f ? 0.80f : nx > 0.5f ? 0.72f : nz > 0.5f ? 0.52f : 0.40f) * share);
        return 0xFF000000 | (v << 16) | (v << 8) | v;
    }

    /** Scales the rgb of a colour; the result is opaque. */
    private static int scale(int argb, float by) {
        return 0xFF000000 | (channel(((argb >> 16) & 0xFF) / 255f * by) << 16)
            | (channel(((argb >> 8) & 0xFF) / 255f * by) << 8) | channel((argb & 0xFF) / 255f * by);
    }

    private static void corner(float[] q, int i, float x, float y, float z, float u, float v) {
        // Each corner takes five floats (x, y, z, u, v), so q holds four corners in 20 slots.
        int o = i * 5;
        q[o] = x; q[o + 1] = y; q[o + 2] = z; q[o + 3] = u; q[o + 4] = v;
    }

    /** Per-channel max of two packed colors; the result is opaque. */
    private static int max(int a, int b) {
        return 0xFF000000 | (Math.max((a >> 16) & 0xFF, (b >> 16) & 0xFF) << 16)
            | (Math.max((a >> 8) & 0xFF, (b >> 8) & 0xFF) << 8) | Math.max(a & 0xFF, b & 0xFF);
    }

    /** The torch: a thin stick from its foot to its top, four sides and a lit-white top end. */
    private void torchStick(BlockQuads.Builder b, Sprites s, float[] q) {
        float w = 0.0625f;
        float bx = TORCH_X, by = TORCH_Y, tx = 2.30f, ty = 3.92f, z = TORCH_Z;
        float len = (float) Math.hypot(tx - bx, ty - by);
        // Half-width offset across the stick, perpendicular to it in the x/y plane.
        float px = (ty - by) / len * w, py = -(tx - bx) / len * w;
        float u0 = 0.4375f, u1 = 0.5625f, v0 = 0.375f, v1 = 1.0f;
        // The max keeps the wood from dropping below a fixed brown when lamps are blocked.
        BlockQuads.Paint wood = (ax, ay, az, nx, ny, nz) -> max(lit(ax, ay, az, 0, 0, 0, 1.0f, true), 0xFF8C7A62);
        BlockQuads.Paint tip = (ax, ay, az, nx, ny, nz) -> -1;
        corner(q, 0, bx + px, by + py, z + w, u0, v1);
        corner(q, 1, bx + px, by + py, z - w, u1, v1);
        corner(q, 2, tx + px, ty + py, z - w, u1, v0);
        corner(q, 3, tx + px, ty + py, z + w, u0, v0);
        b.quad(false, s.torch, q, px / w, py / w, 0, wood);
        corner(q, 0, bx - px, by - py, z - w, u0, v1);
        corner(q, 1, bx - px, by - py, z + w, u1, v1);
        corner(q, 2, tx - px, ty - py, z + w, u1, v0);
        corner(q, 3, tx - px, ty - py, z - w, u0, v0);
        b.quad(false, s.torch, q, -px / w, -py / w, 0, wood);
        corner(q, 0, bx - px, by - py, z + w, u0, v1);
        corner(q, 1, bx + px, by + py, z + w, u1, v1);
        corner(q, 2, tx + px, ty + py, z + w, u1, v0);
        corner(q, 3, tx - px, ty - py, z + w, u0, v0);
        b.quad(false, s.torch, q, 0, 0, 1, wood);
        corner(q, 0, bx + px, by + py, z - w, u0, v1);
        corner(q, 1, bx - px, by - py, z - w, u1, v1);
        corner(q, 2, tx - px, ty - py, z - w, u1, v0);
        corner(q, 3, tx + px, ty + py, z - w, u0, v0);
        b.quad(false, s.torch, q, 0, 0, -1, wood);
        // The top cap takes only the 0.375–0.5 band of v.
        corner(q, 0, tx - px, ty - py, z + w, u0, 0.5f);
        corner(q, 1, tx + px, ty + py, z + w, u1, 0.5f);
        corner(q, 2, tx + px, ty + py, z - w, u1, v0);
        corner(q, 3, tx - px, ty - py, z - w, u0, v0);
        b.quad(false, s.torch, q, (tx - bx) / len, (ty - by) / len, 0, tip);
    }

    /** Two diagonal crossed planes of a vertical sprite from y0 (v = 1) to y1 (v = 0), around (x, z),
     * each drawn from both sides. */
    private void crossed(BlockQuads.Builder b, class_1058 sprite, float[] q,
                         float x, float y0, float y1, float z, float half, float shade) {
        BlockQuads.Paint paint = (px, py, pz, nx, ny, nz) -> lit(px, py, pz, 0, 0, 0, shade, true);
        // 0.7071 is 1/√2, so the normals of the diagonal planes have unit length.
        float s = 0.7071f;
        for (int plane = 0; plane < 2; plane++) {
            float dz = plane == 0 ? half : -half;
            for (int side = 0; side < 2; side++) {
                float a = side == 0 ? -half : half, c = side == 0 ? 0 : 1;
                corner(q, 0, x + a, y0, z + (side == 0 ? -dz : dz), c, 1);
                corner(q, 1, x - a, y0, z + (side == 0 ? dz : -dz), 1 - c, 1);
                corner(q, 2, x - a, y1, z + (side == 0 ? dz : -dz), 1 - c, 0);
                corner(q, 3, x + a, y1, z + (side == 0 ? -dz : dz), c, 0);
                float sign = side == 0 ? 1 : -1;
                // Each plane is emitted twice with mirrored corners and opposite normals, so it
                // shows from both sides.
                b.quad(false, sprite, q, -sign * s * Math.signum(dz), 0, sign * s, paint);
            }
        }
    }

}
