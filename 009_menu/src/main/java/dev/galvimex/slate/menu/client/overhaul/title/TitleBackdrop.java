package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.MenuConfig;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;

import net.minecraft.class_156;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The title screen's live backdrop: a {@link Stage} dressed with the configured title scene, painted
 * into the main target and copied into a kept framebuffer so later frames can reuse the picture.
 *
 * Cost discipline:
 * <ul>
 *   <li>the stage renders at half resolution;</li>
 *   <li>repaints run at about 30fps while the pointer moves and 15fps after 20s of stillness; after
 *       5 minutes of stillness, or with motion turned off, the kept frame is shown without repainting;</li>
 *   <li>the stage and the kept frame are released once the title backdrop is no longer active or has
 *       not been drawn for 2 minutes.</li>
 * </ul>
 */
public final class TitleBackdrop {

    /**
     * About 33 ms between repaints while the pointer is moving.
     */
    private static final long FRAME_MS = 1000L / 30;
    // Frame interval once the pointer has rested for RESTING_MS.
    private static final long IDLE_FRAME_MS = 1000L / 15;
    private static final long UNUSED_MS = 2 * 60L * 1000;
    // Pointer rest before the frame rate drops to IDLE_FRAME_MS.
    private static final long RESTING_MS = 20L * 1000;
    // Pointer rest after which the picture stops repainting.
    private static final long AWAY_MS = 5 * 60L * 1000;
    /**
     * Stage pixels per screen pixel.
     */
    private static final float RESOLUTION = 0.5f;

    private static @Nullable Stage stage;
    private static @Nullable String built;
    private static @Nullable MotesNode dust;
    private static int dustColor;
    // Under the veil the dust is brightened, enlarged and steadied.
    private static final float VEILED_DUST_SIZE = 1.7f;
    private static final float VEILED_DUST_STEADY = 0.5f;
    private static @Nullable class_6367 kept;

    private static long paintedAt;
    private static long drawnAt;
    private static long movedAt;
    /**
     * NaN never equals a real position, so the first paint always counts as movement.
     */
    private static double pointerX = Double.NaN;
    private static double pointerY;

    private TitleBackdrop() {}

    /** Call once at client init: the tick hook releases the backdrop when it is no longer used. */
    public static void register() {
        SlateEvents.CLIENT_TICK_END.register(TitleBackdrop::tick);
    }

