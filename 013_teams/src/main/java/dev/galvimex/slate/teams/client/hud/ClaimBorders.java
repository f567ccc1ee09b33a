package dev.galvimex.slate.teams.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2902;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The claim border walls around claimed chunks near the player.
 *
 * <p>The mesh is built once per chunk position (and underground height band),
 * relative to an origin, and drawn with one call translated to the camera. It is
 * only rebuilt when the claims around you change, you cross into another chunk or
 * dimension, or the height band changes while under a roof.</p>
 */
final class ClaimBorders {
    private ClaimBorders() {}

    // --- tuning ---
    /** Chunk radius around the player's chunk. */
    private static final int RADIUS = 5;
    /** How long the borders stay shown after {@link #show()}. */
    private static final int SHOW_MS = 7000;
    /** After joining, claim changes within this time do not show the borders — see `quietUntil`. */
    private static final int QUIET_AFTER_JOIN_MS = 3000;
    /** Edge inset from the seam, blocks. */
    private static final float INSET = 0.035f;
    /** Bright ground line height, blocks. */
    private static final float LINE = 0.14f;
    /** Width of the flat ground strip reaching into the claim, blocks. */
    private static final float STRIP = 0.4f;
    /** Height of the fading curtain, blocks. */
    private static final float CURTAIN = 2.75f;
    /** Half-height of the horizontal underground slice. */
    private static final float BAND = 5.0f;

    private static @Nullable class_291 mesh;
    /** Did the last build produce mesh data? An empty build must NOT draw the stale one. */
    private static boolean meshFilled;
    private static boolean dirty = true;
    private static double originX;
    private static double originY;
    private static double originZ;
    /**
     * MIN_VALUE never equals a real chunk coordinate, so the first render always builds.
     */
    private static int builtX = Integer.MIN_VALUE;
    private static int builtZ;
    private static int builtBand = Integer.MIN_VALUE;
    private static String builtDimension = "";
    private static long signature;
    private static boolean signatureKnown;
    private static boolean changed;
    /**
     * MIN_VALUE makes the first tick count as a move, which resets the signature and marks the
     * mesh dirty.
     */
    private static int atX = Integer.MIN_VALUE;
    private static int atZ;
    private static String atDimension = "";
    private static long showUntil;
    /** Claim changes before this moment belong to the join sync, not to a claim edit. */
    private static long quietUntil;
    private static final Anim SHOWN = new Anim(0f, 300, Ease.OUT_CUBIC);

    /**
     * Claims changed in {@code dimension}. Only flagged here; acted on in `tick`,
     * and only if the dimension is the one we are in.
     */
    static void claimsChanged(String dimension) {
        if (dimension.equals(TeamsState.currentDimension())) {
            changed = true;
        }
    }

    /** We just joined — see this world from scratch. */
    static void joined() {
        // Clearing this makes the next tick take the claims it sees as the baseline, without
        // showing the borders.
        signatureKnown = false;
        // The claims arriving right after joining are taken as the baseline and
        // do not show the borders.
        quietUntil = Clock.nowMs() + QUIET_AFTER_JOIN_MS;
        showUntil = 0;
        SHOWN.snap(0f);
        dirty = true;
    }

    /** Show the borders for a while. */
    static void show() {
        showUntil = Clock.nowMs() + SHOW_MS;
    }

