/*
 * Builds a night terrace with an obsidian frame, portal blocks, glow and particle nodes and three
 * player figures on one Stage, then renders it per frame from a step number. Each render turns the
 * step into targets for three eased values: lit (portal brightness), near (camera closeness) and
 * through (camera passage). glow() turns lit into opacity, bloom and lighting, and aim() turns
 * near and through into the camera pose. The figures set off one after another and run and leap
 * through the gate. A leaving scene starts fully lit with only the player shown and eases every
 * value back to zero.
 */
package dev.galvimex.slate.menu.client.loading.journey;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.core.stage.node.BurstNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PlayerNode;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2423;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * A terrace with a nether portal that lights up step by step. Steve and Alex leap through it,
 * the player follows, and the camera closes in and finally goes through.
 */
final class GatewayScene {

    /**
     * Steps in order; render compares them numerically, so a step above THROUGH acts like THROUGH
     * and one below LOOKING acts like LOOKING.
     */
    static final int LOOKING = 0;
    static final int ANSWERED = 1;
    static final int SECURED = 2;
    static final int JOINING = 3;
    static final int THROUGH = 4;

    /**
     * The frame is offset to GATE_Y - 1.5, that is 2.0, and the sparks sit at GATE_Y itself.
     */
    private static final float GATE_Y = 3.5F;
    private static final int VIOLET = 0xFFA45CFF;

    private final Stage stage = new Stage();
    // The portal blocks, faded in as it lights.
    private final BlocksNode fire;
    private final FxNode pool, sparks, halo;
    private final MotesNode motes;
    private final BurstNode burst;
    private final PlayerNode player;
    private final Jumper steve, alex, self;
    private final StageFinish finish = StageFinish.cinematic().vignette(0.36F);
    private final boolean leaving;
    /**
     * Portal brightness, 0 to 1, eased toward a target in render and read by glow().
     */
    private float lit;
    /**
     * Camera closeness, 0 to 1, eased in render and smoothed again in aim().
     */
    private float near;
    /**
     * How far the camera has passed into the portal, 0 to 1.
     */
    private float through;
    /**
     * Stage time in ms at the previous render, used to derive the frame step.
     */
    private float since;
    /**
     * Whether the burst has already fired; a leaving scene sets it so the burst never fires.
     */
    private boolean fired;

