package dev.galvimex.slate.menu.client.map3d.model;

import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

/**
 * Turns one tile of land into quads for {@link LandRenderer}.
 *
 * <p>A tile is 64 cells square, each cell {@code 1 << level} blocks. Every cell with ground gets a
 * flat top at its surface height; where a neighbour stands lower, a wall drops from this cell's top
 * down to the neighbour's. The tops are coloured by the land's colour, lit by the slope (scaled by
 * the gain) and tinted under marked areas.
 *
 * <p>The quads are grouped in eight runs: the tops of the tile's four quarters (x half in bit 0, z
 * half in bit 1), then their walls in the same order, so the renderer can draw any set of quarters.
 * Each vertex is 16 bytes: x, y, z and the true surface height as shorts, relative to the tile's
 * corner; the colour as RGBA bytes; and the face normal as three bytes with the run kind (0 top, 1
 * wall) in the fourth.
 */
public final class LandMesher {

    /** Cells per side of a tile. */
    public static final int CELLS = 64;

    /** Bytes per vertex. */
    public static final int STRIDE = 16;

    /** How strongly a marked area tints the land under it, out of 255. */
    private static final int AREA_TINT = 90;

    private LandMesher() {
    }

    /** A built tile: the vertex bytes and where each run of quads starts. */
    public static final class Mesh {
        /** The vertices, four a quad; null when the tile has no quads. */
        @Nullable
        public ByteBuffer data;

        /** The quad each run starts at; {@code starts[8]} is the number of quads. */
        public final int[] starts = new int[9];

        /** The band of surface heights the tile holds. */
        public int minY = -128;
        /**
         * These defaults stay in place when the tile has no quads.
         */
        public int maxY = 512;

        /** The store revision and area revision the mesh was built against. */
        public int revision;
        public long areas;

        /** Lets the vertex bytes go. Safe to call again. */
        public void free() {
            data = null;
        }
    }

    /**
     * Meshes the tile {@code (x, z)} at {@code level} from the store, two cells of border read past
     * each edge so the walls and slopes at the edge match the neighbours.
     */
    public static Mesh build(LandStore store, LandAreas areas, int level, int x, int z, float gain) {
        // A cell is 1 << level blocks. At level 2 a cell is 4 blocks and a tile spans 256 blocks.
        int cell = 1 << level;
        // 68 cells: the tile's 64 plus 2 of border on each side.
        int w = CELLS + 4;
        short[] heights = new short[w * w];
        short[] surfaces = new short[w * w];
        int[] colors = new int[w * w];
        // The window starts 2 cells before the tile's corner, so cell (0, 0) sits at window (2,
        // 2).
        store.window(level, x * CELLS - 2, z * CELLS - 2, w, w, heights, surfaces, colors);

        String dimension = store.dimension();
        boolean anyAreas = areas.any();
        // The tile's corner in blocks. Tile x 3 at level 2 starts at 3 × 64 × 4 = 768.
        int originX = x * CELLS * cell;
        int originZ = z * CELLS * cell;

        Run[] runs = new Run[8];
        for (int i = 0; i < 8; i++) runs[i] = new Run();
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        for (int cz = 0; cz < CELLS; cz++) {
            for (int cx = 0; cx < CELLS; cx++) {
                int i = (cz + 2) * w + cx + 2;
                short top = surfaces[i];
                // A cell with no surface gets no top and no walls, and it does not count towards
                // minY or maxY.
                if (top == LandStore.NONE) continue;
                minY = Math.min(minY, top);
                maxY = Math.max(maxY, top);
                // Bit 0 is set from cx 32 on and bit 1 from cz 32 on, so cell (40, 10) is in
                // quarter 1.
                int quarter = (cx >= CELLS / 2 ? 1 : 0) | (cz >= CELLS / 2 ? 2 : 0);

                int rgb = colors[i] & 0xFFFFFF;
                if (anyAreas) {
                    // Areas are kept by chunk: a cell's corner block gives its chunk.
                    MapAreas.Area area = areas.at(dimension, (originX + cx * cell) >> 4, (originZ + cz * cell) >> 4);
                    if (area != null) rgb = mix(rgb, area.rgb() & 0xFFFFFF, AREA_TINT);
                }
                // The slope across the cell, from the neighbours either side, in blocks per block.
                float dx = (near(surfaces, i + 1, top) - near(surfaces, i - 1, top)) / (2f * cell);
                float dz = (near(surfaces, i + w, top) - near(surfaces, i - w, top)) / (2f * cell);
                float light = shade(dx, dz, gain);
                int lit = scale(rgb, light);

                int x0 = cx * cell, z0 = cz * cell, x1 = x0 + cell, z1 = z0 + cell;
                // The normal uses the slope scaled by the gain, the same weighting the light uses.
                int[] n = normal(dx * gain, dz * gain);
                Run tops = runs[quarter];
                tops.quad(x0, top, z0, x0, top, z1, x1, top, z1, x1, top, z0, top, lit, n, 0);

                // Walls down to every lower neighbour; none towards unknown land.
                Run walls = runs[4 + quarter];
                // Walls get 0.72 of the top's light.
                int wall = scale(rgb, light * 0.72f);
                // Eastward, westward, southward and northward walls, each with its outward normal.
                // The border cells supply the neighbours at the tile's edges.
                wall(walls, surfaces[i + 1], top, x1, z0, x1, z1, wall, 127, 0);
                wall(walls, surfaces[i - 1], top, x0, z1, x0, z0, wall, -127, 0);
                wall(walls, surfaces[i + w], top, x1, z1, x0, z1, wall, 0, 127);
                wall(walls, surfaces[i - w], top, x0, z0, x1, z0, wall, 0, -127);
            }
        }

        Mesh mesh = new Mesh();
        int quads = 0;
        for (int r = 0; r < 8; r++) {
            mesh.starts[r] = quads;
            quads += runs[r].quads;
        }
        mesh.starts[8] = quads;
        // An empty tile keeps data null, every start at 0 and the default height band.
        if (quads == 0) return mesh;
        mesh.minY = minY;
        mesh.maxY = maxY;
        // Four vertices of 16 bytes per quad, so 100 quads take 6,400 bytes, in native order as
        // the vertices were written.
        ByteBuffer data = ByteBuffer.allocateDirect(quads * 4 * STRIDE).order(ByteOrder.nativeOrder());
        // The runs go in their index order, so starts[r] points at run r.
        for (Run run : runs) data.put(run.bytes, 0, run.used);
        // Flip makes the buffer cover exactly the bytes written.
        data.flip();
        mesh.data = data;
        return mesh;
    }