    /**
     * Paint this frame into the main target, either by rendering the stage or by showing the kept
     * frame. False when the main target is not the bound draw framebuffer.
     */
    public static boolean paint(class_332 g, int width, int height, float partialTick) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        // Both the blit and the stage assume the main target is bound, so drawing into any other
        // framebuffer is refused.
        if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.field_1476) {
            return false;
        }
        long now = class_156.method_658();

        // Remember when the pointer last moved.
        if (mc.field_1729.method_1603() != pointerX || mc.field_1729.method_1604() != pointerY) {
            pointerX = mc.field_1729.method_1603();
            pointerY = mc.field_1729.method_1604();
            movedAt = now;
        }

        MenuConfig cfg = SlateMenu.config();
        TitleScene which = TitleScene.of(cfg.titleScene);
        // Key combining scene and texture style; a change to either forces a rebuild.
        String wanted = which.id() + "/" + TitleStyle.of(cfg.titleTextures).id();
        if (stage != null && !wanted.equals(built)) {
            // The scene or its textures changed: drop the old stage so it is rebuilt below.
            release();
        }

        long resting = now - movedAt;
        // With motion off, or after AWAY_MS without pointer movement, the picture no longer repaints.
        boolean still = Theme.current().motion() <= 0.0f || resting > AWAY_MS;

        // Reuse the kept frame unless it is missing or the wrong size, or the frame interval has passed.
        long every = resting > RESTING_MS ? IDLE_FRAME_MS : FRAME_MS;
        boolean fresh = stage == null || kept == null
                || kept.field_1482 != main.field_1482 || kept.field_1481 != main.field_1481;
        // Set on every call, whether it repaints or not, so tick sees the backdrop as in use.
        drawnAt = now;
        // A missing stage, missing kept frame or resized window always repaints, even when still.
        if (!fresh && (still || now - paintedAt < every)) {
            show(g, main);
            return true;
        }

        if (stage == null) {
            stage = build(which);
            built = wanted;
        }
        if (dust != null) {
            boolean veiled = MenuBackdrop.veiled();
            dust.color(veiled ? Colors.withAlpha(Colors.brighten(dustColor, 0.6f), 255) : dustColor)
                    .grow(veiled ? VEILED_DUST_SIZE : 1.0f).steady(veiled ? VEILED_DUST_STEADY : 0.0f);
        }
        // The stage overwrites the main target; the copy that follows keeps that picture for later
        // frames.
        stage.render(g, 0, 0, width, height, -1.0, -1.0, partialTick);
        keep(main);
        paintedAt = now;
        return true;
    }

    private static Stage build(TitleScene which) {
        Stage result = new Stage();
        OverhaulTitleScreen.Dressed dressed = OverhaulTitleScreen.dress(result, which);
        // Skips the camera's timeline straight to its pose, so the backdrop does not play the
        // intro move.
        result.camera().timeline().skip(result.camera().pose());
        result.resolutionScale(RESOLUTION);

        Vector3f middle = OverhaulTitleScreen.middle(dressed.scene());
        // Without a set, the dust uses the default colour.
        dustColor = dressed.set() != null ? dressed.set().dust() : 0x66FFE7C2;
        // A dust colour of 0 means no dust.
        dust = dustColor != 0 ? new MotesNode(54, 5.2f, 2.6f, 2.6f, 0.02f, dustColor, 4L) : null;
        if (dust != null) {
            // Slightly above and in front of the scene's middle.
            ((MotesNode) result.add(dust)).at(middle.x, middle.y + 0.1f, middle.z + 0.4f);
        }
        return result;
    }

    /** Copy the freshly painted main target into the kept framebuffer, sized to match. */
    private static void keep(class_276 main) {
        if (kept == null) {
            // Sized to the main target, not to the half-resolution stage, because the copy is
            // taken after the stage has been drawn into the main target.
            kept = new class_6367(main.field_1482, main.field_1481, false, class_310.field_1703);
        } else if (kept.field_1482 != main.field_1482 || kept.field_1481 != main.field_1481) {
            kept.method_1234(main.field_1482, main.field_1481, class_310.field_1703);
        }
        copy(main.field_1476, kept.field_1476, main.field_1482, main.field_1481, main);
    }

    private static void show(class_332 g, class_276 main) {
        // Flush pending GUI draws before the kept frame overwrites the target.
        g.method_51452();
        copy(kept.field_1476, main.field_1476, main.field_1482, main.field_1481, main);
    }

    /**
     * Blit in framebuffer space with the scissor test suspended, then bind the main target again.
     */
    private static void copy(int from, int to, int width, int height, class_276 main) {
        // The scissor test would clip the blit, so it is turned off and put back afterwards.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Back to the main target so anything drawn next this frame reaches the menu.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.field_1476);
        // Restores the main target's viewport as well as its binding.
        main.method_1235(false);
        if (scissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }

    private static void tick() {
        if (stage == null && kept == null) {
            return;
        }
        // Keep everything while the title backdrop is active and drawn recently.
        if (MenuBackdrop.active(MenuBackdrop.Kind.TITLE) && class_156.method_658() - drawnAt <= UNUSED_MS) {
            return;
        }
        release();
    }

    private static void release() {
        // The fields are cleared before the stage is closed.
        Stage old = stage;
        stage = null;
        built = null;
        dust = null;
        if (old != null) {
            old.close();
        }
        if (kept != null) {
            kept.method_1238();
            kept = null;
        }
    }
}
