package dev.galvimex.slate.menu.client.overhaul.pause;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/**
 * Draws the player on a menu's scene, together with whatever they ride and whoever rides with them.
 */
public final class LivePlayer {
    /** Set once drawing the player fails; the player is not drawn again after that. */
    private boolean broken;
    /** Entity types that failed to draw with the player, skipped from then on and logged once each. */
    private final List<class_1299<?>> failed = new ArrayList<>(0);

    /**
     * Both hold at least the player's own size on foot, widened by what they ride.
     */
    private final float reach;
    private final float height;

    /** Measures the player together with what they ride, once. */
    public LivePlayer() {
        // With no player yet the on-foot sizes are kept.
        class_746 player = class_310.method_1551().field_1724;

        float reach = 0.4f;
        float height = 1.95f;
        if (player != null && player.method_5854() != null) {
            // Measured from the root of the vehicle stack; index 0 is the sideways reach, 1 the
            // height.
            float[] size = new float[2]; // sideways reach and height of the whole group, from the root
            measure(player.method_5668(), player.method_5668(), size);
            reach = Math.max(reach, size[0]);
            // Adds a small margin above the tallest member of the group.
            height = Math.max(height, size[1] + 0.15f);
        }
        this.reach = reach;
        this.height = height;
    }

    private static void measure(class_1297 entity, class_1297 player, float[] out) {
        double x = entity.method_23317() - player.method_23317();
        double z = entity.method_23321() - player.method_23321();
        // Reach is the horizontal distance from the root plus half the entity's width.
        out[0] = Math.max(out[0], (float) Math.sqrt(x * x + z * z) + entity.method_17681() / 2);
        // Height is the entity's top above the root's feet.
        out[1] = Math.max(out[1], (float) (entity.method_23318() - player.method_23318()) + entity.method_17682());
        List<class_1297> passengers = entity.method_5685();
        for (int i = 0; i < passengers.size(); i++) {
            measure(passengers.get(i), player, out);
        }
    }

    /** How far the group reaches out sideways from the root of what the player rides. */
    public float reach() {
        return reach;
    }

    /** How high the group stands above the root's feet. */
    public float height() {
        return height;
    }

    /** The feet height of the entity at the bottom of the player's vehicle stack, the player themselves on foot. */
    public static double groundY(class_746 player) {
        // On foot the root is the player, so this is their own feet height.
        return player.method_5668().method_23318();
    }

    /** How far the player sits above the bottom of their vehicle stack; zero on foot. */
    public static float seat(class_746 player) {
        return (float) (player.method_23318() - player.method_5668().method_23318());
    }

