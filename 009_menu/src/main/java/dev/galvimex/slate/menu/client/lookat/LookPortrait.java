package dev.galvimex.slate.menu.client.lookat;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.menu.SlateMenu;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/** Draws a mob at bust size inside the plate's well, through the entity's own
 * renderer.
 *
 * <p>A mob type that has no renderer or whose draw throws is remembered, and its
 * plates show without the figure from then on. Everything here is static
 * scratch for the one draw in progress. */
final class LookPortrait {

    private LookPortrait() {}

    /** The fitted height is capped at this many times the mob's width, so a tall
     * mob shows as a bust. */
    private static final float BUST = 1.6f;

    /** Room left above the figure, in blocks. */
    private static final float HEADROOM = 0.18f;

    /** Room above a horse, as a share of its height. */
    private static final float HORSE_HEADROOM = 0.45f;

    /** Degrees the figure is turned from its body's facing, to show it in three
     * quarters. */
    private static final float TURN = -25f;

    /**
     * A half turn about Z turns the figure right side up under the screen's downward Y.
     */
    private static final Quaternionf FLIP = new Quaternionf().rotateZ((float) Math.PI);
    private static final Quaternionf TURNED = new Quaternionf();
    private static final class_4587 POSE = new class_4587();

    private static final Set<class_1299<?>> BROKEN = new HashSet<>();

    /** Cached once, so a draw allocates no lambda. */
    private static final Runnable DRAW = LookPortrait::draw;

    private static @Nullable class_897<? super class_1309> renderer;
    private static @Nullable class_1309 drawn;
    private static @Nullable class_332 graphics;
    private static float yaw;
    private static float partial;

    /** Whether this mob can get a portrait. False once its type had no renderer
     * or failed to draw. */
    static boolean of(class_1309 mob) {
        return !BROKEN.contains(mob.method_5864());
    }

    /** Draws the bust into (x, y, w, h) — the well, scissored to its inside.
     *
     * @return false when this mob cannot be drawn; its type is skipped from then
     *         on. */
    static boolean draw(class_332 g, class_1309 mob, float x, float y, int w, int h, float partial) {
        class_310 mc = class_310.method_1551();
        class_898 dispatcher = mc.method_1561();
        class_897<? super class_1309> own = dispatcher.method_3953(mob);
        if (own == null) {
            BROKEN.add(mob.method_5864());
            return false;
        }

        float trueHeight = Math.max(0.4f, mob.method_17682());
        float trueWidth = Math.max(0.4f, mob.method_17681());

        float overshoot = LookFacts.horse(mob) ? trueHeight * HORSE_HEADROOM : HEADROOM;
        // Example: for a 1.95 tall, 0.6 wide mob, min(1.95, 0.96) + 0.18 = 1.14 blocks fit into h
        // − 2 pixels.
        float byHeight = (h - 2) / (Math.min(trueHeight, trueWidth * BUST) + overshoot);
        // Width gets 25% of margin so limbs and tails stay inside the well.
        float byWidth = (w - 2) / (trueWidth * 1.25f);
        float scale = Math.min(byHeight, byWidth);
        // Feet on the well's bottom edge; a figure taller than the well drops
        // lower so that its head stays in view.
        float floor = Math.max(y + h - 1, y + 1 + (trueHeight + overshoot) * scale);
        float body = class_3532.method_17821(partial, mob.field_6220, mob.field_6283);

        class_1041 window = mc.method_22683();
        double pixels = window.method_4495();
        // Scissor works in framebuffer pixels, so the GUI units are multiplied by the GUI scale.
        int clipW = (int) Math.round((w - 2) * pixels);
        int clipH = (int) Math.round((h - 2) * pixels);

        // Captured before anything throws, so the finally can restore it.
        class_1297 picked = dispatcher.field_4678;

        while (!POSE.method_22911()) POSE.method_22909(); // unwinds whatever an earlier draw left pushed
        POSE.method_34426();
        POSE.method_23760().method_23761().set(g.method_51448().method_23760().method_23761());

        try {
            POSE.method_46416(x + w / 2f, floor, 50f);
            // Z is negated so the model faces the viewer in GUI space.
            POSE.method_22905(scale, scale, -scale);
            POSE.method_22907(FLIP);
            POSE.method_22907(TURNED.rotationY((body - 180f + TURN) * (float) (Math.PI / 180.0)));
            class_243 offset = own.method_23169(mob, partial);
            POSE.method_22904(offset.method_10216(), offset.method_10214(), offset.method_10215());

            renderer = own;
            drawn = mob;
            graphics = g;
            LookPortrait.yaw = class_3532.method_16439(partial, mob.field_5982, mob.method_36454());
            LookPortrait.partial = partial;

            // No crosshair target while drawing, so the renderer puts no name tag
            // on the figure.
            dispatcher.field_4678 = null;

            // Scissor Y counts from the bottom of the window, so the top edge is flipped against
            // the window height.
            RenderSystem.enableScissor((int) Math.round((x + 1f) * pixels),
                    window.method_4506() - (int) Math.round((y + 1f) * pixels) - clipH, clipW, clipH);
            class_308.method_34742();

            RenderSystem.runAsFancy(DRAW);
            // Flushes the buffered draw while the scissor and lighting are still set.
            g.method_51452();
            return true;
        } catch (RuntimeException | LinkageError e) {
            // LinkageError too: a renderer that reaches into a missing optional mod
            // costs this one portrait, not the plate.
            BROKEN.add(mob.method_5864());
            SlateMenu.LOGGER.info(
                    "[Slate Menu] look-at plate: {} cannot be drawn small ({}); its plate shows without the figure",
                    class_1299.method_5890(mob.method_5864()), e.toString());
            // The flush can throw again after a failed draw. It is dropped so the finally still
            // restores state.
            try {
                g.method_51452();
            } catch (RuntimeException ignored) {}
            return false;
        } finally {
            RenderSystem.disableScissor();
            class_308.method_24211();
            // Restores the crosshair target and clears the static references, so nothing holds the
            // mob after the draw.
            dispatcher.field_4678 = picked;
            renderer = null;
            drawn = null;
            graphics = null;
        }
    }

    /**
     * Reads the statics set in draw. It is only valid while they are non-null inside that try
     * block.
     */
    private static void draw() {
        renderer.method_3936(drawn, yaw, partial, POSE, graphics.method_51450(), 0xF000F0);
    }
}
