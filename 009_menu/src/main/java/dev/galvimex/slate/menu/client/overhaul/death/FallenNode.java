package dev.galvimex.slate.menu.client.overhaul.death;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_897;

/**
 * The player's own model, played through its death animation and shifted as it falls. If the body ever
 * fails to draw, the node drops out instead of crashing the menu.
 */
final class FallenNode extends StageNode {
    /** Death-animation ticks the fall is played over. */
    private static final float DEATH_TICKS = 20f;
    /** How far the body is shifted as it falls: back along its length, and up. */
    private static final float HALF_LENGTH = 0.94f;
    private static final float HALF_WIDTH = 0.24f;

    private boolean broken;

    FallenNode() {
        bounds(-1f, 0f, -0.4f, 1f, 0.6f, 0.4f);
        hoverFeel(0f, 1f);
        pickable(false);
        named("you");
    }

    /**
     * Draws the local player in a death pose with its rotations zeroed. The player's real fields
     * are borrowed and must always be restored, even on failure, because the live entity is shared
     * with the game.
     */
    @Override
    protected void draw(StageRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        // Once a draw has failed, the node stays blank for its lifetime and does not retry.
        if (p == null || broken) return;
        class_897<? super class_746> renderer = mc.method_1561().method_3953(p);
        if (renderer == null) return;

        // Park the player's rotations and death time, draw the fallen pose, put them back.
        float body = p.field_6283, bodyO = p.field_6220;
        float yaw = p.method_36454(), yawO = p.field_5982, pitch = p.method_36455(), pitchO = p.field_6004;
        float head = p.field_6241, headO = p.field_6259;
        int death = p.field_6213;

        // With motion on, the fall advances one tick per 50 ms, starting at tick 1 and capping at
        // DEATH_TICKS. With motion off, it shows the final pose at once.
        float time = Theme.current().motion() > 0f
                ? Math.min(DEATH_TICKS, 1f + ctx.timeMs / 50f) : DEATH_TICKS;
        // Square-root easing makes the shift front-loaded: it reaches 1 once (time-1)/20 * 1.6 >=
        // 1, which is around tick 13.5.
        float fallen = Math.min(1f, class_3532.method_15355((time - 1f) / DEATH_TICKS * 1.6f));

        ctx.pose.method_22903();
        // The pose push must be matched by the pop in finally, or the stage's matrix stack would
        // be left unbalanced.
        try {
            p.field_6283 = 0f;
            p.field_6220 = 0f;
            p.method_36456(0f);
            p.field_5982 = 0f;
            p.method_36457(0f);
            p.field_6004 = 0f;
            p.field_6241 = 0f;
            p.field_6259 = 0f;
            p.field_6213 = (int) time;
            ctx.pose.method_46416(-HALF_LENGTH * fallen, HALF_WIDTH * fallen, 0f);
            // The fractional part of time is passed as the partial tick, so the fall animates
            // smoothly between whole death ticks.
            renderer.method_3936(p, 0f, time - (int) time, ctx.pose, ctx.buffers, ctx.light);
        } catch (RuntimeException e) {
            broken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] the player could not be drawn on the respawn screen, left out: {}",
                    e.toString());
        } finally {
            ctx.pose.method_22909();
            p.field_6283 = body;
            p.field_6220 = bodyO;
            p.method_36456(yaw);
            p.field_5982 = yawO;
            p.method_36457(pitch);
            p.field_6004 = pitchO;
            p.field_6241 = head;
            p.field_6259 = headO;
            p.field_6213 = death;
        }
    }
}
