package dev.galvimex.slate.menu.client.map3d.model;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_284;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.jetbrains.annotations.Nullable;
import org.joml.FrustumIntersection;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * Keeps the land on the graphics card, and draws it.
 *
 * <p>The land is cut into square tiles, meshed on worker threads and uploaded a few at a time.
 *
 * <p>These tiles nest. A tile far away stands in for four that are nearer, which stand in for four
 * more. Each tile remembers the newest revision of the regions it read, and is built again when
 * one of those regions changes or the marked areas do.
 */
public final class LandRenderer implements AutoCloseable {

    /**
     * How far the finest tiles are drawn; each coarser level reaches twice as far.
     */
    public static final float BASE_RANGE = 270.0f;

    /** The lowest height tested against the view. */
    private static final float MIN_HEIGHT = -160.0f;

    /** The highest height tested against the view. */
    private static final float MAX_HEIGHT = 640.0f;

    /**
     * Where, as a share of a level's range, its tiles start to fade out.
     */
    private static final float SLIDE_FROM = 0.82f;

    /** The coarsest tile level. */
    private static final int TOP = 6;

    /**
     * Uploads allowed in one frame, so a busy frame cannot make the game hitch.
     */
    private static final int UPLOADS_A_FRAME = 5;

    /** Bytes of mesh allowed to be uploaded in one frame. */
    private static final int UPLOAD_BYTES_A_FRAME = 2_600_000;

    /** Mesh builds running at once. */
    private static final int BUILDS_AT_ONCE = 6;

    /** Tiles kept before the unused ones are let go. */
    private static final int KEEP_TILES = 420;

    /**
     * How many frames an unused tile is kept when there is room for more.
     */
    private static final int KEEP_FRAMES = 900;

    /** How often a tile already shown may rebuild. */
    private static final long REBUILD_EVERY_MS = 320L;

    /**
     * How long a newly built tile takes to rise up out of the ground.
     */
    private static final float BIRTH_MS = 240.0f;

    /** The land being drawn. */
    private final LandStore store;

    /** The marked areas the tiles are coloured under. */
    private final LandAreas areas;

    /** How much height is worth in the meshes. */
    private final float gain;

    /**
     * One tile of land: 64 cells square, each cell {@code 1 << level} blocks.
     */
    private static final class Tile {
        Tile(int level, int x, int z) {
            this.level = level;
            this.x = x;
            this.z = z;
        }

        final int level;

        final int x;

        final int z;
        int vao;
        int vbo;
        int bytes;

        /** Where each run of quads starts in the mesh: the tops first, then the sides. */
        final int[] starts = new int[9];

        /** The band of heights this tile holds. */
        int minY = -128;
        int maxY = 512;

        boolean ready;

        boolean building;

        /** The store revision this mesh was built at. */
        int revision;

        /** The newest revision among the regions this tile reads. */
        int depends;

        /** The store revision this tile's read set was last checked at. */
        int checkedAt = -1;

        /** The area revision this mesh was coloured under. */
        long areas;
        long usedFrame;

        /** When this tile was first shown - where its birth animation starts. */
        long bornMs;
        long builtAtMs;

        /** The finished build, waiting for the thread that draws. */
        @Nullable
        volatile LandMesher.Mesh pending;
    }

    /**
     * The tiles, by level and position.
     */
    private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();

    /**
     * The builds that have finished, so the drawing thread knows what to upload.
     */
    private final ConcurrentLinkedQueue<Tile> built = new ConcurrentLinkedQueue<>();

    /**
     * Builds run here, not on the render thread.
     */
    private final ExecutorService builders;
    private final AtomicInteger building = new AtomicInteger();

    /** The range of each level. */
    private final float[] range = new float[TOP + 1];

    /**
     * The view frustum, set each frame.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();

    /** The shader used; built when first needed, rebuilt when invalidated. */
    @Nullable
    private static class_5944 shader;

    /** The quad index buffer shared by every tile. */
    private static int indexBuffer;
    private static int generation = -1;
    private static int failedAt = -1;

    @Nullable
    private static class_284 uOffset;

    @Nullable
    private static class_284 uRange;