    /** {@code leaving} starts lit with only the player there, and lets the portal go dark. */
    GatewayScene(boolean leaving) {
        this.leaving = leaving;
        class_310 mc = class_310.method_1551();

        stage.gradient(0xFF05040A, 0xFF1A1326);
        stage.fog(true, 13.0F, 30.0F, 0xFF120D1C);
        stage.soft(true);
        stage.finish(finish);
        // At a method_4489 value of 1600 or less the stage renders at scale 2.0, otherwise at 1.5.
        stage.resolutionScale(mc.method_22683().method_4489() <= 1600 ? 2.0F : 1.5F);
        stage.camera().clip(0.05F, 120.0F);
        // A slow idle sway of the camera.
        stage.camera().idle(IdleMotion.sway(19000.0F, 2.2F, 0.50F, 0.020F));
        stage.lighting()
                .key(1.5F, 5.5F, 6.0F).keyColor(0.62F, 0.58F, 0.70F)
                .ambientColor(0.25F, 0.24F, 0.33F)
                .fill(-1, 0.4F, 0.30F, 0.10F, 0.12F, 0.22F)
                .rim(0.72F, 0.45F, 1.0F, 0.30F).sun(0.30F, 1.0F, 0.70F);

        stage.add(FxNode.glow(20.0F, 0xFF211B2B).fade(2.4F)).at(0, 0.005F, 1);

        BlocksNode terrace = new BlocksNode(stage.level(), 8, 2, 7);
        terrace.fill(0, 0, 0, 7, 0, 6, class_2246.field_23874);
        terrace.fill(1, 1, 1, 6, 1, 5, class_2246.field_23874);
        terrace.fill(2, 1, 1, 5, 1, 5, class_2246.field_28892);
        // Corners.
        for (int[] c : new int[][]{{0, 0, 0}, {7, 0, 0}, {0, 0, 6}, {7, 0, 6}}) {
            terrace.put(c[0], c[1], c[2], class_2246.field_23876);
        }
        for (int[] t : new int[][]{{3, 0, 6}, {6, 0, 2}, {1, 1, 4}, {6, 1, 1}}) {
            terrace.put(t[0], t[1], t[2], class_2246.field_23875);
        }
        terrace.put(1, 1, 1, class_2246.field_23880).put(6, 1, 5, class_2246.field_23880);
        stage.add(terrace.done()).centered();

        // Obsidian frame, four across and five up.
        BlocksNode gate = new BlocksNode(stage.level(), 4, 5, 1);
        gate.fill(0, 0, 0, 3, 0, 0, class_2246.field_10540);
        gate.fill(0, 4, 0, 3, 4, 0, class_2246.field_10540);
        gate.fill(0, 1, 0, 0, 3, 0, class_2246.field_10540);
        gate.fill(3, 1, 0, 3, 3, 0, class_2246.field_10540);
        gate.put(0, 3, 0, class_2246.field_22423).put(3, 1, 0, class_2246.field_22423)
                .put(2, 4, 0, class_2246.field_22423);
        stage.add(gate.done()).centered().at(0, GATE_Y - 1.5F, 0);

        // One block state fills all six cells of the 2 by 3 fire node, which matches the frame's
        // inner opening of 2 across and 3 up.
        class_2680 portal = class_2246.field_10316.method_9564()
                .method_11657(class_2423.field_11310, class_2350.class_2351.field_11048);
        fire = new BlocksNode(stage.level(), 2, 3, 1);
        for (int x = 0; x < 2; ++x) {
            for (int y = 0; y < 3; ++y) {
                fire.put(x, y, 0, portal);
            }
        }
        stage.add(fire.done()).centered().at(0, 3.0F, 0);
        // Hidden until the portal lights.
        fire.alpha(0);

        pool = stage.add(FxNode.glow(4.2F, 0xB08A45F0).fade(1.5F)).at(0, 2.02F, 1.2F);
        // A wide under-light on the land in front of the gate.
        halo = stage.add(FxNode.glow(9.0F, 0x38733FD0).fade(1.2F)).at(0, 0.02F, 3.0F);
        sparks = stage.add(FxNode.sparkles(30, 2.2F, 3.2F, 1.2F, 0.060F, 0xFFE6CCFF, 3L))
                .at(0, GATE_Y, 0.5F);
        motes = stage.add(new MotesNode(52, 6.0F, 4.4F, 4.0F, 0.030F, 0x90C58BFF, 9L)).at(0, 2.0F, 0.6F);
        burst = stage.add(new BurstNode(34, 1.5F, 0.070F, VIOLET, 21L)).at(0, 2.6F, 0.2F);

        // The local player, waiting beside the gate.
        player = PlayerNode.local();
        player.lookAtCursor(false).pose(PlayerNode.Pose.STAND);
        stage.add(player).at(-1.25F, 2.0F, 2.10F).yaw(168);
        // The local player is already on the stage, so it is wrapped directly with the same
        // position and yaw instead of going through jumper().
        self = new Jumper(player, -1.25F, 2.10F, 168, -0.25F);
        steve = jumper(new PlayerNode(
                class_2960.method_60656("textures/entity/player/wide/steve.png"), false),
                1.10F, 2.30F, 196, 0.20F);
        alex = jumper(new PlayerNode(
                class_2960.method_60656("textures/entity/player/slim/alex.png"), true),
                2.75F, 2.30F, 206, -0.15F);
        if (leaving) {
            steve.node.visible(false);
            alex.node.visible(false);
        }
        // Starting at full light makes the first glow() call show a lit portal, which render then
        // lets fade.
        if (leaving) {
            lit = 1;
            fired = true;
        }
        // Applies the starting lit value at once, so an entering scene shows a dark portal from
        // its first frame.
        glow();
    }

    private Jumper jumper(PlayerNode node, float x, float z, float yaw, float lane) {
        node.lookAtCursor(false).pose(PlayerNode.Pose.STAND);
        stage.add(node).at(x, 2.0F, z).yaw(yaw);
        return new Jumper(node, x, z, yaw, lane);
    }

    /** A player who runs to the front of the gate and leaps through it. */
    private static final class Jumper {

        private static final float SPEED = 4.6F;
        private static final float LEAP = 0.50F;
        private static final float FRONT = 1.30F;
        private static final float BEYOND = -1.10F;

        final PlayerNode node;
        private final float x0, z0;
        private final float yaw0;
        private final float lane;
        /**
         * Negative means not yet set off; go() records only its first call, so repeated calls keep
         * the original start.
         */
        float started = -1;

