/*
 * Builds and runs a 3D tabletop scene: a hall and a table are laid out once as block pieces, the
 * land model's terrain and slabs hang under a flattened pivot on the table top, and a second pivot
 * carries the figures for home, teammates and you. A frame callback on the driver node advances a
 * clock that times the camera's arrival, the land rising, the slabs fading in and the pieces
 * standing up. Each frame it then places the figures, casts the cursor ray into the land, and
 * eases the orbit camera toward targets set by turn, zoom, centre and lookAt. The marks list is
 * rebuilt every frame for the screen to label, and screen() projects those piece coordinates to
 * pixels.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.node.BlockNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.stage.node.PlayerNode;
import dev.galvimex.slate.core.stage.node.TerrainNode;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeammateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The land table: a hall, a table, and the land risen on it, with
 * figures for the home, waypoints, teammates and you.
 */
final class LandTable {

    /**
     * Field of view in degrees handed to the camera; half of it feeds the tangent that camera()
     * uses to fit the land's width in view.
     */
    private static final float FOV = 38.0F;
    /**
     * The land and pieces pivots sit 0.01 above this height, and the camera aims 0.45 above it.
     */
    private static final float TABLE_TOP = 1.5F;
    /**
     * Span of the land on the table in scene units, matching the 100 cells that point() tests (100
     * × 0.072 = 7.2); focus targets are held within half of it either way.
     */
    private static final float WIDTH = 7.2F;
    /**
     * Scene units per land cell, so a local position times CELL is a table position, e.g. local x
     * 25 lands at 1.8.
     */
    private static final float CELL = 0.072F;
    /**
     * Half-size of the hall in blocks: the walls stand at ±18 and the floor fills the 37 by 37
     * square between them.
     */
    private static final int ROOM = 18;
    /**
     * Bounds applied to the pitch target by turn(), in degrees above the table.
     */
    private static final float PITCH_MIN = 24.0F;
    private static final float PITCH_MAX = 72.0F;
    /** When the land rises, and how long it takes. */
    private static final float RISE_AT = 380.0F;
    /**
     * With a full intro, risen() turns true once the clock reaches 380 + 950 × 0.7 = 1045.
     */
    private static final float RISE_MS = 950.0F;
    /** The camera's arrival from above, milliseconds. */
    private static final float ARRIVE_MS = 2000.0F;
    /**
     * Scale of each player figure on the pieces pivot; the glow ring's height is also derived from
     * it.
     */
    private static final float FIGURE = 2.0F;
    /**
     * Opaque colour used for both the background and the fog, so fogged walls melt into the
     * backdrop.
     */
    private static final int AIR = 0xFF0A0807;
    /**
     * Shared by every table: the first one built plays the full intro and sets it, and later ones
     * take the short timings unless the dev harness asks for intros again.
     */
    private static boolean seen;

    final Stage stage;
    final LandModel model = new LandModel();
    /**
     * Slabs under the terrain, shown in step with the rise and marked stale whenever dress() runs.
     */
    private final LandSlabs slabs;

    /**
     * Holds terrain and slabs; its y scale starts at 2% of CELL and grows to CELL as the land
     * rises, and point() inverts its matrix to cast rays.
     */
    private final PivotNode land = new PivotNode();
    /**
     * Holds the figures, home banner, beam and ring; screen() uses its model matrix to map piece
     * coordinates into the scene.
     */
    private final PivotNode pieces = new PivotNode();
    /**
     * Carries only the per-frame callback.
     */
    private final PivotNode driver = new PivotNode();
    /**
     * Hall banners added by dress(), removed together whenever the team's banner look changes.
     */
    private final List<BlockNode> banners = new ArrayList<>();
    /**
     * "" means no team and "-" a team without a banner, so switching between those cases also
     * triggers a rebuild.
     */
    private String bannerLook = "";
    /**
     * Created the first time you stand on the land, then only shown or hidden.
     */
    @Nullable private PlayerNode self;
    private final FxNode beam;
    private final FxNode ring;
    /**
     * One figure per teammate id, dropped when that teammate is not placed in a frame.
     */
    private final Map<UUID, PlayerNode> mates = new HashMap<>();
    /**
     * Smoothed world x and z per teammate id, eased toward the reported position each frame.
     */
    private final Map<UUID, float[]> glide = new HashMap<>();
    @Nullable private BlockNode home;
    /**
     * Banner signature the home figure was built with; a change rebuilds it.
     */
    private String homeLook = "";
    private final List<Mark> marks = new ArrayList<>();

