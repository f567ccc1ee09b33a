package dev.galvimex.slate.menu.client.loading.journey;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import net.minecraft.class_156;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * What is painted behind the menus: the land, drawn {@linkplain LandScene veiled} into the main
 * framebuffer and copied into a target kept for that job. Frames in between are copied back from
 * that target instead of drawing the land again.
 *
 * <p>The land is drawn at most every {@link #FRAME_MS} ms, every {@link #IDLE_FRAME_MS} ms once
 * the pointer has rested, and not at all while motion is off or the pointer has been left alone
 * for long. It is drawn at half resolution.
 */
public final class Backdrop {

    /**
     * Land redraw interval while the pointer moves (about 30 per second) and once it has rested
     * (about 15 per second).
     */
    private static final long FRAME_MS = 33, IDLE_FRAME_MS = 66;
    /**
     * Times in ms: unused is two minutes without a paint, resting is twenty seconds, away is five
     * minutes.
     */
    private static final long UNUSED_MS = 120_000, RESTING_MS = 20_000, AWAY_MS = 5 * 60_000L;
    private static final float RESOLUTION = 0.5F;

    /** The watched land, drawn behind everything. At most one. */
    private static @Nullable LandScene scene;

    /** The watched land, copied behind everything. One, the size of the window. */
    private static @Nullable class_6367 kept;
    private static long paintedAt, drawnAt, movedAt;
    /**
     * NaN never equals a real coordinate, so the first paint counts as a move and sets movedAt.
     */
    private static double pointerX = Double.NaN, pointerY;
    private Backdrop() {}

    public static void register() {
        SlateEvents.CLIENT_TICK_END.register((Runnable) Backdrop::tick);
    }

    /**
     * Paints the sky behind everything.
     *
     * <p>{@code false} means it did not paint: a framebuffer other than the main one is bound.
     */
    public static boolean paint(class_332 graphics, int width, int height, float partialTick) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        // The bound framebuffer is not the main one: skip painting.
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != main.field_1476) return false;

        long now = class_156.method_658();
        // Exact comparison: any change at all in either coordinate counts as a move.
        boolean settled = mc.field_1729.method_1603() == pointerX && mc.field_1729.method_1604() == pointerY;
        if (!settled) {
            pointerX = mc.field_1729.method_1603();
            pointerY = mc.field_1729.method_1604();
            movedAt = now;
        }
        long resting = now - movedAt;

        // With motion off, or the pointer left alone long enough, only the kept picture is shown.
        boolean still = Theme.current().motion() <= 0 || resting > AWAY_MS;
        // For example, after 25 s at rest the land is redrawn every 66 ms instead of every 33 ms.
        long every = resting > RESTING_MS ? IDLE_FRAME_MS : FRAME_MS;
        // A missing scene or kept target, or a window size change, forces a draw, so show() never
        // reads a null or wrongly sized target.
        boolean fresh = scene == null || kept == null
                || kept.field_1482 != main.field_1482 || kept.field_1481 != main.field_1481;
        // Being asked for is what keeps it from being released.
        drawnAt = now;

        // Reads as fresh || (!still && interval elapsed): a fresh draw happens even when still.
        if (fresh || !still && now - paintedAt >= every) {
            if (scene == null) {
                scene = new LandScene(null).looking(false);
                scene.stage().resolutionScale(RESOLUTION);
            }
            scene.veiled(MenuBackdrop.veiled());
            scene.render(graphics, width, height, 0, partialTick);
            // Copied after rendering, so the target holds this frame for the frames that follow.
            keep(main);
            paintedAt = now;
        } else {
            show(graphics, main);
        }
        return true;
    }

    /** Copies the main framebuffer into the kept target, sized to match. */
    private static void keep(class_276 main) {
        if (kept == null) {
            // Made at the main framebuffer's size, so the blit in copy() covers the same rectangle
            // on both sides.
            kept = new class_6367(main.field_1482, main.field_1481, false, class_310.field_1703);
        } else if (kept.field_1482 != main.field_1482 || kept.field_1481 != main.field_1481) {
            kept.method_1234(main.field_1482, main.field_1481, class_310.field_1703);
        }
        copy(main.field_1476, kept.field_1476, main.field_1482, main.field_1481, main);
    }

    private static void show(class_332 graphics, class_276 main) {
        // Flush what has been queued so far, then copy the kept picture back.
        graphics.method_51452();
        // kept is never null here: a null target makes the frame fresh, which takes the drawing
        // branch.
        copy(kept.field_1476, main.field_1476,
                main.field_1482, main.field_1481, main);
    }

    private static void copy(int source, int destination,
                             int width, int height, class_276 main) {
        // A scissor left from earlier drawing would clip the copy.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // The scissor state is restored after the blit so later drawing sees it unchanged.
        if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
        GL30.glBlitFramebuffer(0, 0, width, height,
                0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Both read and draw bindings are put back to the main framebuffer before drawing resumes.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.field_1476);
        main.method_1235(false);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    /** Hands over the backdrop's bare landscape to be looked at, or a new one if there is none to hand. */
    static LandScene hand() {
        LandScene kept = scene;
        // Only a scene that is not leaving and holds no land is handed over; anything else gets a
        // new scene.
        if (kept != null && !kept.leaving() && kept.land() == null) {
            // The kept picture goes with it.
            scene = null;
            if (Backdrop.kept != null) {
                Backdrop.kept.method_1238();
                Backdrop.kept = null;
            }
            // The backdrop drew at half resolution; the handed-over scene takes the normal scale
            // again.
            kept.stage().resolutionScale(LandScene.resolution());
            return kept.veiled(false).looking(true);
        }
        return new LandScene(null);
    }

    /**
     * Keeps the landscape as the backdrop if the sky is showing and it is not the backdrop already.
     * Returns whether it is the backdrop.
     */
    static boolean keep(LandScene incoming) {
        // Returns true without changes when this scene is already the backdrop, and false when the
        // sky is not showing.
        if (!MenuBackdrop.active(MenuBackdrop.Kind.SKY) || incoming == scene) {
            return incoming == scene;
        }
        release();
        scene = incoming.looking(false);
        incoming.stage().resolutionScale(RESOLUTION);
        // Counts as a fresh request, so tick() does not release the new scene at once.
        drawnAt = class_156.method_658();
        // Zero makes the next interval check pass, so the next paint draws the land.
        paintedAt = 0;
        return true;
    }

    private static void tick() {
        // Nothing held, nothing to release.
        if (scene == null && kept == null) return;
        // Released once the sky is not showing, or nothing has asked for it in a while.
        if (!MenuBackdrop.active(MenuBackdrop.Kind.SKY)
                || class_156.method_658() - drawnAt > UNUSED_MS) {
            release();
        }
    }

    /** Puts the land and the picture of it away. The next draw starts again. */
    private static void release() {
        LandScene closing = scene;
        // Cleared before closing, so a close that throws still leaves no scene behind.
        scene = null;
        if (closing != null) try {
            closing.close();
        } catch (RuntimeException e) {
            SlateMenu.LOGGER.debug(
                    "[Slate Menu] the scene behind the menus could not be closed: {}", e.toString());
        }
        if (kept != null) {
            kept.method_1238();
            kept = null;
        }
    }

}