        Jumper(PlayerNode node, float x, float z, float yaw, float lane) {
            this.node = node;
            this.x0 = x;
            this.z0 = z;
            this.yaw0 = yaw;
            this.lane = lane;
        }

        void go(float secs) {
            if (started < 0) {
                started = secs;
            }
        }

        float goneFor(float secs) {
            return started < 0 ? -1 : secs - started;
        }

        void move(float secs, float motion) {
            if (started < 0) {
                return;
            }
            // Without motion a player who has set off is simply hidden.
            if (motion <= 0) {
                node.visible(false);
                return;
            }
            // The run lasts dist / SPEED seconds. For Steve dx = 0.20 - 1.10 = -0.9 and dz = 1.30
            // - 2.30 = -1.0, so dist ≈ 1.345 and run ≈ 0.29 s.
            float t = secs - started;
            float dx = lane - x0;
            float dz = FRONT - z0;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            float run = dist / SPEED;
            float x, z, y = 2.0F;
            if (t < run) {
                float u = t / run;
                // Mixes 35% smoothstep with 65% linear so the run eases a little without stalling
                // at the start; at u = 0.5 both give 0.5, so k = 0.5.
                float k = u * u * (3 - 2 * u) * 0.35F + u * 0.65F;
                x = class_3532.method_16439(k, x0, lane);
                z = class_3532.method_16439(k, z0, FRONT);
                // The stride phase advances 15 per second and its amplitude reaches full after
                // 0.25 s; the body turns toward the run direction over about 0.17 s.
                node.leaping(false).stride(t * 15.0F, Math.min(1.0F, t * 4.0F));
                node.yaw(turn(yaw0, (float) Math.toDegrees(Math.atan2(dx, dz)), Math.min(1.0F, t * 6.0F)));
            } else {
                // The leap lasts LEAP seconds, carrying z from FRONT to BEYOND, while the sine arc
                // peaks about 0.95 above the ground at u = 0.5 and ends 0.25 higher.
                float u = Math.min(1.0F, (t - run) / LEAP);
                x = lane;
                z = class_3532.method_16439(u, FRONT, BEYOND);
                // A leap up and through the portal.
                y = 2.0F + 0.95F * class_3532.method_15374(u * 3.1415927F) + 0.25F * u;
                node.stride(0, 0).leaping(true);
                node.yaw(180);
            }
            node.at(x, y, z);
            // Fades out as it passes through the portal.
            node.alpha(class_3532.method_15363((z + 0.45F) / 0.80F, 0, 1));
            node.visible(z > -0.45F);
        }

        private static float turn(float from, float to, float k) {
            // The difference is wrapped into -180 to 180 so the turn takes the short way: Steve
            // goes from 196 toward about -138, a raw -334 that wraps to +26.
            return from + class_3532.method_15393(to - from) * k;
        }
    }

    Stage stage() {
        return stage;
    }

    /** Whether this is being built to be walked out of rather than walked into. */
    boolean leaving() {
        return leaving;
    }

    /** Sets the portal, its glow and the light from how lit it is. */
    private void glow() {
        // Fire alpha reaches 1 at lit 0.8; at lit 0.6 it is 0.75 and the pool opacity is 0.414.
        float l = lit;
        fire.alpha(Math.min(1.0F, l * 1.25F));
        pool.opacity(0.69F * l);
        halo.opacity(0.22F * l);
        sparks.opacity(l);
        motes.strength(0.25F + 0.75F * l);
        finish.bloom(0.42F + 0.34F * l);
        // The key light shifts toward violet as the portal lights.
        stage.lighting()
                .keyColor(class_3532.method_16439(l, 0.62F, 0.66F), class_3532.method_16439(l, 0.58F, 0.46F),
                        class_3532.method_16439(l, 0.70F, 0.95F))
                .key(class_3532.method_16439(l, 1.5F, 0.4F), class_3532.method_16439(l, 5.5F, 3.6F),
                        class_3532.method_16439(l, 6.0F, 2.6F));
        stage.lighting().rim(0.72F, 0.45F, 1.0F, 0.16F + 0.30F * l);
    }