    @Nullable
    private static class_284 uEye;

    @Nullable
    private static class_284 uHaze;

    @Nullable
    private static class_284 uHazeColor;

    @Nullable
    private static class_284 uGrid;

    @Nullable
    private static class_284 uGridColor;

    @Nullable
    private static class_284 uFade;

    @Nullable
    private static class_284 uProjection;

    @Nullable
    private static class_284 uView;

    @Nullable
    private static class_284 uSelect;

    @Nullable
    private static class_284 uSelectColor;

    /** Once set, the land is not drawn at all. */
    private boolean broken;
    private boolean closed;

    /**
     * The area being marked, if there is one.
     */
    private boolean marked;
    private int markX0;
    private int markZ0;
    private int markX1;
    private int markZ1;
    private int markRgb;

    /** The tiles chosen this frame, and which runs of each are drawn. */
    private Tile[] drawTiles = new Tile[256];
    private int[] drawMasks = new int[256];
    private int draws;

    /** Frames drawn. */
    private long frame;

    /** The moment this frame began, in milliseconds - births are measured against it. */
    private long nowMs;

    /** The area revision tiles are built against this frame. */
    private long areasRevision;

    /** Where the eye is - written by the render thread, read when deciding what to build. */
    private double eyeX;
    private double eyeZ;
    private double eyeHigh;

    private double originX;
    private double originZ;

    /** What of the land is on screen, for diagnostics. */
    private int drawnTiles;

    private int drawnQuads;

    /** How much mesh is held on the card. */
    private int heldBytes;

    /** Upload limits, as set by uploadLimits. */
    private int uploadsAFrame = UPLOADS_A_FRAME;
    private int uploadBytesAFrame = UPLOAD_BYTES_A_FRAME;

    public LandRenderer(LandStore store, LandAreas areas) {
        this(store, areas, 1.0f);
    }