    /**
     * x and z are local land coordinates, foot the ground height there and top the anchor for the
     * label above it, all in pieces space for screen().
     */
    record Mark(float x, float foot, float top, float z, class_2561 name) {}

    /**
     * Current and target values: camera() eases each current value toward its target every frame.
     */
    private float yaw;
    private float yawTo;
    private float pitch = 46.0F;
    private float pitchTo = 46.0F;
    /**
     * 0 is the fitted overview and 1 the closest view.
     */
    private float zoom;
    private float zoomTo;
    /**
     * Focus in table units; camera() scales it by the eased zoom before aiming.
     */
    private float focusX;
    private float focusZ;
    private float focusXTo;
    private float focusZTo;
    /** Viewport width / height, for fitting the land in view. */
    private float aspect = 1.6F;
    /**
     * Intro time, advanced by frame time divided by the theme's motion; it drives arrival, rise,
     * slab fade and stand.
     */
    private float clock;
    /**
     * The full timings when the intro is full, otherwise shorter ones (800, 60 and 420).
     */
    private final float arriveMs;
    private final float riseAt;
    private final float riseMs;
    private final boolean full;
    /**
     * Idle auto-orbit resumes 2.6 seconds after this.
     */
    private long lastTouchMs;
    /** The game time written onto the client level. */
    private long ticks;
    /**
     * Set only by point(): cell indices count from 0 at the land's edge, while pointX and pointZ
     * are in table units for zoom() to focus on.
     */
    private boolean pointing;
    private int pointCellX;
    private int pointCellZ;
    private float pointX;
    private float pointZ;

    // Scratch vectors reused every frame.
    private final Vector3f from = new Vector3f();
    private final Vector3f along = new Vector3f();
    private final Vector3f ndc = new Vector3f();
    private final Vector3f world = new Vector3f();

    LandTable(class_437 owner) {
        Stage s = new Stage().bind(owner);
        stage = s;
        // A dev replay flag forces the full intro even after the first table.
        full = !seen || DevHarness.replayIntros();
        arriveMs = full ? ARRIVE_MS : 800.0F;
        riseAt = full ? RISE_AT : 60.0F;
        riseMs = full ? RISE_MS : 420.0F;
        seen = true;
        s.soft(true);
        // Supersample less on large framebuffers.
        s.resolutionScale(class_310.method_1551().method_22683().method_4489() <= 2048 ? 2.0F : 1.5F);
        s.focusOutline(false);
        s.background(AIR);
        // Colour grading for the scene.
        s.finish(StageFinish.cinematic()
                .bloom(0.62F).vignette(0.40F)
                .warmth(0.03F).contrast(1.08F).saturation(1.12F)
                .grain(1.1F)
                .shadows(0.004F, 0.002F, 0.012F)
                .highlights(0.030F, 0.014F, -0.012F));
        StageLighting light = s.lighting();
        light.sun(0.25F, 1.0F, 0.35F).ambient(0.5F)
                .key(1.8F, 9.5F, 2.6F)
                .keyColor(0.90F, 0.73F, 0.52F)
                .ambientColor(0.15F, 0.15F, 0.20F)
                .fill(-0.5F, 0.4F, -0.7F, 0.09F, 0.12F, 0.19F)
                .rim(1.0F, 0.80F, 0.56F, 0.16F)
                .wrap(0.5F);
        hall(s);
        table(s);
        // Gold lamps over the corner posts, and a hearth glow from the far wall.
        for (int x : new int[] {-5, 5}) {
            for (int z : new int[] {-5, 5}) {
                // These four lamps hang at the same ±5 corners as the lanterns on the table's
                // posts.
                light.lampFlicker(light.lamp(x, 2.5F, z, 0.82F, 0.53F, 0.26F, 6.0F), 0.06F);
            }
        }
        // Hearth lamp, just in front of the hearth on the far wall, brighter, wider and flickering
        // more than the corner lamps.
        light.lampFlicker(light.lamp(0.0F, 1.0F, -15.6F, 1.7F, 0.78F, 0.32F, 13.0F), 0.30F);
        ((PivotNode) s.add(land)).at(0.0F, TABLE_TOP + 0.01F, 0.0F)
                .scale(CELL, CELL * 0.02F, CELL);
        ((TerrainNode) s.add(model.node())).attachTo(land);
        // The slabs share the land's pivot, so they rise and scale with the terrain.
        slabs = (LandSlabs) s.add(new LandSlabs(model));
        slabs.attachTo(land);
        ((PivotNode) s.add(pieces)).at(0.0F, TABLE_TOP + 0.01F, 0.0F).scale(CELL);
        // Your marker: a glow ring round the foot and a beam of light.
        ring = (FxNode) s.add(FxNode.glow(2.8F, 0x74FFF2D2).fade(1.5F));
        ring.attachTo(pieces);
        beam = (FxNode) s.add(FxNode.cone(0.20F, 1.25F, 15.0F, 0x40FFE6B8));
        beam.attachTo(pieces);
        // Dust drifting above the table.
        ((MotesNode) s.add(new MotesNode(46, 10.0F, 4.5F, 10.0F, 0.022F, 0x58FFE2B4, 5L)
                .sway(1.5F))).at(0.0F, TABLE_TOP + 2.6F, 0.0F);
        // Added before the driver, so the game time ticks first.
        s.add(new GameTime());
        // The driver's callback runs frame() every stage frame.
        s.add(driver);
        driver.onFrame(this::frame);
        // One read and a snap of the camera (k is 1 when not moving) place the first frame at its
        // arrival pose instead of easing from zeroed fields.
        model.read();
        camera(0.0F, false);
    }