    /** A neighbour's height, or this cell's where the neighbour is unknown. */
    private static int near(short[] surfaces, int i, int own) {
        short h = surfaces[i];
        return h == LandStore.NONE ? own : h;
    }

    private static void wall(Run run, short low, int top, int ax, int az, int bx, int bz, int rgb, int nx, int nz) {
        // A wall is drawn only towards a known lower neighbour. A neighbour that stands level or
        // higher draws no wall here.
        if (low == LandStore.NONE || low >= top) return;
        int[] n = {nx, 0, nz};
        run.quad(ax, top, az, ax, low, az, bx, low, bz, bx, top, bz, top, rgb, n, 1);
    }

    /**
     * The light on a face of that slope: a sun from the north-west, brighter on faces turned
     * towards it, 1 on flat land. The gain says how much a slope counts.
     */
    static float shade(float dx, float dz, float gain) {
        // Clamped to 0.55..1.3. With dx = dz = -0.5 and gain 1, towards is 1 and 1.35 clamps to
        // 1.3. Flat land gives 1.
        float towards = -(dx + dz) * gain;
        return Math.max(0.55f, Math.min(1.3f, 1f + towards * 0.35f));
    }

    private static int[] normal(float dx, float dz) {
        // The normal of a height surface is (-dx, 1, -dz), normalised and scaled to 127. Flat land
        // gives (0, 127, 0), and dx = 1 gives (-90, 90, 0).
        float len = (float) Math.sqrt(dx * dx + 1 + dz * dz);
        return new int[]{Math.round(-dx / len * 127), Math.round(1 / len * 127), Math.round(-dz / len * 127)};
    }

    private static int scale(int rgb, float f) {
        // The light can reach 1.3, so each channel is capped at 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }

    private static int mix(int a, int b, int t) {
        // t is out of 255, so the tint of 90 keeps 165/255 of the land's colour.
        int r = (((a >> 16) & 0xFF) * (255 - t) + ((b >> 16) & 0xFF) * t) / 255;
        int g = (((a >> 8) & 0xFF) * (255 - t) + ((b >> 8) & 0xFF) * t) / 255;
        int bl = ((a & 0xFF) * (255 - t) + (b & 0xFF) * t) / 255;
        return r << 16 | g << 8 | bl;
    }

    /** One run of quads, growing as it is written. */
    private static final class Run {
        /**
         * Room for 64 quads at first, doubling whenever the next quad would not fit.
         */
        byte[] bytes = new byte[64 * 4 * STRIDE];
        int used;
        int quads;

        void quad(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2,
                  int x3, int y3, int z3, int height, int rgb, int[] n, int kind) {
            if (used + 4 * STRIDE > bytes.length) bytes = java.util.Arrays.copyOf(bytes, bytes.length * 2);
            vertex(x0, y0, z0, height, rgb, n, kind);
            vertex(x1, y1, z1, height, rgb, n, kind);
            vertex(x2, y2, z2, height, rgb, n, kind);
            vertex(x3, y3, z3, height, rgb, n, kind);
            quads++;
        }

        private void vertex(int x, int y, int z, int height, int rgb, int[] n, int kind) {
            // Writes in native order, matching the direct buffer the bytes are copied into.
            ByteBuffer b = ByteBuffer.wrap(bytes, used, STRIDE).order(ByteOrder.nativeOrder());
            b.putShort((short) x).putShort((short) y).putShort((short) z).putShort((short) height);
            // Alpha is always opaque.
            b.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF);
            b.put((byte) n[0]).put((byte) n[1]).put((byte) n[2]).put((byte) kind);
            used += STRIDE;
        }
    }
}