    void render(class_332 graphics, int width, int height, int step, float partialTick) {
        float motion = Theme.current().motion();
        float now = stage.timeMs();
        // Frame time in seconds, never negative and capped at 0.25 so a long pause does not jump
        // the easing; a 20 ms gap gives 0.02.
        float dt = Math.min(0.25F, Math.max(0, now - since) / 1000.0F);
        since = now;

        float wantLit, wantNear, wantThrough;
        if (leaving) {
            wantLit = 0;
            wantNear = 0;
            wantThrough = 0;
        } else {
            // Step 0 or less gives 0, step 1 gives 0.6, step 2 gives 0.8, and step 3 or more gives
            // 1.
            wantLit = step <= LOOKING ? 0 : step == ANSWERED ? 0.60F
                    : step == SECURED ? 0.80F : 1.0F;
            // Closeness grows by a third per step and is clamped, so step 1 gives about 0.33 and
            // step 3 or more gives 1.
            wantNear = class_3532.method_15363(step / 3.0F, 0, 1);
            wantThrough = step >= THROUGH ? 1.0F : 0;
        }
        float secs = now / 1000.0F;
        if (!leaving) {
            // Steve sets off once the portal is over half lit, Alex 0.6 s after Steve, and the
            // player only when through is wanted and 0.45 s after Alex.
            if (lit > 0.5F || wantThrough > 0) {
                steve.go(secs);
            }
            if (steve.goneFor(secs) > 0.60F) {
                alex.go(secs);
            }
            if (wantThrough > 0 && alex.goneFor(secs) > 0.45F) {
                self.go(secs);
            }
        }
        // The camera only goes through once the player has set off.
        float viewThrough = self.started >= 0 ? wantThrough : 0;
        // Without motion every value jumps straight to its target, and through uses wantThrough
        // even if the player has not set off.
        if (motion <= 0) {
            lit = wantLit;
            near = wantNear;
            through = wantThrough;
        } else {
            // Light rises at up to 1.5 per second and falls at 2, or at 0.55 when leaving, so a
            // leaving portal takes about 1.8 s to go dark.
            lit += class_3532.method_15363(wantLit - lit, -dt * (leaving ? 0.55F : 2.0F), dt * 1.5F);
            // Moves a fraction dt * 1.6 of the remaining gap each frame, an exponential approach
            // that never overshoots.
            near += (wantNear - near) * Math.min(1.0F, dt * 1.6F);
            // Passage advances at 0.62 per second, about 1.6 s in all, and backs off at 1 per
            // second.
            through += class_3532.method_15363(viewThrough - through, -dt, dt * 0.62F);
        }

        // The burst fires once, when the portal first lights.
        if (!fired && lit > 0.05F) {
            fired = true;
            burst.fire();
        }

        if (!leaving) {
            steve.move(secs, motion);
            alex.move(secs, motion);
            self.move(secs, motion);
        }
        glow();

        // The max keeps a zero height from dividing by zero.
        float aspect = (float) width / Math.max(1, height);
        aim(aspect);
        stage.render(graphics, 0, 0, width, height, -1, -1, partialTick);
    }

    private void aim(float aspect) {
        // Narrower windows get a wider field of view.
        float narrow = aspect < 1.5F ? (1.5F - aspect) * 9.0F : 0.0F;
        // A smoothstep of near; at aspect 1.0 narrow adds 4.5 degrees to the field of view.
        float n = near * near * (3 - 2 * near);
        float x = class_3532.method_16439(n, 4.0F, 3.1F), y = class_3532.method_16439(n, 3.5F, 3.3F),
                z = class_3532.method_16439(n, 14.2F, 12.2F);
        float tx = class_3532.method_16439(n, -0.4F, -0.30F), ty = class_3532.method_16439(n, 3.5F, 3.6F), tz = 0;
        float fov = class_3532.method_16439(n, 38.0F, 37.0F) + narrow;
        if (through > 0) {
            // At full passage the camera sits at (0, 3.5, 0.75) looking toward (0, 3.5, -4) with a
            // 58 degree field.
            float t = through * through * (3 - 2 * through);
            // Going through: the camera moves into the portal and the field widens.
            x = class_3532.method_16439(t, x, 0.0F);
            y = class_3532.method_16439(t, y, 3.5F);
            z = class_3532.method_16439(t, z, 0.75F);
            tx = class_3532.method_16439(t, tx, 0.0F);
            ty = class_3532.method_16439(t, ty, 3.5F);
            tz = class_3532.method_16439(t, tz, -4.0F);
            fov = class_3532.method_16439(t, fov, 58.0F);
        }
        stage.camera().at(x, y, z).lookAt(tx, ty, tz).fov(fov);
    }

    /** How far the camera has gone through the portal. */
    float through() {
        return through;
    }

    void close() {
        // Releases the stage; the scene is not meant to be rendered afterwards.
        stage.close();
    }
}