    /** Advances the client level's game time once per stage tick. */
    private final class GameTime extends PivotNode {
        /**
         * The counter is this table's own, starting from zero, and is only written when the
         * level's data is the client kind.
         */
        @Override public void tick(StageRenderContext ctx) {
            ticks++;
            if (stage.level().method_8401() instanceof class_638.class_5271 data) {
                data.method_177(ticks);
            }
        }
    }

    // The room the table sits in.
    private static void hall(Stage s) {
        int r = ROOM;
        // Piece bounds cover the floor at y -1 up to the wall tops at y 4 and ±18 on both axes.
        Piece p = new Piece(s, "hall", -r, -1, -r, r, 5, r);
        // Plank floor, darker every fourth row.
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // floorMod keeps the stripes regular for negative z: z = -4 gives 0, so that row
                // is dark.
                p.put(x, -1, z, Math.floorMod(z, 4) == 0 ? "dark_oak_planks" : "spruce_planks");
            }
        }
        // Each i lays one column on all four walls; i a multiple of 6 (-18, -12 … 18) gives a log
        // post, so the corners are posts, otherwise stone brick at the base, spruce between and
        // dark oak at the top.
        for (int i = -r; i <= r; i++) {
            boolean post = Math.floorMod(i, 6) == 0;
            for (int y = 0; y <= 4; y++) {
                String col = post ? "dark_oak_log[axis=y]"
                        : (y == 0 ? "stone_bricks" : (y == 4 ? "dark_oak_planks" : "spruce_planks"));
                p.put(i, y, -r, col).put(i, y, r, col)
                        .put(-r, y, i, col).put(r, y, i, col);
            }
            // Torches sit on the inside of each post; the ±18 posts are corners and get none.
            if (post && Math.abs(i) < r) {
                p.put(i, 2, -r + 1, "wall_torch[facing=south]")
                        .put(i, 2, r - 1, "wall_torch[facing=north]");
                p.put(-r + 1, 2, i, "wall_torch[facing=east]")
                        .put(r - 1, 2, i, "wall_torch[facing=west]");
            }
        }
        // The hearth on the far wall.
        p.fill(-2, 0, -r + 1, 2, 4, -r + 1, "bricks");
        p.fill(-1, 0, -r + 1, 1, 1, -r + 1, "air");
        p.fill(-1, 0, -r, 1, 1, -r, "nether_bricks");
        p.put(0, 0, -r + 1, "campfire[lit=true,signal_fire=false,facing=south]");
        // Bookshelves and a lectern down one side.
        for (int z = -5; z <= 5; z++) {
            // z 0 is left open for the lectern one block further in.
            if (z != 0) {
                p.fill(r - 1, 0, z, r - 1, 2, z, "bookshelf");
            }
        }
        p.put(r - 2, 0, 0, "lectern[facing=west,has_book=false]");
        // Barrels, hay and chests down the other side.
        for (int z = -7; z <= -3; z++) {
            // Java's remainder keeps the sign, so -7 % 2 is -1: odd rows face east and even rows
            // face up.
            p.put(-r + 1, 0, z, z % 2 == 0 ? "barrel[facing=up]" : "barrel[facing=east]");
        }
        p.put(-r + 1, 1, -6, "barrel[facing=up]").put(-r + 1, 1, -5, "hay_block[axis=z]");
        p.put(-r + 1, 0, 2, "chest[facing=east]").put(-r + 1, 0, 4, "chest[facing=east]");
        // The door, closed.
        p.put(0, 0, r, "spruce_door[facing=north,half=lower,hinge=left,open=false]")
                .put(0, 1, r, "spruce_door[facing=north,half=upper,hinge=left,open=false]");
        // A working corner.
        p.put(3, 0, r - 1, "crafting_table").put(4, 0, r - 1, "cartography_table")
                .put(5, 0, r - 1, "fletching_table");
        p.put(-3, 0, r - 1, "smithing_table").put(-4, 0, r - 1, "barrel[facing=up]");
        p.done(s);
    }

    /** The table itself: carpet with a dark border, a slab top on log legs, and lantern posts. */
    private static void table(Stage s) {
        Piece p = new Piece(s, "table", -7, 0, -7, 7, 2, 7);
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                // Cells where max(|x|, |z|) is 7 form the rug's outer ring, drawn in black carpet.
                p.put(x, 0, z, Math.max(Math.abs(x), Math.abs(z)) == 7 ? "black_carpet" : "brown_carpet");
            }
        }
        // The slab top is 9 by 9; the legs below overwrite the carpet at the four corners and the
        // centre.
        p.fill(-4, 1, -4, 4, 1, 4, "dark_oak_slab[type=bottom]");
        for (int x : new int[] {-4, 4}) {
            for (int z : new int[] {-4, 4}) {
                p.put(x, 0, z, "dark_oak_log[axis=y]");
            }
        }
        p.put(0, 0, 0, "dark_oak_log[axis=y]");
        // Four posts at the corners, lanterned.
        for (int x : new int[] {-5, 5}) {
            for (int z : new int[] {-5, 5}) {
                // Posts stand at ±5, just outside the slab top, two fences high with a lantern on
                // top.
                p.put(x, 0, z, "dark_oak_fence").put(x, 1, z, "dark_oak_fence")
                        .put(x, 2, z, "lantern[hanging=false]");
            }
        }
        p.done(s);
    }

    /**
     * Rebuilds the hall banners only when the banner signature differs from last time: for each x
     * of -1 and 1 it adds one north wall banner, one south wall banner and two rug-corner banners,
     * eight in all, each tracked in banners so the next change can remove them. Passing null
     * removes them all. The slabs are marked stale on every call, changed or not.
     */
    void dress(@Nullable TeamData team) {
        String look = team == null ? "" : team.banner == null ? "-" : team.banner.signature();
        if (!look.equals(bannerLook)) {
            bannerLook = look;
            for (BlockNode b : banners) {
                stage.remove(b);
            }
            banners.clear();
            if (team != null) {
                // Hanging banners on the north and south walls.
                for (int x : new int[] {-1, 1}) {
                    BlockNode north = (BlockNode) stage.add(BannerNodes.hanging(stage.level(), team.banner));
                    north.at(x * 4.0F, 3.0F, -16.86F).scale(1.6F);
                    BlockNode south = (BlockNode) stage.add(BannerNodes.hanging(stage.level(), team.banner));
                    // The south banner is turned 180 degrees to face back into the hall like the
                    // north one.
                    south.at(x * 4.0F, 3.0F, 16.86F).rotate(180.0F, 0.0F, 0.0F).scale(1.6F);
                    north.tint(0xFFB48E68);
                    south.tint(0xFF5E564E);
                    banners.add(north);
                    banners.add(south);
                    // And a standing banner at each corner of the rug.
                    for (int z : new int[] {-1, 1}) {
                        BlockNode corner = (BlockNode) stage.add(BannerNodes.standing(stage.level(), team.banner));
                        corner.at(x * 7.0F, 0.06F, z * 7.0F).scale(1.5F);
                        corner.tint(0xFFD0A882);
                        banners.add(corner);
                    }
                }
            }
        }
        slabs.stale();
    }

    LandSlabs slabs() {
        return slabs;
    }

    void shape(Rect view) {
        // The height is at least 1 and the ratio at least 0.5; e.g. an 800 by 500 view gives 1.6.
        aspect = Math.max(0.5F, (float) view.w() / Math.max(1, view.h()));
    }

    /** Whether a land cell is under the cursor. */
    boolean pointing() {
        return pointing;
    }

    int pointedChunkX() {
        // Four cells per chunk with integer division, e.g. cell 37 gives originX + 9.
        return model.originX() + pointCellX / 4;
    }

    int pointedChunkZ() {
        return model.originZ() + pointCellZ / 4;
    }

    /** Whether the land has made it to the table (markers only make sense
     * once it has). */
    boolean risen() {
        // With the short intro this is 60 + 420 × 0.7 = 354.
        return clock >= riseAt + riseMs * 0.7F;
    }

    /** Where the table figures stand this frame, for the screen to label. */
    List<Mark> marks() {
        return marks;
    }

    /** A point on the table's pieces to viewport pixels; false if it can't be projected. */
    boolean screen(float x, float y, float z, Rect view, int[] out) {
        world.set(x, y, z);
        pieces.model.transformPosition(world);
        if (!stage.camera().project(world.x, world.y, world.z, ndc)) {
            return false;
        }
        out[0] = view.x() + Math.round((ndc.x * 0.5F + 0.5F) * view.w());
        out[1] = view.y() + Math.round((0.5F - ndc.y * 0.5F) * view.h());
        return true;
    }

    void touch() {
        // Resets the idle timer that gates the auto-orbit in frame().
        lastTouchMs = System.currentTimeMillis();
    }

    void turn(float degrees, float tip) {
        // Yaw has no bounds and may grow past 360.
        yawTo += degrees;
        pitchTo = class_3532.method_15363(pitchTo + tip, PITCH_MIN, PITCH_MAX);
        touch();
    }

    void zoom(int steps) {
        // Zooming in recentres on the pointed spot.
        float to = class_3532.method_15363(zoomTo + steps * 0.2F, 0.0F, 1.0F);
        if (to > zoomTo && pointing) {
            focusXTo = pointX;
            focusZTo = pointZ;
        }
        zoomTo = to;
        touch();
    }

    /** Whether a zoom in that direction would do anything. */
    boolean canZoom(int direction) {
        // Small tolerances stop the zoom buttons from staying active on values a hair from either
        // end.
        return direction > 0 ? zoomTo < 0.999F : zoomTo > 0.001F;
    }

    /** Bring your own position back to the centre. */
    void centre() {
        class_243 me = TeamsView.position();
        // With no position the focus returns to the middle; a position off the land is held at the
        // table's edge.
        focusXTo = me == null ? 0.0F : class_3532.method_15363(model.localX(me.field_1352) * CELL, -WIDTH / 2, WIDTH / 2);
        focusZTo = me == null ? 0.0F : class_3532.method_15363(model.localZ(me.field_1350) * CELL, -WIDTH / 2, WIDTH / 2);
        // At zoom 0 the eased zoom is 0 and camera() multiplies the focus by it, so at least 0.5
        // is needed for the recentring to show.
        if (zoomTo < 0.5F) {
            zoomTo = 0.5F;
        }
        touch();
    }

    /** Bring a chunk to the centre. */
    void lookAt(int chunkX, int chunkZ) {
        // Aims at the chunk's middle block, e.g. chunk 3 gives block 56; zoom is left unchanged,
        // so at zoom 0 the view does not move.
        focusXTo = class_3532.method_15363(model.localX(chunkX * 16 + 8) * CELL, -WIDTH / 2, WIDTH / 2);
        focusZTo = class_3532.method_15363(model.localZ(chunkZ * 16 + 8) * CELL, -WIDTH / 2, WIDTH / 2);
        touch();
    }

    /**
     * The camera's own right and bearing-ahead as grid steps, for the
     * arrow keys: Up is wherever the lens points, whatever the orbit.
     */
    int[] step(int right, int up) {
        float r = (float) Math.toRadians(yawTo);
        float sin = class_3532.method_15374(r);
        float cos = class_3532.method_15362(r);
        // At yawTo 0 (sin 0, cos 1) right is +x and up is -z; at 90 right is -z and up is -x. On a
        // tie, right takes the x axis and up the z axis, so the two never share an axis.
        int rx = Math.abs(cos) >= Math.abs(sin) ? (cos >= 0 ? 1 : -1) : 0;
        int rz = rx != 0 ? 0 : (sin >= 0 ? -1 : 1);
        int ux = Math.abs(sin) > Math.abs(cos) ? (sin >= 0 ? -1 : 1) : 0;
        int uz = ux != 0 ? 0 : (cos >= 0 ? -1 : 1);
        return new int[]{right * rx + up * ux, right * rz + up * uz};
    }

    void close() {
        stage.close();
    }

    private void frame(StageRenderContext ctx) {
        float motion = Theme.current().motion();
        boolean moving = motion > 0.0F;
        // A motion of 0 jumps the clock past every intro stage and makes moving false, so the
        // camera and glides snap; a motion of 2 runs the intro at half speed.
        clock = moving ? clock + ctx.deltaMs / motion : 10_000_000.0F;
        // The model is reread every frame, so the terrain and every position lookup below use
        // current data.
        model.read();
        // Rise progress 0..1 from riseAt over riseMs; the land never drops below 2% height.
        float up = Ease.OUT_CUBIC.apply(class_3532.method_15363((clock - riseAt) / riseMs, 0.0F, 1.0F));
        land.scale(CELL, CELL * Math.max(0.02F, up), CELL);
        // The slabs under the land fade in as it settles.
        slabs.shown(class_3532.method_15363((clock - riseAt - riseMs * 0.8F) / 520.0F, 0.0F, 1.0F));
        // The pieces stand once the rise ends, over 420, and stay hidden until past 0.001 so a
        // zero scale is never drawn.
        float stand = Ease.OUT_BACK.apply(class_3532.method_15363((clock - riseAt - riseMs) / 420.0F, 0.0F, 1.0F));
        pieces.visible(stand > 0.001F);
        pieces.scale(CELL, CELL * Math.max(0.001F, stand), CELL);
        figures(ctx, moving);
        point(ctx);
        // The idle auto-orbit turns 1.5 degrees a second, only when the cursor is not over the
        // scene.
        if (moving && !ctx.hasMouse && System.currentTimeMillis() - lastTouchMs > 2600L) {
            yawTo += 1.5F * ctx.deltaMs / 1000.0F;
        }
        camera(ctx.deltaMs, moving);
        ClaimMap.used();
    }

    /** Smooth, then orbit the centre by a fit-zoom; focus rides the zoom
     * so you reach the corner you aim for. */
    private void camera(float deltaMs, boolean moving) {
        // An exponential factor keeps the easing independent of frame rate: 16 ms gives about
        // 0.135 of the remaining gap, and not moving gives 1, a snap.
        float k = moving ? 1.0F - (float) Math.exp(-deltaMs / 110.0F) : 1.0F;
        yaw += (yawTo - yaw) * k;
        pitch += (pitchTo - pitch) * k;
        zoom += (zoomTo - zoom) * k;
        focusX += (focusXTo - focusX) * k;
        focusZ += (focusZTo - focusZ) * k;
        float tan = (float) Math.tan(Math.toRadians(FOV * 0.5));
        // far fits 74% of the width across the viewport's aspect and 62% of it vertically, capped
        // at 15.5. With tan 19° ≈ 0.344 and aspect 1.6 this is max(9.67, 12.97) = 12.97; at aspect
        // 0.5 the first term is 30.9 and the cap gives 15.5.
        float far = Math.min(Math.max(WIDTH * 0.74F / (tan * aspect), WIDTH * 0.62F / tan), 15.5F);
        float near = 3.4F;
        // A smooth S-curve on zoom: 0.25 gives 0.156, 0.5 gives 0.5 and 1 gives 1; dist comes from
        // this value, far and near.
        float z = zoom * zoom * (3.0F - 2.0F * zoom);
        float dist = class_3532.method_16439(z, far, near);
        // On arrival the camera swings in from higher, further and turned.
        float yawNow = yaw;
        float pitchNow = pitch;
        // away starts at 1 when the clock is 0 and reaches 0 at arriveMs, taking the extra yaw,
        // pitch and distance with it.
        float away = 1.0F - Ease.OUT_CUBIC.apply(class_3532.method_15363(clock / arriveMs, 0.0F, 1.0F));
        if (away > 0.0F) {
            yawNow -= (full ? 48.0F : 14.0F) * away;
            // Pitch during the arrival stays at or below 82 degrees.
            pitchNow = Math.min(82.0F, pitchNow + (full ? 18.0F : 6.0F) * away);
            dist *= 1.0F + (full ? 0.40F : 0.12F) * away;
        }
        float yr = (float) Math.toRadians(yawNow);
        float pr = (float) Math.toRadians(pitchNow);
        // The focus is scaled by the eased zoom, so the overview always aims at the centre and
        // full zoom aims at the focus itself.
        float tx = focusX * z;
        float tz = focusZ * z;
        float ty = TABLE_TOP + 0.45F;
        // The camera sits on a sphere around the target: yaw turns it about the vertical and pitch
        // lifts it; yaw 0 puts it on the +z side.
        stage.camera()
                .at(tx + dist * class_3532.method_15374(yr) * class_3532.method_15362(pr),
                        ty + dist * class_3532.method_15374(pr),
                        tz + dist * class_3532.method_15362(yr) * class_3532.method_15362(pr))
                .lookAt(tx, ty, tz)
                .fov(FOV).clip(0.1F, 140.0F);
        // Fog fades the far room into the background colour.
        stage.fog(true, dist + 6.0F, dist + 27.0F, AIR);
    }

    /**
     * Finds the land cell under the cursor by carrying the ray into the land pivot's local space,
     * where x and z are cells from -50 to 50 and y is height. It clips the ray to a box with y
     * from 0 to 56, then marches until it meets the terrain. It leaves pointing false when there
     * is no mouse, before the land has risen, or when nothing is hit.
     */
    private void point(StageRenderContext ctx) {
        pointing = false;
        if (!ctx.hasMouse || !risen()) {
            return;
        }
        from.set(ctx.rayOrigin);
        land.modelInverse.transformPosition(from);
        along.set(ctx.rayDir);
        // The pivot's scale differs per axis, so the carried direction changes length and must be
        // normalised before stepping.
        land.modelInverse.transformDirection(along);
        float length = along.length();
        if (length < 1.0e-6F) {
            return;
        }
        along.div(length);
        float half = 50.0F;
        float roof = 56.0F;
        float t0 = 0.0F;
        float t1 = Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float at = axis == 0 ? from.x : axis == 1 ? from.y : from.z;
            float by = axis == 0 ? along.x : axis == 1 ? along.y : along.z;
            float lo = axis == 1 ? 0.0F : -half;
            float hi = axis == 1 ? roof : half;
            // A ray parallel to an axis misses if its origin lies outside that slab, and otherwise
            // gives no limit on that axis.
            if (Math.abs(by) < 1.0e-6F) {
                if (at < lo || at > hi) {
                    return;
                }
                continue;
            }
            float a = (lo - at) / by;
            float b = (hi - at) / by;
            if (a > b) {
                float swap = a;
                a = b;
                b = swap;
            }
            // The entry point is the latest slab entry and the exit the earliest slab exit; once
            // entry passes exit, the box is missed.
            t0 = Math.max(t0, a);
            t1 = Math.min(t1, b);
            if (t0 > t1) {
                return;
            }
        }
        // Step along the ray in small increments until it meets the terrain.
        for (float t = t0; t <= t1; t += 0.20F) {
            float x = from.x + along.x * t;
            float y = from.y + along.y * t;
            float z = from.z + along.z * t;
            // Shifting by half turns local x into a cell index: -50 gives 0, 12.3 gives 62.
            int cx = class_3532.method_15375(x + half);
            int cz = class_3532.method_15375(z + half);
            int reach = model.top(cx, cz);
            if (reach > 0 && y <= reach + 0.42F) {
                pointing = true;
                pointCellX = cx;
                pointCellZ = cz;
                // Stored in table units so zoom() can use it directly as a focus target.
                pointX = x * CELL;
                pointZ = z * CELL;
                return;
            }
        }
    }

    /** Whether a local position lies on the land. */
    private boolean onLand(float x, float z) {
        // Half a cell inside the 50-cell box that point() clips against.
        float half = 49.5F;
        return Math.abs(x) <= half && Math.abs(z) <= half;
    }

    /**
     * Places the home banner, teammates and you on the land for the
     * current dimension, and collects labels for the screen.
     * Teammate positions are smoothed between updates.
     */
    private void figures(StageRenderContext ctx, boolean moving) {
        marks.clear();
        class_310 mc = class_310.method_1551();
        String dim = model.dimension();
        TeamData team = TeamsView.team();
        // Home: the team's banner, standing where planted.
        boolean hasHome = false;
        // The home shows only for a team with a home in the dimension the model shows, and only
        // when it lies on the land.
        if (team != null && team.home != null && dim.equals(team.home.dimension)) {
            float x = model.localX(team.home.x);
            float z = model.localZ(team.home.z);
            if (onLand(x, z)) {
                hasHome = true;
                String look = team.banner == null ? "-" : team.banner.signature();
                // The banner figure is rebuilt only when it is missing or its signature changed;
                // otherwise it is just moved.
                if (home == null || !look.equals(homeLook)) {
                    if (home != null) {
                        stage.remove(home);
                    }
                    home = (BlockNode) stage.add(BannerNodes.standing(stage.level(), team.banner));
                    home.attachTo(pieces);
                    home.scale(1.8F);
                    home.tint(0xFFE4CDB0);
                    homeLook = look;
                }
                float foot = model.topAt(team.home.x, team.home.z);
                home.at(x, foot, z);
                // Label anchors sit a fixed height above the foot: 3.4 for home, 3.7 for
                // waypoints, 3.8 for players.
                marks.add(new Mark(x, foot, foot + 3.4F, z,
                        TeamsText.t("map.home")));
            }
        }
        // Any case that placed no home this frame removes the old figure.
        if (!hasHome && home != null) {
            stage.remove(home);
            home = null;
        }
        // Waypoints: labels only.
        if (team != null) {
            for (TeamData.Waypoint wp : team.waypoints) {
                if (!dim.equals(wp.dimension)) {
                    continue;
                }
                // Adding 0.5 puts the waypoint at its block's centre.
                float x = model.localX(wp.x + 0.5);
                float z = model.localZ(wp.z + 0.5);
                if (!onLand(x, z)) {
                    continue;
                }
                float foot = model.topAt(wp.x + 0.5, wp.z + 0.5);
                marks.add(new Mark(x, foot, foot + 3.7F, z,
                        class_2561.method_43470(wp.name)));
            }
        }
        // Teammates ease with a slower 160 ms constant than the camera.
        float k = moving ? 1.0F - (float) Math.exp(-ctx.deltaMs / 160.0F) : 1.0F;
        List<UUID> there = new ArrayList<>();
        if (TeamsView.available() && team != null) {
            for (TeammateState mate : TeamsState.teammates()) {
                if (!dim.equals(mate.dimension())) {
                    continue;
                }
                // A teammate seen for the first time starts at the reported position, so it does
                // not slide in from elsewhere.
                float[] at = glide.computeIfAbsent(mate.id(), id -> new float[]{mate.x(), mate.z()});
                // Easing happens in world coordinates before conversion to local ones, and the
                // ground height is taken at the smoothed spot.
                at[0] += (mate.x() - at[0]) * k;
                at[1] += (mate.z() - at[1]) * k;
                float x = model.localX(at[0]);
                float z = model.localZ(at[1]);
                if (!onLand(x, z)) {
                    continue;
                }
                there.add(mate.id());
                String name = TeamsView.nameOf(mate.id());
                PlayerNode figure = mates.get(mate.id());
                if (figure == null) {
                    figure = figure(CampScene.body(mate.id(), name));
                    mates.put(mate.id(), figure);
                }
                float foot = model.topAt(at[0], at[1]);
                figure.at(x, foot, z).yaw(-mate.yaw());
                // Dead teammates are drawn muted at 0.8.
                figure.muted(mate.dead() ? 0.8F : 0.0F);
                // With no name the label is the plain ally or teammate text; a named ally gets the
                // formatted ally label, a named teammate just the name.
                marks.add(new Mark(x, foot, foot + 3.8F, z,
                        name.isEmpty()
                                ? TeamsText.t(mate.ally() ? "map.ally" : "map.teammate")
                                : (mate.ally() ? TeamsText.t("map.ally.named", name) : class_2561.method_43470(name))));
            }
        }
        // Every figure not placed this frame, whether from another dimension, off the land or
        // because there is no team, is removed from the stage along with its glide entry.
        var it = mates.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (there.contains(e.getKey())) {
                continue;
            }
            stage.remove(e.getValue());
            glide.remove(e.getKey());
            it.remove();
        }
        // You: on the land by the same token.
        class_243 me = TeamsView.position();
        float x = me == null ? 0.0F : model.localX(me.field_1352);
        float z = me == null ? 0.0F : model.localZ(me.field_1350);
        // With no position you are hidden, along with the beam and ring.
        boolean here = me != null && onLand(x, z);
        if (here && self == null) {
            // Your figure is created once and afterwards only shown or hidden.
            self = figure(PlayerNode.local());
        }
        if (self != null) {
            self.visible(here);
        }
        beam.visible(here);
        ring.visible(here);
        if (here && self != null) {
            float foot = model.topAt(me.field_1352, me.field_1350);
            self.at(x, foot, z).yaw(mc.field_1724 == null ? 0.0F : -mc.field_1724.method_36454());
            beam.at(x, foot, z);
            // The ring floats at foot + 2 × 0.21 + 0.12 = foot + 0.54.
            ring.at(x, foot + FIGURE * 0.21F + 0.12F, z);
            marks.add(new Mark(x, foot, foot + 3.8F, z, TeamsText.t("map.you")));
        }
    }

    /** Adds a figure to the table, scaled and held still. */
    private PlayerNode figure(PlayerNode node) {
        // Figures do not follow the cursor or breathe, are not pickable, and use fixed hover
        // values of 0 and 1.
        node.lookAtCursor(false).breathe(false);
        node.pickable(false);
        node.hoverFeel(0.0F, 1.0F);
        ((PlayerNode) stage.add(node)).attachTo(pieces);
        // Scaling after attaching gives the figure FIGURE times the pivot's CELL scale.
        node.scale(FIGURE);
        return node;
    }
}