    /**
     * Tracks the player's chunk, notices claim changes nearby and updates the fade
     * target. Nothing here draws.
     */
    static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        long now = Clock.nowMs();
        String dim = TeamsState.currentDimension();
        int cx = mc.field_1724.method_31476().field_9181;
        int cz = mc.field_1724.method_31476().field_9180;
        boolean moved = cx != atX || cz != atZ || !dim.equals(atDimension);
        // The signature costs 121 claim lookups, so it is only recomputed on a move, a flagged
        // change, or while no baseline exists.
        if (moved || changed || !signatureKnown) {
            long sig = signature(dim, cx, cz);
            // Only a claim change while standing still, once the grid is known and
            // the join quiet time is over, shows the borders.
            if (changed && !moved && signatureKnown && sig != signature && now >= quietUntil) {
                show();
            }
            // Moving rebuilds even with an equal signature, because the mesh origin is tied to the
            // chunk the player stands in.
            if (sig != signature || moved) dirty = true;
            signature = sig;
            signatureKnown = true;
            changed = false;
            atX = cx;
            atZ = cz;
            atDimension = dim;
        }
        // Shown while the key is held or the show timer runs, if enabled and available.
        boolean want = TeamsConfig.get().claimBorders
                && TeamsState.available()
                && (HudKeys.BORDERS_KEY.method_1434() || now < showUntil);
        SHOWN.set(want ? 1f : 0f);
    }

    /**
     * A hash of which team claims each chunk within the radius; a change means the
     * mesh must be rebuilt.
     */
    private static long signature(String dim, int cx, int cz) {
        long sig = 1125899906842597L;
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                TeamsState.Claim c = claimAt(dim, cx + dx, cz + dz);
                // Unclaimed chunks add 0 and claimed ones an odd value, so a claim on a team whose
                // hash is 0 still differs from no claim at all.
                sig = sig * 31 + (c == null ? 0 : c.team().hashCode() * 2L + 1);
            }
        }
        return sig;
    }

    // --- frame ---

    /** Draws the border walls in one call. */
    static void render() {
        float shown = SHOWN.get();
        // Below 1% opacity the walls are skipped, and so are the rebuild checks, so a hidden
        // border costs nothing per frame.
        if (shown <= 0.01f) return;
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null || mc.field_1724 == null) return;
        // The horizontal slice only holds within the height band the mesh was built
        // for, so a band change rebuilds it.
        int px = class_3532.method_15357(mc.field_1724.method_23317());
        int pz = class_3532.method_15357(mc.field_1724.method_23321());
        // Underground means more than six blocks below the ground of the player's column.
        boolean under = mc.field_1724.method_23318() < ClaimBorders.ground(level, px, pz, new class_2338.class_2339()) - 6;
        // The sentinel keeps every above-ground frame in one band, so walking about on the surface
        // never rebuilds; underground, the band changes every 3 blocks of height, e.g. feet at
        // y=-7.5 give band -3.
        int band = under ? class_3532.method_15357(mc.field_1724.method_23318() / 3.0) : -2147483647;
        if (dirty || band != builtBand || atX != builtX || atZ != builtZ || !atDimension.equals(builtDimension)) {
            build(level, under, band);
        }
        // Building may leave no mesh, or a mesh that must not be drawn; both cases draw nothing.
        if (!meshFilled || mesh == null) return;
        class_5944 shader = class_757.method_34540();
        if (shader == null) return;
        // A gentle pulse, off when the theme has no motion.
        float motion = HudDraw.theme().motion();
        float breathe = motion <= 0f ? 1f
                : 0.86f + 0.14f * class_3532.method_15374(Clock.nowMs() % 3200 / 3200f * 6.2831855f);
        // Vertices are stored relative to the origin, so the camera offset is applied here at draw
        // time; this keeps float coordinates small even far from the world's centre.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .translate((float) (originX - WorldView.camX()),
                        (float) (originY - WorldView.camY()),
                        (float) (originZ - WorldView.camZ()));
        WorldDraw.translucent();
        RenderSystem.setShaderColor(1f, 1f, 1f, shown * breathe);
        mesh.method_1353();
        mesh.method_34427(modelView, RenderSystem.getProjectionMatrix(), shader);
        class_291.method_1354();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Build the wall mesh for the current chunk (and height band), relative to the origin. */
    private static void build(class_638 level, boolean under, int band) {
        // The built state is recorded before any vertex is written, so render compares against
        // this build's keys on the next frame.
        dirty = false;
        builtX = atX;
        builtZ = atZ;
        builtBand = band;
        builtDimension = atDimension;
        class_310 mc = class_310.method_1551();
        // The origin is the corner of the current chunk, e.g. chunk -3 gives x=-48.0.
        originX = atX * 16.0;
        originZ = atZ * 16.0;
        // With no player the height falls back to 64; a floored value keeps vertex Y offsets
        // whole-block aligned.
        originY = mc.field_1724 == null ? 64.0 : Math.floor(mc.field_1724.method_23318());
        // The underground slice sits just below the player's eye level.
        float bandY = under && mc.field_1724 != null
                ? (float) (mc.field_1724.method_23318() + 0.9 - originY) : Float.NaN;
        class_2338.class_2339 scratch = new class_2338.class_2339();

        try (class_9799 bytes = new class_9799(65_536)) {
            class_287 buffer = new class_287(bytes, class_293.class_5596.field_27382,
                    class_290.field_1576);
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    int cx = atX + dx;
                    int cz = atZ + dz;
                    TeamsState.Claim claim = claimAt(atDimension, cx, cz);
                    // A claim over unloaded terrain gets no edges.
                    if (claim == null || !level.method_8393(cx, cz)) continue;
                    UUID team = claim.team();
                    int color = color(team);
                    // Other teams' borders are drawn at 80% of the alpha of the player's own team.
                    float strength = TeamsState.isOwn(team) ? 1f : 0.8f;
                    // Sides 0..3 are west, east, north, south; an edge is only drawn where the
                    // neighbour is not the same team, so the inner seams of a multi-chunk claim
                    // stay empty.
                    if (!same(team, cx - 1, cz)) side(buffer, level, scratch, cx, cz, 0, color, strength, bandY);
                    if (!same(team, cx + 1, cz)) side(buffer, level, scratch, cx, cz, 1, color, strength, bandY);
                    if (!same(team, cx, cz - 1)) side(buffer, level, scratch, cx, cz, 2, color, strength, bandY);
                    if (!same(team, cx, cz + 1)) side(buffer, level, scratch, cx, cz, 3, color, strength, bandY);
                }
            }
            class_9801 data = buffer.method_60794();
            // An empty build keeps the stale mesh, so the flag must say it is not to be drawn.
            meshFilled = data != null;
            if (data != null) {
                // A closed buffer cannot be uploaded to, so one is made anew.
                if (mesh == null || mesh.method_43444()) {
                    mesh = new class_291(class_291.class_8555.field_44793);
                }
                mesh.method_1353();
                mesh.method_1352(data);
                class_291.method_1354();
            }
        }
    }

    /** The claim at a chunk; demo claims take precedence over the real ones. */
    private static @Nullable TeamsState.Claim claimAt(String dimension, int cx, int cz) {
        if (HudDemo.hasClaims()) {
            // A demo claim hides the real one at the same chunk; where the demo has none, the real
            // claim shows.
            TeamsState.Claim laid = HudDemo.claimAt(dimension, class_1923.method_8331(cx, cz));
            if (laid != null) return laid;
        }
        return TeamsState.claimAt(dimension, cx, cz);
    }

    /** True if {@code team} owns the chunk at {@code (cx,cz)} in the dimension being meshed. */
    private static boolean same(UUID team, int cx, int cz) {
        TeamsState.Claim c = claimAt(atDimension, cx, cz);
        return c != null && team.equals(c.team());
    }

    /** Own team's color; other known teams' colors; a neutral gray for the unknown. */
    private static int color(UUID team) {
        TeamData mine = TeamsState.land();
        if (mine != null && mine.id.equals(team)) return HudDraw.readable(mine.color);
        TeamSummary summary = TeamsState.summary(team);
        return summary == null ? 0xFFB0B0B0 : HudDraw.readable(summary.color);
    }

    /** One border side of one chunk: a bright ground strip + a fading curtain. */
    private static void side(class_287 buffer, class_638 level, class_2338.class_2339 scratch,
                             int cx, int cz, int side, int color, float strength, float bandY) {
        int x0 = cx << 4;
        int z0 = cz << 4;
        // At full strength the line alpha is 235 and the curtain 105; for other teams they are 188
        // and 84.
        int line = Colors.withAlpha(color, Math.round(235 * strength));
        int curtain = Colors.withAlpha(color, Math.round(105 * strength));
        // The same RGB at zero alpha, so the curtain fades to transparent rather than to black.
        int fade = color & 0x00FF_FFFF;

        for (int i = 0; i < 16; i++) {
            // The block column along the edge this segment stands on.
            int bx = side == 0 ? x0 : side == 1 ? x0 + 15 : x0 + i;
            int bz = side == 2 ? z0 : side == 3 ? z0 + 15 : z0 + i;
            float ax, ex, az, ez;
            if (side < 2) {
                // West/east edges run north-south.
                ax = ex = (float) ((side == 0 ? x0 + INSET : x0 + 16 - INSET) - originX);
                az = (float) (z0 + i - originZ);
                ez = az + 1f;
            } else {
                az = ez = (float) ((side == 2 ? z0 + INSET : z0 + 16 - INSET) - originZ);
                ax = (float) (x0 + i - originX);
                ex = ax + 1f;
            }
            // Each one-block segment sits on its own column's ground, +0.02.
            float y = (float) (ground(level, bx, bz, scratch) - originY) + 0.02f;

            // The flat strip reaching into the claim.
            float in = side == 0 || side == 2 ? STRIP : -STRIP;
            if (side < 2) {
                WorldDraw.quad(buffer, ax, y, az, line, ex, y, ez, line,
                        ex + in, y, ez, line, ax + in, y, az, line);
            } else {
                WorldDraw.quad(buffer, ax, y, az, line, ex, y, ez, line,
                        ex, y, ez + in, line, ax, y, az + in, line);
            }
            // The wall: a bright line at the ground, then faded out by CURTAIN blocks up.
            WorldDraw.quad(buffer, ax, y, az, line, ex, y, ez, line,
                    ex, y + LINE, ez, line, ax, y + LINE, az, line);
            WorldDraw.quad(buffer, ax, y + LINE, az, curtain, ex, y + LINE, ez, curtain,
                    ex, y + CURTAIN, ez, fade, ax, y + CURTAIN, az, fade);

            // Underground: a horizontal band at the player's level, faded both ways.
            if (!Float.isNaN(bandY)) {
                int faded = Colors.withAlpha(color, Math.round(120 * strength));
                WorldDraw.quad(buffer, ax, bandY - BAND, az, fade, ex, bandY - BAND, ez, fade,
                        ex, bandY, ez, faded, ax, bandY, az, faded);
                WorldDraw.quad(buffer, ax, bandY, az, faded, ex, bandY, ez, faded,
                        ex, bandY + BAND, ez, fade, ax, bandY + BAND, az, fade);
            }
        }
    }

    /// From the heightmap top, walks down through logs, leaves and blocks without
    /// fluid or collision, at most 64 steps, and returns the height just above the
    /// first solid or fluid block.
    static int ground(class_638 level, int x, int z, class_2338.class_2339 scratch) {
        int y = level.method_8624(class_2902.class_2903.field_13197, x, z);
        int min = level.method_31607();
        // The 64-step cap bounds the cost in deep overhangs; the loop also stops at the world's
        // minimum height.
        for (int i = 0; i < 64 && y > min; i++) {
            class_2680 below = level.method_8320(scratch.method_10103(x, y - 1, z));
            boolean tree = below.method_26164(class_3481.field_15503) || below.method_26164(class_3481.field_15475);
            // Logs and leaves are always passed through; any other block stops the walk if it
            // holds fluid or has a non-empty collision shape.
            if (!tree && (!below.method_26227().method_15769()
                    || !below.method_26220(level, scratch).method_1110())) break;
            y--;
        }
        return y;
    }

    static void release() {
        // Leaves the state as on first use, so the next render rebuilds from scratch and the next
        // tick takes a new baseline.
        if (mesh != null) mesh.close();
        mesh = null;
        meshFilled = false;
        dirty = true;
        signatureKnown = false;
        atX = Integer.MIN_VALUE;
        builtX = Integer.MIN_VALUE;
        SHOWN.snap(0f);
    }
}
