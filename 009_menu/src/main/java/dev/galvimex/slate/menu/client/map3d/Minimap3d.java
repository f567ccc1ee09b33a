package dev.galvimex.slate.menu.client.map3d;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;
import dev.galvimex.slate.menu.client.map3d.model.LandAreas;
import dev.galvimex.slate.menu.client.map3d.model.LandCamera;
import dev.galvimex.slate.menu.client.map3d.model.LandPick;
import dev.galvimex.slate.menu.client.map3d.model.LandRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_8251;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * The 3D minimap. Draws the land around the player into an off-screen framebuffer, and the
 * Xaero minimap hook binds that picture in place of its own ({@link #xaero}, {@link #showing}).
 */
public final class Minimap3d {
    /** {@code -Dslate.map3d.stats=true} (or {@code foot}) logs the picture's cost. */
    private static final String STATS_MODE = System.getProperty("slate.map3d.stats", "");

    /**
     * Any other value, the empty default included, leaves the stats off.
     */
    private static final boolean STATS = "true".equalsIgnoreCase(STATS_MODE)
            || "foot".equalsIgnoreCase(STATS_MODE);

    /** The camera's pitch, in degrees. */
    private static final float PITCH = 57.0f;
    /** The camera's field of view, in degrees. */
    private static final float FOV = 30.0f;
    private static final float STRETCH = 1.4f;
    private static final float RELIEF = 1.35f;
    /** The picture's texels per screen pixel. */
    private static final int SUPER = 2;
    /** The most texels the picture gets a side. */
    private static final int MOST_TEXELS = 1024;
    /** The most redraws a second while the view moves. */
    private static final int MOST_A_SECOND = 30;

    /** Per-frame tile upload limits once the picture has been shown. */
    private static final int UPLOADS = 2;
    private static final int UPLOAD_BYTES = 900_000;

    /** How often a still picture redraws. */
    private static final long REST_MS = 500;
    /** How often a still picture redraws while land is still coming in. */
    private static final long BUSY_MS = 120;
    /** How often the land asks for fresh loaded chunks. */
    private static final long LIVE_MS = 250;
    /** How often marks are re-read from the client. */
    private static final long MARKS_MS = 1000;
    /** Before a failed attempt to open the land again. */
    private static final long RETRY_MS = 3000;
    /** How long a covered picture waits for the renderer to go idle before it is shown anyway. */
    private static final long SETTLE_MS = 3000;

    static {
        // Loading this class is enough to mark the minimap as present.
        Map3d.minimapLoaded = true;
    }

    /** The live land, built lazily on the first frame that offers one. */
    @Nullable
    private static Minimap3d current;
    /**
     * Set once by fail() and never cleared, so one failure turns the 3D minimap off for the rest
     * of the session.
     */
    private static boolean broken;

    /** Whether this frame's minimap picture is the 3D one; read through {@link #showing()}. */
    private static boolean showing;
    /** The rectangle's width in screen pixels as last reported by {@link #drawn}; 0 until then. */
    private static int drawnPixels;

    /** {@code System.currentTimeMillis()} before which a failed land is not tried again. */
    private static long retryAt;

    private final MapLink link;
    /** The slot this land serves. */
    private final String slot;
    private final LandSource source;
    private final LandStore store;
    private final LandRenderer renderer;
    private final LandCamera camera = new LandCamera();

    @Nullable
    private class_6367 target;

    /** On loan to the large view ({@link Map3dScreen}), which draws from this store. */
    private boolean lent;
    /** Whether the picture covers the land around the player and may be shown. */
    private boolean ready;

    /** Reached {@link #ready} once; the slower upload limits apply from then on. */
    private boolean shown;
    private long drawnAt;
    private long liveAt;
    private long marksAt;
    /** When the land under the picture was first found covered; 0 until then. */
    private long coveredAt;
    /**
     * NaN marks "never drawn", so the first frame always counts as a move.
     */
    private double drawnX = Double.NaN, drawnZ;
    private double drawnBlocks;
    private float drawnHeading;
    private int drawnTexels;
    private boolean drawnRound;
    private List<MapMark> marks = List.of();
    private final float[] projected = new float[3];

    /** The picture's cost, logged by {@link #stats} when {@link #STATS} is on. */
    private long frames, redraws, spentNs, bestNs = Long.MAX_VALUE, statsAt;

    /** A closed minimap whose store is still on loan; freed by {@link #giveBack}. */
    @Nullable
    private static Minimap3d lentAway;

    private Minimap3d(MapLink link, String dimension) {
        this.link = link;
        this.slot = link.slot();
        this.source = link.source();
        this.store = new LandStore(source, dimension);
        this.renderer = new LandRenderer(store, areas(link.areas()), RELIEF);
        // Wider upload limits until the picture is first shown; UPLOADS and UPLOAD_BYTES after.
        renderer.uploadLimits(6, 2_600_000);
        camera.lens(FOV, STRETCH);
    }

    /**
     * The area claims as the renderer sees them: none while claims are switched off, with the
     * switch folded into the revision so that toggling it counts as a change.
     */
    private static LandAreas areas(LandAreas all) {
        return new LandAreas() {
            @Override public boolean any() { return Map3dSwitch.config().claims && all.any(); }
            @Override @Nullable public MapAreas.Area at(String dim, int chunkX, int chunkZ) {
                return Map3dSwitch.config().claims ? all.at(dim, chunkX, chunkZ) : null;
            }
            @Override public long revision(String dim) {
                // Doubling the revision and adding the switch bit means two states never share a
                // revision: revision 5 reads as 11 with claims on and 10 with them off, so
                // toggling claims forces a rebuild.
                return all.revision(dim) * 2 + (Map3dSwitch.config().claims ? 1 : 0);
            }
        };
    }

    /**
     * Draws the land for this frame of Xaero's minimap and reports whether the 3D picture is
     * bound and ready to be shown. Everything the camera cannot do is refused here.
     */
    public static boolean xaero(double x, double z, int size, float sizeFix, double zoom,
                                double sin, double cos, boolean cave, boolean round, double dimScale) {
        // Cleared before any early return, so a refused or failed frame never reports the previous
        // frame's picture.
        showing = false;
        if (broken) return false;
        try {
            // The camera cannot draw caves, scaled dimensions, a size correction or a non-positive
            // zoom; the frame falls back to Xaero's own drawing.
            if (cave || Math.abs(dimScale - 1.0) > 1e-6 || sizeFix != 1.0f || zoom <= 0) return standBack();
            int half = size / 2;
            // half / 256 becomes the picture's corner fraction, so sizes above 512 would push it
            // past the whole target.
            if (half <= 0 || half > 256) return standBack();
            MapLink link = Map3d.minimapLink("xaero:world_map");
            if (link == null) return standBack();
            // Turns Xaero's sin/cos into a heading: sin 0, cos 1 gives 180 degrees, and 90 - 180 =
            // -90.
            double angle = Math.toDegrees(Math.PI - Math.atan2(sin, cos));
            showing = frame(link, x, z, (float) (90.0 - angle), size / zoom, (float) half / 256, round);
            return showing;
        } catch (LinkageError | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** True when this frame's minimap picture is the 3D one. */
    public static boolean showing() {
        return showing;
    }

    /** Records the on-screen width of this frame's rectangle. See {@link #drawnPixels}. */
    public static void drawn(float guiWide) {
        // The GUI scale turns a GUI width into real pixels: 100 GUI units at scale 3 become 300,
        // clamped to 16..MOST_TEXELS.
        double scale = class_310.method_1551().method_22683().method_4495();
        drawnPixels = class_3532.method_15340(Math.round((float) (guiWide * scale)), 16, MOST_TEXELS);
    }

    /** Leaves the frame to the minimap's own drawing. */
    private static boolean standBack() {
        return false;
    }

    private static void fail(Throwable e) {
        broken = true;
        SlateMenu.LOGGER.warn("[Slate Menu] the 3D minimap failed and is off for the session; "
                + "the minimap is the mod's own again: {}", e.toString());
        try { stop(); } catch (RuntimeException ignored) {}
    }

    /**
     * Once per frame, with the rectangle's parameters: keeps the land alive for the current
     * dimension and reports whether the picture is ready.
     */
    private static boolean frame(MapLink link, double x, double z, float heading,
                                 double blocks, float corner, boolean round) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return false;
        String dimension = mc.field_1687.method_27983().method_29177().toString();

        Minimap3d m = current;
        // A different link or a change of dimension makes the old land useless, so it is closed
        // before a new one is built.
        if (m != null && (m.link != link || !m.store.dimension().equals(dimension))) {
            m.close();
            current = m = null;
        }
        if (m == null) {
            // The big view owns the land while it is open.
            if (mc.field_1755 instanceof Map3dScreen) return false;
            long now = System.currentTimeMillis();
            // After a failed build, building is not tried again for RETRY_MS, so a bad link does
            // not throw on every frame.
            if (now < retryAt) return false;
            try {
                // The link serves one dimension; in any other the minimap stays Xaero's own.
                if (!dimension.equals(link.dimension())) return false;
                current = m = new Minimap3d(link, dimension);
            } catch (LinkageError | RuntimeException e) {
                retryAt = now + RETRY_MS;
                SlateMenu.LOGGER.debug("[Slate Menu] 3D minimap: no land yet: {}", e.toString());
                return false;
            }
        }
        return m.draw(x, z, heading, blocks, corner, round);
    }

    private boolean draw(double x, double z, float heading, double blocks, float corner, boolean round) {
        var mc = class_310.method_1551();
        long now = System.nanoTime();
        frames++;

        // The picture carries SUPER texels per screen pixel, capped at MOST_TEXELS.
        int pixels = drawnPixels > 0 ? drawnPixels
                : Math.round(corner * 256f * (float) mc.method_22683().method_4495());
        // For example, a 300-pixel rectangle gives 600 texels, and 700 pixels are capped at 1024.
        int texels = Math.min(MOST_TEXELS, pixels * SUPER);

        // While the big view is open it owns the land, and the picture holds still.
        boolean covered = mc.field_1755 instanceof Map3dScreen;
        // A move counts once it shifts the picture by more than a texel.
        double perBlock = texels / Math.max(1.0, blocks);

        boolean moved = Double.isNaN(drawnX)
                || Math.abs(x - drawnX) * perBlock > 1
                || Math.abs(z - drawnZ) * perBlock > 1
                || Math.abs(class_3532.method_15393(heading - drawnHeading)) > 0.5f
                || Math.abs(blocks - drawnBlocks) > blocks * 0.002
                || texels != drawnTexels || round != drawnRound;
        long since = now - drawnAt;
        boolean busy = !ready || store.busy() || renderer.busy();
        // A moving view redraws at most MOST_A_SECOND times a second; a still one every
        // REST_MS, or BUSY_MS while land is still coming in.
        boolean due = target == null
                || moved && since >= 1_000_000_000L / MOST_A_SECOND
                || since >= (busy ? BUSY_MS : REST_MS) * 1_000_000L;
        if (!covered && due) {
            redraw(x, z, heading, blocks, texels, corner, round, now);
        }

        if (STATS) stats(now, texels);

        var t = target;
        // Until the land covers the rectangle, Xaero's own picture stays in place.
        if (!ready || t == null) return false;
        GlStateManager._bindTexture(t.method_30277());
        RenderSystem.setShaderTexture(0, t.method_30277());
        return true;
    }

    private void redraw(double x, double z, float heading, double blocks, int texels, float corner,
                        boolean round, long now) {
        // glFinish waits for the GPU, so the timing covers the real drawing cost; it runs only
        // with stats on.
        if (STATS) GL11.glFinish();
        long began = System.nanoTime();
        var mc = class_310.method_1551();
        LandStore store = this.store;
        long ms = now / 1_000_000;
        store.tick(x, z, ms);

        if (!ready || ms - liveAt >= LIVE_MS) {
            liveAt = ms;
            // Until the picture is ready the source gets three frames a pass to catch up.
            try {
                int frames = ready ? 1 : 3;
                for (int i = 0; i < frames; i++) source.frame(store, store.dimension());
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.debug("[Slate Menu] 3D minimap: {}", e.toString());
            }
        }

        // The first pass reads marks at once instead of waiting MARKS_MS after a start at 0.
        if (ms - marksAt >= MARKS_MS || marks.isEmpty() && marksAt == 0) {
            marksAt = ms;
            marks = marks(store.dimension());
        }

        // The camera stands where the rectangle's width fills the field of view; the land
        // fades into haze between two and 3.2 times that distance.
        double distance = blocks * 0.5 / Math.tan(Math.toRadians(FOV / 2));
        camera.place(x, z, distance, heading, PITCH);
        double fogEnd = distance * 3.2;
        double fogStart = distance * 2.0;
        camera.update(16.0f, 0.0f, 1.0f, store, fogEnd);

        // The picture fills the fraction "corner" of a square target: 600 texels at corner 0.5
        // gives a 1200 target with a 600-texel picture, capped at 2048.
        int size = Math.min(2048, (int) Math.ceil(texels / corner));
        int picture = Math.min(size, Math.round(size * corner));
        class_6367 t = target;
        // The framebuffer is rebuilt only when its size changes; the old one is released first.
        if (t == null || t.field_1482 != size) {
            if (t != null) t.method_1238();
            t = new class_6367(size, size, true, class_310.field_1703);
            t.method_58226(GL11.GL_LINEAR);
            target = t;
        }
        int bg = background();
        // Clears to the background, so texels the land leaves empty match the rim and the field.
        t.method_1236((bg >> 16 & 0xFF) / 255f, (bg >> 8 & 0xFF) / 255f, (bg & 0xFF) / 255f, 1f);

        // The GUI's projection and vertex sorting, restored when the picture is done.
        Matrix4f gui = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 guiSorting = RenderSystem.getVertexSorting();
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        try {
            t.method_1230(class_310.field_1703);
            t.method_1235(false);
            // The picture fills the target's top-left corner.
            RenderSystem.viewport(0, size - picture, picture, picture);

            renderer.detail(picture);
            renderer.render(camera, (float) fogStart, (float) fogEnd, bg, 0, 0, 0, 1, 0);
            model.identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, picture, picture, 0, -1000, 1000),
                    class_8251.field_43361);
            var g = new class_332(mc, mc.method_22940().method_23000());
            pins(g, picture);
            g.method_51452();
            RenderSystem.disableCull();

            // The rim: the picture's edge faded into the field's own color.
            edge(picture, round, bg);
            // And the whole picture made opaque.
            seal(picture);
            RenderSystem.enableCull();
        } finally {
            model.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(gui, guiSorting);
            mc.method_1522().method_1235(true);
        }

        drawnAt = now;
        drawnX = x;
        drawnZ = z;
        drawnHeading = heading;
        drawnBlocks = blocks;
        drawnTexels = texels;
        drawnRound = round;

        // Shown once the land under the rectangle is covered and the renderer has settled,
        // or SETTLE_MS after coverage if it has not.
        boolean horizon = renderer.drawnTiles() > 0 && covered(x, z, blocks);
        if (horizon && coveredAt == 0) coveredAt = now;
        if (!shown && horizon
                && (!renderer.busy() || now - coveredAt > SETTLE_MS * 1_000_000L)) {
            shown = true;
            renderer.uploadLimits(UPLOADS, UPLOAD_BYTES);
        }
        ready = shown && horizon;

        if (STATS) {
            GL11.glFinish();
        }
        long spent = System.nanoTime() - began;
        spentNs += spent;
        redraws++;
        // Redraws with no tiles are left out of the best time, so empty early passes do not count
        // as the fastest.
        if (renderer.drawnTiles() > 0) bestNs = Math.min(bestNs, spent);
    }

    /**
     * Whether the land under the rectangle is known: the center must be, and at most one of
     * eight points on a ring at 0.42 of the view's width may be missing.
     */
    private boolean covered(double x, double z, double blocks) {
        int cx = class_3532.method_15357(x), cz = class_3532.method_15357(z);
        // -32768: the store knows no land there
        if (store.top(cx, cz) == -32768) return false;
        double r = blocks * 0.42;
        int missing = 0;
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 0.25 * i;
            if (store.top(class_3532.method_15357(x + Math.cos(a) * r), class_3532.method_15357(z + Math.sin(a) * r))
                    == -32768 && ++missing > 1) return false;
        }
        return true;
    }

    /** Writes opaque alpha over the whole picture, leaving its colors alone. */
    private static void seal(int picture) {
        // Only alpha is written, so edge blending cannot leave the picture partly transparent
        // where Xaero samples it.
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.setShader(class_757::method_34540);
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        b.method_22912(0, 0, 0).method_39415(0xFF000000);
        b.method_22912(0, picture, 0).method_39415(0xFF000000);
        b.method_22912(picture, picture, 0).method_39415(0xFF000000);
        b.method_22912(picture, 0, 0).method_39415(0xFF000000);
        class_9801 mesh = b.method_60794();
        if (mesh != null) class_286.method_43433(mesh);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Xaero's minimap background from its palette, a touch brighter; a fixed dark color when the
     * minimap style is not available.
     */
    private static int background() {
        try {
            if (!XaeroStyle.minimap()) return 0xFF1C1E21;
            return Colors.brighten(XaeroStyle.palette().bg(), 0.04f) | 0xFF000000;
        } catch (LinkageError | RuntimeException e) {
            return 0xFF1C1E21;
        }
    }

    /** Waypoints and places, re-read at the cadence above and filtered by the config. */
    private List<MapMark> marks(String dimension) {
        Map3dConfig config = Map3dSwitch.config();
        List<MapMark> out = new ArrayList<>();
        if (config.waypoints) out.addAll(link.waypoints(dimension));
        if (config.places) {
            for (MapPoint place : link.places(dimension)) out.add(MapMark.place(place));
        }
        return out;
    }

    private record Pin(MapMark mark, float x, float y, float depth, boolean hidden) {}

    /**
     * Marks and other players as pins on the picture; pins hidden behind the land are drawn faded.
     */
    private void pins(class_332 g, int picture) {
        List<Pin> pins = new ArrayList<>();
        Map3dConfig config = Map3dSwitch.config();
        for (MapMark mark : marks) pin(pins, mark, picture);
        if (config.players) {
            for (MapMark mark : link.players(store.dimension())) {
                if (mark.kind() != MapMark.Kind.SELF) pin(pins, mark, picture);
            }
        }
        if (pins.isEmpty()) return;
        // Deepest first: the nearer pin must win where two land on the same pixel.
        pins.sort((a, b) -> Float.compare(b.depth(), a.depth()));
        int s = 2; // a full point's worth of x2 supersamples
        for (Pin pin : pins) {
            float alpha = pin.hidden() ? 0.45f : 1;
            int x = Math.round(pin.x()), y = Math.round(pin.y());
            int dark = Colors.scaleAlpha(0xE0101010, alpha);
            int rgb = Colors.scaleAlpha(0xFF000000 | pin.mark().rgb(), alpha);
            if (pin.mark().kind() == MapMark.Kind.PLAYER) {
                // A light dot in a dark ring.
                SlateDraw.pixelCircle(g, x, y, 3 * s, dark);
                SlateDraw.pixelCircle(g, x, y, 2 * s, Colors.scaleAlpha(0xFFF2F2F2, alpha));
            } else {
                // Map-pin silhouette: a stem with its tip at the mark, a round head above it,
                // each in the mark's color inside a dark outline.
                int head = y - 5 * s;
                g.method_25294(x - s, head, x + s, y, dark);
                g.method_25294(x - s / 2, head, x + s / 2, y - 1, rgb);
                SlateDraw.pixelCircle(g, x, head, 4 * s, dark);
                SlateDraw.pixelCircle(g, x, head, 3 * s, rgb);
            }
        }
    }

    private void pin(List<Pin> pins, MapMark mark, int picture) {
        int top = store.top(class_3532.method_15357(mark.x()), class_3532.method_15357(mark.z()));
        // Pins stand one block above the known ground; where no land is known they use the mark's
        // own height, or one above sea level.
        double y = top != -32768 ? top + 1
                : mark.hasY() ? mark.y() : store.source().seaLevel() + 1;
        if (!camera.project(mark.x(), y, mark.z(), picture, picture, projected)
                || projected[2] > 1) return;
        float px = projected[0], py = projected[1];
        // The margins let pins partly off the edge still show their head or ring; the bottom
        // margin is larger because the head sits above the tip.
        if (px < -8 || px > picture + 8 || py < -4 || py > picture + 16) return;
        pins.add(new Pin(mark, px, py, projected[2],
                LandPick.hidden(store, camera.eye(), mark.x(), y + 1.5, mark.z())));
    }

    /**
     * The rim: the picture's edge faded into the field's own color — a ring of 72 quads when
     * round, four bands when square.
     */
    private static void edge(int picture, boolean round, int color) {
        RenderSystem.enableBlend();
        // Alpha uses ONE / ONE_MINUS_SRC_ALPHA, so the rim keeps the destination's alpha from
        // going down; seal() then makes it opaque.
        RenderSystem.blendFuncSeparate(770, 771, 1, 771);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(class_757::method_34540);
        int solid = color | 0xFF000000;
        int clear = color & 0x00FFFFFF;
        class_287 b = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        float p = picture;
        if (round) {
            float c = p / 2;
            // The ring fades from clear at 0.8 of the radius to solid one texel past the edge, so
            // the corners outside the circle are covered too.
            float outer = c + 1, inner = c * 0.8f;
            int n = 72;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                float s0 = (float) Math.sin(a0), c0 = (float) Math.cos(a0);
                float s1 = (float) Math.sin(a1), c1 = (float) Math.cos(a1);
                b.method_22912(c + c0 * inner, c + s0 * inner, 0).method_39415(clear);
                b.method_22912(c + c0 * outer, c + s0 * outer, 0).method_39415(solid);
                b.method_22912(c + c1 * outer, c + s1 * outer, 0).method_39415(solid);
                b.method_22912(c + c1 * inner, c + s1 * inner, 0).method_39415(clear);
            }
        } else {
            // The bands are 9% of the side, at least 3 texels: 9 texels on a 100-texel picture.
            float w = Math.max(3, p * 0.09f);
            band(b, 0, 0, p, 0, p, w, 0, w, solid, clear);
            band(b, 0, p, p, p, p, p - w, 0, p - w, solid, clear);
            band(b, 0, 0, 0, p, w, p, w, 0, solid, clear);
            band(b, p, 0, p, p, p - w, p, p - w, 0, solid, clear);
        }
        class_9801 mesh = b.method_60794();
        if (mesh != null) class_286.method_43433(mesh);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** A quad fading its (x0,y0)-(x1,y1) edge from {@code solid} to {@code clear} at (x2,y2)-(x3,y3). */
    private static void band(class_287 b, float x0, float y0,
                             float x1, float y1, float x2, float y2, float x3, float y3,
                             int solid, int clear) {
        b.method_22912(x0, y0, 0).method_39415(solid);
        b.method_22912(x1, y1, 0).method_39415(solid);
        b.method_22912(x2, y2, 0).method_39415(clear);
        b.method_22912(x3, y3, 0).method_39415(clear);
    }

    /**
     * Lends the live store to the large view, if the live land is the one being asked for, so
     * the two do not load the same land twice.
     */
    @Nullable
    static LandStore lend(@Nullable String slot, String dimension) {
        Minimap3d m = current;
        // Only one loan at a time, and only for the same slot and dimension; otherwise the big
        // view loads its own land.
        if (m == null || m.lent || slot == null || !slot.equals(m.slot)
                || !m.store.dimension().equals(dimension)) return null;
        m.lent = true;
        return m.store;
    }

    /** Takes a lent store back from the big view; if the minimap closed meanwhile, frees it. */
    static void giveBack(LandStore store) {
        Minimap3d m = current;
        // Still the live minimap: the store goes back in use and is not freed.
        if (m != null && m.store == store) { m.lent = false; return; }
        if (lentAway != null && lentAway.store == store) {
            Minimap3d gone = lentAway;
            lentAway = null;
            gone.lent = false;
            gone.free();
        }
    }

    /** Tears the land down, on the render thread. Safe to call again. */
    static void stop() {
        showing = false;
        drawnPixels = 0;
        Minimap3d m = current;
        current = null;
        if (m == null) return;
        // GL resources must be released on the render thread; from any other thread the close is
        // queued there.
        if (RenderSystem.isOnRenderThread()) m.close();
        else class_310.method_1551().execute(m::close);
    }

    private void close() {
        if (current == this) current = null;
        if (target != null) target.method_1238();
        target = null;
        renderer.close();
        // While lent, the store and its source stay open; only the framebuffer and renderer are
        // freed here.
        if (lent) {
            // The big view still holds the store: giveBack frees it when it comes back.
            lentAway = this;
        } else {
            free();
        }
    }

    /** Closes the store and its source. */
    private void free() {
        store.close();
        try {
            source.close();
        } catch (Exception e) {
            SlateMenu.LOGGER.debug("[Slate Menu] 3D minimap: closing the land's source: {}",
                    e.toString());
        }
    }

    /** Logs the picture's cost every two seconds — only behind {@link #STATS}. */
    private void stats(long now, int texels) {
        if (statsAt == 0) statsAt = now;
        // Averages cover at least two seconds and are then reset, so each log line describes only
        // the last window.
        if (now - statsAt < 2_000_000_000L || frames == 0) return;
        SlateMenu.LOGGER.info("[Slate Menu] 3D minimap: {} ms a frame on average over {} frames;"
                        + " {} pictures drawn, {} ms each ({} ms at best);"
                        + " {} tiles, {} quads; picture {} texels; {} tiles, {} MB held",
                String.format(Locale.ROOT, "%.3f", spentNs / 1e6 / frames), frames,
                redraws, redraws == 0 ? "-" : String.format(Locale.ROOT, "%.2f", spentNs / 1e6 / redraws),
                bestNs == Long.MAX_VALUE ? "-" : String.format(Locale.ROOT, "%.2f", bestNs / 1e6),
                renderer.drawnTiles(), renderer.drawnQuads(), texels,
                renderer.heldTiles(), renderer.heldBytes() / (1024 * 1024));
        statsAt = now;
        spentNs = 0;
        redraws = 0;
        frames = 0;
        bestNs = Long.MAX_VALUE;
    }
}