    /**
     * Draws the player facing along their mount, or straight ahead on foot, with the rest of the
     * group round them.
     *
     * @return false when the player can't be drawn; true otherwise, also when there is no player.
     */
    public boolean draw(StageRenderContext ctx) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) {
            return true;
        }
        // A failed player draw is never retried; callers see false from then on.
        class_897<? super class_746> renderer = client.method_1561().method_3953(player);
        if (broken || renderer == null) {
            return false;
        }

        // Partial tick used to interpolate positions and turns between ticks.
        float tick = client.method_60646().method_60637(true);
        class_1297 root = player.method_5668();
        // The root differs from the player only while riding.
        boolean grouped = root != player;

        // riding, the player faces along a living mount, or along their own body otherwise; on foot straight ahead
        float yaw = grouped ? (player.method_5854() instanceof class_1309 mount
                ? class_3532.method_17821(tick, mount.field_6220, mount.field_6283)
                : class_3532.method_17821(tick, player.field_6220, player.field_6283)) : 0.0f;

        // the root's interpolated position, which everything in the group is drawn relative to
        double px = class_3532.method_16436(tick, root.field_6038, root.method_23317());
        double py = class_3532.method_16436(tick, root.field_5971, root.method_23318());
        double pz = class_3532.method_16436(tick, root.field_5989, root.method_23321());
        if (grouped) {
            // The whole group is turned so the chosen yaw lines up with the stage; this push is
            // popped in finally.
            ctx.pose.method_22903();
            ctx.pose.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            // Draws the vehicles and other riders, but not the player, inside the turned frame.
            roam(ctx, root, player, tick, px, py, pz);
        }

        // the player's turn is overridden for the draw and put back afterwards
        float bodyYaw = player.field_6283;
        float bodyYawO = player.field_6220;
        float headYaw = player.method_36454();
        float headYawO = player.field_5982;
        float headPitch = player.method_36455();
        float headPitchO = player.field_6004;
        float yawHead = player.field_6241;
        float yawHeadO = player.field_6259;

        // Records the pose entry so a failed draw can unwind back to it.
        class_4587.class_4665 mark = ctx.pose.method_23760();
        try {
            // body and head face the chosen way, looking level
            player.field_6283 = yaw;
            player.field_6220 = yaw;
            player.method_36456(yaw);
            player.field_5982 = yaw;
            player.method_36457(0.0f);
            player.field_6004 = 0.0f;
            player.field_6241 = yaw;
            player.field_6259 = yaw;

            if (grouped) {
                ctx.pose.method_22903();
                // Moves the player to their interpolated offset from the root inside the turned
                // frame.
                ctx.pose.method_22904(class_3532.method_16436(tick, player.field_6038, player.method_23317()) - px,
                        class_3532.method_16436(tick, player.field_5971, player.method_23318()) - py,
                        class_3532.method_16436(tick, player.field_5989, player.method_23321()) - pz);
            }
            renderer.method_3936(player, yaw, tick, ctx.pose, ctx.buffers, ctx.light);
            if (grouped) {
                ctx.pose.method_22909();
            }
        } catch (RuntimeException e) {
            // Pops only the entries pushed after mark, and never past the last one, leaving the
            // outer push for finally.
            while (ctx.pose.method_23760() != mark && !ctx.pose.method_22911()) {
                ctx.pose.method_22909();
            }
            broken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] the player could not be drawn on a menu's scene: {}", e.toString());
        } finally {
            // Restores the saved values whether or not the draw failed, so the live entity keeps
            // its true turn.
            player.field_6283 = bodyYaw;
            player.field_6220 = bodyYawO;
            player.method_36456(headYaw);
            player.field_5982 = headYawO;
            player.method_36457(headPitch);
            player.field_6004 = headPitchO;
            player.field_6241 = yawHead;
            player.field_6259 = yawHeadO;
            if (grouped) {
                ctx.pose.method_22909();
            }
        }
        return !broken;
    }

    /**
     * Draws the entity and its passengers, all but the player, each at its interpolated position
     * relative to the root's.
     */
    private void roam(StageRenderContext ctx, class_1297 entity, class_746 player, float tick, double px, double py, double pz) {
        // The player is drawn separately; entity types that failed before are skipped, though
        // their passengers still are visited.
        if (entity != player && !failed.contains(entity.method_5864())) {
            class_897<? super class_1297> renderer = class_310.method_1551().method_1561().method_3953(entity);

            class_4587.class_4665 mark = ctx.pose.method_23760();
            try {
                if (renderer != null) {
                    ctx.pose.method_22903();
                    // Adds the renderer's own offset for this entity on top of its place relative
                    // to the root.
                    class_243 pose = renderer.method_23169(entity, tick);
                    ctx.pose.method_22904(class_3532.method_16436(tick, entity.field_6038, entity.method_23317()) - px + pose.method_10216(),
                            class_3532.method_16436(tick, entity.field_5971, entity.method_23318()) - py + pose.method_10214(),
                            class_3532.method_16436(tick, entity.field_5989, entity.method_23321()) - pz + pose.method_10215());

                    renderer.method_3936(entity, class_3532.method_16439(tick, entity.field_5982, entity.method_36454()), tick, ctx.pose, ctx.buffers, ctx.light);
                    ctx.pose.method_22909();
                }
            } catch (RuntimeException e) {
                while (ctx.pose.method_23760() != mark && !ctx.pose.method_22911()) { // unwind whatever the failed draw left pushed
                    ctx.pose.method_22909();
                }
                // Each type is added once, since failed types are skipped before this point.
                failed.add(entity.method_5864());
                SlateMenu.LOGGER.warn("[Slate Menu] {} could not be drawn with the player on a menu's scene, left out: {}", class_1299.method_5890(entity.method_5864()), e.toString());
            }
        }

        // Passengers are visited even when their vehicle was skipped or failed.
        List<class_1297> passengers = entity.method_5685();
        for (int i = 0; i < passengers.size(); i++) {
            roam(ctx, passengers.get(i), player, tick, px, py, pz);
        }
    }
}