    public LandRenderer(LandStore store, LandAreas areas, float relief) {
        this.store = store;
        this.areas = areas;

        // Less height where the source is already shaded.
        this.gain = (store.source().shaded() ? 0.62f : 1.15f) * relief;

        for (int m = 0; m <= TOP; m++) {
            range[m] = BASE_RANGE * (1 << m);
        }

        AtomicInteger count = new AtomicInteger();
        this.builders = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Slate map3d mesh " + count.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            return t;
        });
    }

    /**
     * Keys a level and a tile position together in one {@code long}.
     */
    private static long key(int level, int x, int z) {
        // Level takes the top 6 bits and x and z 29 bits each, masked so negative positions keep
        // their low bits without spilling into the other fields; two positions that differ only
        // above bit 28 would share a key.
        return ((long) level << 58) | ((x & 0x1FFFFFFFL) << 29) | (z & 0x1FFFFFFFL);
    }

    /**
     * Whether the drawing has failed; the caller may then stop calling.
     */
    public boolean broken() {
        return broken;
    }

    /**
     * Whether anything is being built or is waiting to be uploaded.
     */
    public boolean busy() {
        return building.get() > 0 || !built.isEmpty();
    }

    /**
     * The tiles drawn last frame.
     */
    public int drawnTiles() {
        return drawnTiles;
    }

    /**
     * The quads drawn last frame.
     */
    public int drawnQuads() {
        return drawnQuads;
    }

    /**
     * The tiles held at present.
     */
    public int heldTiles() {
        return tiles.size();
    }

    /**
     * The bytes of mesh held at present.
     */
    public int heldBytes() {
        return heldBytes;
    }

    /**
     * Asks for an area to be marked. The marking is done by the shader, so it may be moved every
     * frame.
     */
    public void mark(int x0, int z0, int x1, int z1, int rgb) {
        // An empty or inverted rectangle leaves nothing marked, though the corners are still kept.
        this.marked = x1 > x0 && z1 > z0;
        this.markX0 = x0;
        this.markZ0 = z0;
        this.markX1 = x1;
        this.markZ1 = z1;
        this.markRgb = rgb;
    }

    public void unmark() {
        this.marked = false;
    }

    /**
     * Sets how many tile meshes may be uploaded in one frame, and how many bytes of them.
     */
    public void uploadLimits(int meshes, int bytes) {
        // At least one mesh and 64 KiB a frame, so uploads can never stall entirely.
        this.uploadsAFrame = Math.max(1, meshes);
        this.uploadBytesAFrame = Math.max(64 * 1024, bytes);
    }

    /**
     * Sets the range of each level from the height of the view in pixels.
     */
    public void detail(int pixelsHigh) {
        // The base range is a quarter of the pixel height, kept between 170 and 300; at 1080
        // pixels it is 270, the same as BASE_RANGE.
        float base = Math.max(170.0f, Math.min(300.0f, pixelsHigh * 0.25f));

        for (int m = 0; m <= TOP; m++) {
            range[m] = base * (1 << m);
        }
    }

    /**
     * Draws the land.
     *
     * @param camera the eye and its projection
     * @param hazeStart where the haze starts, in blocks
     * @param hazeEnd where the haze is full, in blocks
     * @param hazeColor colour of the haze
     * @param grid strength of the grid lines
     * @param gridColor colour of the grid lines
     * @param lift passed to the shader with the eye
     * @param fade opacity; below 1 the land is blended
     * @param motion how fast a new tile rises; 0 for no rising
     */
    public void render(LandCamera camera,
                       float hazeStart,
                       float hazeEnd,
                       int hazeColor,
                       float grid,
                       int gridColor,
                       float lift,
                       float fade,
                       float motion) {
        if (closed || broken || !ready()) {
            return;
        }

        frame++;
        nowMs = System.nanoTime() / 1_000_000L;
        eyeX = camera.eye().x;
        eyeZ = camera.eye().z;
        eyeHigh = camera.height();
        originX = camera.originX();
        originZ = camera.originZ();
        // With no areas at all there is nothing to colour under.
        areasRevision = areas.any() ? areas.revision(store.dimension()) : 0L;

        frustum.set(camera.viewProjection());

        upload();
        draws = 0;

        // Walk the coarsest tiles within reach; select descends from there.
        if (store.anything()) {
            // The coarsest tile is 64 << TOP = 4096 blocks; a region of 512 blocks shifted by 9 -
            // TOP gives the same tile index, so the walk keeps to the store's bounds.
            double tileSize = 64 << TOP;
            double reach = camera.far();
            int tx0 = Math.max(store.minRegionX() >> (9 - TOP),
                (int) Math.floor((eyeX - reach) / tileSize));
            int tx1 = Math.min(store.maxRegionX() >> (9 - TOP),
                (int) Math.floor((eyeX + reach) / tileSize));
            int tz0 = Math.max(store.minRegionZ() >> (9 - TOP),
                (int) Math.floor((eyeZ - reach) / tileSize));
            int tz1 = Math.min(store.maxRegionZ() >> (9 - TOP),
                (int) Math.floor((eyeZ + reach) / tileSize));

            for (int z = tz0; z <= tz1; z++) {
                for (int x = tx0; x <= tx1; x++) {
                    select(TOP, x, z);
                }
            }
        }

        // Old tiles are looked at once every 64 frames, not every frame.
        if (frame % 64L == 0L) {
            forget();
        }

        class_5944 program = shader;

        if (program == null || draws == 0) {
            drawnTiles = 0;
            drawnQuads = 0;
            return;
        }

        // Fresh depth for the land, and no scissor while it draws.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);

        boolean scissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        if (scissored) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            // Faces are drawn from both sides.
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);

            if (uProjection != null) {
                uProjection.method_1250(camera.projection());
            }
            if (uView != null) {
                uView.method_1250(camera.view());
            }
            if (uEye != null) {
                uEye.method_1254((float) (this.eyeX - originX),
                    (float) (this.eyeZ - originZ),
                    (float) (this.eyeHigh * this.eyeHigh),
                    lift);
            }
            if (uHaze != null) {
                uHaze.method_1255(hazeStart, 1.0f / Math.max(1.0f, hazeEnd - hazeStart));
            }
            if (uHazeColor != null) {
                uHazeColor.method_1254(((hazeColor >> 16) & 0xFF) / 255.0f,
                    ((hazeColor >> 8) & 0xFF) / 255.0f,
                    (hazeColor & 0xFF) / 255.0f,
                    1.0f);
            }

            if (uGrid != null) {
                uGrid.method_1254(grid, grid * 0.9f, 0.0f, 0.0f);
            }
            if (uGridColor != null) {
                uGridColor.method_1254(((gridColor >> 16) & 0xFF) / 255.0f,
                    ((gridColor >> 8) & 0xFF) / 255.0f,
                    (gridColor & 0xFF) / 255.0f,
                    1.0f);
            }
            if (uFade != null) {
                uFade.method_1251(fade);
            }
            if (uSelect != null) {
                if (marked) {
                    uSelect.method_1254((float) (markX0 - originX), (float) (markZ0 - originZ), (float) (markX1 - originX), (float) (markZ1 - originZ));
                } else {
                    // No mark: an empty rectangle.
                    uSelect.method_1254(0.0f, 0.0f, 0.0f, 0.0f);
                }
            }
            if (uSelectColor != null) {
                uSelectColor.method_1254(((markRgb >> 16) & 0xFF) / 255.0f,
                    ((markRgb >> 8) & 0xFF) / 255.0f,
                    (markRgb & 0xFF) / 255.0f,
                    marked ? 0.2f : 0.0f);
            }

            program.method_34586();

            if (fade < 0.999f) {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(
                    GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                RenderSystem.disableBlend();
            }

            drawnTiles = draws;
            drawnQuads = 0;

            // The tops first, writing depth.
            pass(0, motion);

            // The sides next, blended, without writing depth.
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            RenderSystem.enablePolygonOffset();
            // Offset, so the sides do not fight the tops for depth.
            RenderSystem.polygonOffset(-2.0f, -16.0f);
            pass(4, motion);
            RenderSystem.polygonOffset(0.0f, 0.0f);
            RenderSystem.disablePolygonOffset();

            program.method_34585();
        } catch (RuntimeException e) {
            // After one failure nothing more is drawn; the finally block still puts the state
            // back.
            broken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: drawing the land failed, and is given up: {}",
                e.toString());
        } finally {
            // Leave no vertex array or buffer bound, and the usual state back.
            class_291.method_1354();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            RenderSystem.disablePolygonOffset();
            RenderSystem.depthMask(true);
            // The depth written by the land is cleared, so the screen drawn after it starts fresh.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();

            if (scissored) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        }
    }

    /**
     * Draws one pass of every chosen tile: the tops from run 0, or the sides from run 4.
     */
    private void pass(int layers, float settle) {
        class_284 offset = uOffset;
        class_284 birth = uRange;

        for (int d = 0; d < draws; d++) {
            Tile tile = drawTiles[d];

            if (tile.vao == 0) {
                continue;
            }

            int mask = drawMasks[d];
            boolean bound = false;

            for (int layer = 0; layer < 4; layer++) {
                if ((mask & (1 << layer)) == 0) {
                    continue;
                }

                // Neighbouring kept runs are drawn as one.
                int end = layer;
                while (end < 3 && (mask & (1 << (end + 1))) != 0) {
                    end++;
                }

                // starts holds nine entries, so the run after the last kept one (tops 0-3 end at
                // starts[4], sides 4-7 at starts[8]) gives the end of a merged span.
                int from = tile.starts[layers + layer];
                int to = tile.starts[layers + end + 1];
                layer = end;

                if (to <= from) {
                    continue;
                }

                if (!bound) {
                    bound = true;
                    GlStateManager._glBindVertexArray(tile.vao);

                    int span = 64 << tile.level;
                    if (offset != null) {
                        offset.method_1249((float) (tile.x * (double) span - originX), 0.0f, (float) (tile.z * (double) span - originZ));
                        offset.method_1300();
                    }
                    if (birth != null) {
                        // The rise runs from 1 down to 0 over BIRTH_MS divided by motion, and is
                        // squared so it slows as it lands; with motion 2, a tile born 60 ms ago
                        // has 1 - 60 * 2 / 240 = 0.5 left, sent as 0.25.
                        float left = settle <= 0.0f ? 0.0f : (1.0f - (nowMs - tile.bornMs) * settle / BIRTH_MS);
                        left = left <= 0.0f ? 0.0f : left * left;

                        if (tile.level == TOP) {
                            // The coarsest level never fades out with distance.
                            birth.method_1249(1.0e9f, 0.0f, 0.0f);
                        } else {
                            // The fade starts at SLIDE_FROM of the level's range and is complete
                            // at the range itself; for a level reaching 270 it starts at 221.4 and
                            // the rate is 1 / 48.6.
                            birth.method_1249(range[tile.level] * SLIDE_FROM, 1.0f / (range[tile.level] * (1.0f - SLIDE_FROM)), left);
                        }
                        birth.method_1300();
                    }
                }

                // Six indices for every four vertices.
                GL32.glDrawElementsBaseVertex(
                    GL11.GL_TRIANGLES, (to - from) * 6, GL11.GL_UNSIGNED_INT, 0L, from * 4);

                if (layers == 0) {
                    drawnQuads += to - from;
                }
            }
        }
    }

    /**
     * How far the eye is from a tile's square, counting the eye's height.
     */
    private float away(double x0, double z0, double size) {
        double dx = Math.max(Math.max(x0 - eyeX, 0.0), eyeX - (x0 + size));
        double dz = Math.max(Math.max(z0 - eyeZ, 0.0), eyeZ - (z0 + size));
        return (float) Math.sqrt(dx * dx + dz * dz + eyeHigh * eyeHigh);
    }

    /**
     * Picks the tiles to draw for one place.
     *
     * @return whether the place is covered, so the caller need not draw it
     */
    private boolean select(int level, int x, int z) {
        int span = 64 << level;
        double x0 = x * (double) span;
        double z0 = z * (double) span;
        float away = away(x0, z0, span);

        // Too far for this level; the coarsest stands for everything seen.
        if (level < TOP && away > range[level]) {
            return false;
        }
        // No land here: nothing to draw, and the place counts as covered.
        if (!store.anyUnder(level, x, z)) {
            return true;
        }

        // Out of view: nothing to draw.
        float rx = (float) (x0 - originX);
        float rz = (float) (z0 - originZ);

        // The box spans the whole height band from MIN_HEIGHT to MAX_HEIGHT, since the tile's own
        // heights are not used here.
        if (!frustum.testAab(rx, MIN_HEIGHT, rz,
            rx + span, MAX_HEIGHT, rz + span)) {
            return true;
        }

        // The negated test also sends a NaN distance down to the finer level rather than stopping
        // here.
        if (level != 0 && !(away > range[level - 1])) {
            // Near enough for the finer level: try its four.
            Tile tile = touch(level, x, z);
            // The draw list is wound back to this mark when the four children cannot be made
            // whole, so no half-covered set of children is drawn.
            int watermark = this.draws;
            int holes = 0;

            for (int q = 0; q < 4; q++) {
                if (!select(level - 1, x * 2 + (q & 1), z * 2 + (q >> 1))) {
                    holes |= 1 << q;
                }
            }

            if (holes == 0) {
                return true;
            }

            // Only the quarters in holes are drawn from this coarser tile, so it never overlaps
            // the children that did draw.
            if (tile.ready) {
                // This tile fills in the quarters its four left uncovered.
                add(tile, holes);
                return true;
            }

            // Returning false lets the parent draw this place in its own mask; the tile stays
            // touched so its build still goes ahead.
            this.draws = watermark;
            return false;
        }

        // The finest level, or too far for finer: this tile itself.
        Tile tile = touch(level, x, z);

        if (tile.ready) {
            add(tile, 15);
            return true;
        }

        // Not ready: stand in with finer tiles already in hand, if they cover all four quarters.
        int watermark = this.draws;

        // finer adds tiles to the draw list as it goes, so on a failed check the list is wound
        // back to the mark below.
        if (level > 0
            && finer(level - 1, x * 2, z * 2) && finer(level - 1, x * 2 + 1, z * 2)
            && finer(level - 1, x * 2, z * 2 + 1) && finer(level - 1, x * 2 + 1, z * 2 + 1)) {
            return true;
        }

        this.draws = watermark;
        return false;
    }

    /**
     * Whether this place can be covered by ready tiles already held, adding them to the draw list.
     */
    private boolean finer(int level, int x, int z) {
        if (!store.anyUnder(level, x, z)) {
            return true;
        }
        Tile tile = tiles.get(key(level, x, z));

        if (tile != null && tile.ready) {
            tile.usedFrame = frame;
            add(tile, 15);
            return true;
        }

        if (level == 0) {
            return false;
        }

        return finer(level - 1, x * 2, z * 2) && finer(level - 1, x * 2 + 1, z * 2)
            && finer(level - 1, x * 2, z * 2 + 1) && finer(level - 1, x * 2 + 1, z * 2 + 1);
    }

    private void add(Tile tile, int layers) {
        // The two arrays grow together, doubling, so a tile and its mask always share one index.
        if (draws == drawTiles.length) {
            drawTiles = Arrays.copyOf(drawTiles, draws * 2);
            drawMasks = Arrays.copyOf(drawMasks, draws * 2);
        }
        drawTiles[draws] = tile;
        drawMasks[draws++] = layers;
    }

    /**
     * Finds or creates a tile, asks for the regions it reads, and builds it when it is out of date.
     */
    private Tile touch(int level, int x, int z) {
        long k = key(level, x, z);
        Tile tile = tiles.get(k);

        if (tile == null) {
            tile = new Tile(level, x, z);
            tiles.put(k, tile);
        }

        // Used this frame, so not let go.
        tile.usedFrame = frame;

        int border = 1 << level;
        int span = 64 << level;
        // Two cells of border on each side, each 1 << level blocks, are read past the tile's own
        // edge; a shift by 9 turns a block position into a 512-block region, rounding down for
        // negatives as well.
        int rx0 = (x * span - 2 * border) >> 9;
        int rx1 = (x * span + span + 2 * border - 1) >> 9;
        int rz0 = (z * span - 2 * border) >> 9;
        int rz1 = (z * span + span + 2 * border - 1) >> 9;

        // The finer levels ask the store for the regions they read, and wait until it has the
        // ground under them.
        if (level < 3) {
            for (int gz = rz0; gz <= rz1; gz++) {
                for (int gx = rx0; gx <= rx1; gx++) {
                    store.want(gx, gz, level, nowMs);
                }
            }

            // Only the region under the tile's corner is checked before building; the others asked
            // for may still be loading.
            if (!store.has(x * span >> 9, z * span >> 9, level)) {
                return tile;
            }
        }

        if (tile.building) {
            return tile;
        }

        // The read set is checked again only when the store has changed.
        int revision = store.revision();
        if (tile.checkedAt != revision) {
            tile.checkedAt = revision;
            // depends is the newest revision of every region read, border included, so a change
            // next door rebuilds this tile too.
            tile.depends = store.revisionOf(rx0, rz0, rx1, rz1, level < 3);
        }

        boolean stale = !tile.ready
            || tile.depends > tile.revision
            || tile.areas != areasRevision;

        // When the build limit is reached the tile simply waits and is tried again on a later
        // frame it is touched.
        if (!stale || building.get() >= BUILDS_AT_ONCE) {
            return tile;
        }

        // A tile already shown rebuilds at most every REBUILD_EVERY_MS.
        if (tile.ready && nowMs - tile.builtAtMs < REBUILD_EVERY_MS) {
            return tile;
        }

        build(tile);
        return tile;
    }

    private void build(Tile tile) {
        // The revisions this build is made against, taken now.
        int basis = tile.depends;
        long basisAreas = areasRevision;
        tile.building = true;
        tile.builtAtMs = nowMs;
        building.incrementAndGet();

        try {
            builders.execute(() -> {
                LandMesher.Mesh mesh = null;

                try {
                    mesh = LandMesher.build(store, areas, tile.level, tile.x, tile.z, gain);
                    mesh.revision = basis;
                    mesh.areas = basisAreas;
                } catch (Throwable e) {
                    // A failed tile becomes an empty mesh, so it is not retried until its land changes.
                    SlateMenu.LOGGER.warn("[Slate Menu] 3D map: a tile could not be built: {}",
                        e.toString());
                    mesh = new LandMesher.Mesh();
                    mesh.revision = basis;
                    mesh.areas = basisAreas;
                }

                // A mesh from an earlier build still waiting for upload is freed here rather than
                // left behind; the queue may then hold this tile twice, and the second poll finds
                // pending null and skips it.
                LandMesher.Mesh old = tile.pending;
                tile.pending = mesh;
                if (old != null) {
                    old.free();
                }
                built.add(tile);
                // After close the drawing thread no longer uploads, so a build that ends late
                // frees its own mesh.
                if (closed) {
                    drain();
                }
            });
        } catch (RejectedExecutionException e) {
            tile.building = false;
            building.decrementAndGet();
        }
    }

    /**
     * Prepares the shader, and gives up drawing when it cannot be built.
     */
    private boolean ready() {
        if (prepare()) {
            return true;
        }

        broken = true;
        return false;
    }

    /**
     * Builds the shader and the shared index buffer, when they are missing or out of date.
     */
    public static boolean prepare() {
        StageResources.ensureRegistered();

        int current = StageResources.generation();
        if (shader != null && generation == current) {
            return true;
        }
        // A shader that failed to build is not tried again until the resource generation changes.
        if (failedAt == current) {
            return false;
        }
        if (shader != null) {

            shader.close();
        }
        shader = null;

        try {
            class_5944 program = new class_5944(class_310.method_1551().method_1478(), "slate_map3d", class_290.field_21468);
            uOffset = program.method_34582("Offset");
            uRange = program.method_34582("Range");
            uEye = program.method_34582("Eye");
            uHaze = program.method_34582("Haze");
            uHazeColor = program.method_34582("HazeColor");
            uGrid = program.method_34582("Grid");
            uGridColor = program.method_34582("GridColor");
            uFade = program.method_34582("Fade");
            uProjection = program.method_34582("ProjMat");
            uView = program.method_34582("ModelViewMat");
            uSelect = program.method_34582("Select");
            uSelectColor = program.method_34582("SelectColor");

            // One index buffer for meshes of up to this many quads, made once.
            if (indexBuffer == 0) {
                int quads = 30_000;
                IntBuffer indices = MemoryUtil.memAllocInt(quads * 6);

                for (int q = 0; q < quads; q++) {
                    int k = q * 4;
                    indices.put(k).put(k + 1).put(k + 2).put(k + 2).put(k + 3).put(k);
                }

                indices.flip();
                indexBuffer = GlStateManager._glGenBuffers();
                // Bound as an array buffer only for the upload, so no vertex array's element
                // binding is disturbed.
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, indexBuffer);
                GL15.glBufferData(
                    GL15.GL_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
                MemoryUtil.memFree(indices);
            }

            shader = program;
            generation = current;
            return true;
        } catch (Exception e) {
            failedAt = current;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: the land cannot be drawn here, its shader did not build: {}",
                e.toString());
            return false;
        }
    }

    /**
     * Brings finished meshes up to the card, up to a budget a frame.
     */
    private void upload() {
        int uploaded = 0;
        int bytes = 0;
        boolean bound = false;
        Tile tile;

        while (uploaded < uploadsAFrame
            && bytes < uploadBytesAFrame
            && (tile = built.poll()) != null) {
            // The pending mesh is cleared and the build counter released before any check, so a
            // tile that was let go is not left counted as building.
            LandMesher.Mesh made = tile.pending;
            tile.pending = null;
            tile.building = false;
            building.decrementAndGet();

            if (made == null) {
                continue;
            }

            // A tile that was removed and then made again is a different object, so its old mesh
            // is dropped here.
            if (tiles.get(key(tile.level, tile.x, tile.z)) != tile) {
                // The tile was let go while this was built.
                made.free();
                continue;
            }

            // What it held before is replaced.
            heldBytes -= tile.bytes;

            // An empty mesh, such as a failed build, leaves the tile ready but with no vertex
            // array, and pass skips it.
            if (made.data == null) {
                release(tile);
            } else {
                if (tile.vao == 0) {
                    tile.vao = GlStateManager._glGenVertexArrays();
                    tile.vbo = GlStateManager._glGenBuffers();
                }

                bound = true;
                GlStateManager._glBindVertexArray(tile.vao);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, tile.vbo);
                GlStateManager._glBufferData(
                    GL15.GL_ARRAY_BUFFER, made.data, GL15.GL_STATIC_DRAW);

                // The layout written by LandMesher: 16 bytes a vertex.
                GlStateManager._vertexAttribPointer(0, 4, GL11.GL_SHORT, false, 16, 0L);
                GlStateManager._vertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 8L);
                GlStateManager._vertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 12L);
                GlStateManager._enableVertexAttribArray(0);
                GlStateManager._enableVertexAttribArray(1);
                GlStateManager._enableVertexAttribArray(2);

                // The shared index buffer, bound into this vertex array.
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
                tile.bytes = made.data.remaining();
                // The byte budget is tested before each upload, so the last mesh of a frame may go
                // over it.
                bytes += tile.bytes;
                uploaded++;
            }

            heldBytes += tile.bytes;

            System.arraycopy(made.starts, 0, tile.starts, 0, 9);
            tile.minY = made.minY;
            tile.maxY = made.maxY;
            tile.revision = made.revision;
            tile.areas = made.areas;

            // The birth time is set only on the first upload, so a rebuild does not make a shown
            // tile rise again.
            if (!tile.ready) {
                tile.ready = true;
                tile.bornMs = nowMs;
            }
            made.free();
        }

        // The bindings are cleared once after all uploads, not after each one.
        if (bound) {

            class_291.method_1354();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Lets the longest-unused tiles go, once there are many. Tiles used in the last few frames, or
     * being built, are kept.
     */
    private void forget() {
        if (tiles.size() <= KEEP_TILES / 2) {
            return;
        }

        List<Tile> least = new ArrayList<>();

        for (ObjectIterator<Tile> it = tiles.values().iterator(); it.hasNext(); ) {
            Tile tile = it.next();
            // Over KEEP_TILES, anything unused for 4 frames may go; otherwise only tiles left
            // unused for KEEP_FRAMES. Tiles being built are never removed, so their meshes still
            // have a home.
            if (frame - tile.usedFrame > (tiles.size() > KEEP_TILES ? 4 : KEEP_FRAMES) && !tile.building) {
                least.add(tile);
            }
        }

        if (least.isEmpty()) {
            return;
        }

        least.sort(Comparator.comparingLong((t) -> t.usedFrame));
        // Over the limit, tiles are removed until three quarters of KEEP_TILES are left, 315;
        // below it, every old tile found goes.
        int excess = tiles.size() > KEEP_TILES ? tiles.size() -KEEP_TILES * 3 / 4 : least.size();

        for (Tile tile : least) {
            if (excess-- <= 0) {
                break;
            }
            heldBytes -= tile.bytes;
            release(tile);
            tiles.remove(key(tile.level, tile.x, tile.z));
        }
    }

    private static void release(Tile tile) {
        if (tile.vao != 0) {
            GlStateManager._glDeleteVertexArrays(tile.vao);
        }
        if (tile.vbo != 0) {
            GlStateManager._glDeleteBuffers(tile.vbo);
        }
        tile.bytes = 0;
        tile.vbo = 0;
        tile.vao = 0;
        // Cleared run starts make every run empty, so pass draws nothing from a released tile.
        java.util.Arrays.fill(tile.starts, 0);
    }

    private void drain() {
        Tile tile;

        while ((tile = built.poll()) != null) {
            LandMesher.Mesh mesh = tile.pending;
            tile.pending = null;
            if (mesh != null) {
                mesh.free();
            }
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        closed = true;
        // Builds still running see closed and free their own meshes; drain frees the ones already
        // finished.
        builders.shutdownNow();
        drain();

        for (ObjectIterator<Tile> it = tiles.values().iterator(); it.hasNext(); ) {
            Tile tile = it.next();
            release(tile);
        }

        tiles.clear();
        heldBytes = 0;
    }
}
