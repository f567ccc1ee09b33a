package dev.galvimex.slate.core.gfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_276;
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
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Background blur for translucent glass panels. The main framebuffer is downsampled through a
 * chain of half-size targets with linear-filtered blits, climbed back up a few levels, and the
 * result is drawn inside the plate's rounded shape; a MIN-blend pass then caps its brightness.
 * Every blit is scissored to the plate's bounds plus the blur reach.
 *
 * <p>Only runs while menu blur is enabled and the game draws into its main target. Any failure
 * turns frosting off for the rest of the session; the caller then draws a plain shade.
 */
public final class Frost {

    /** Blur reach in GUI pixels: the chain is log2(REACH * GUI scale) levels deep. */
    private static final float REACH = 3f;

    /** Brightness ceiling (0..255) the backdrop is clamped to at full alpha. */
    private static final int CAP = 80;

    private static final int MAX_LEVELS = 5;

    /** How many levels the up-chain climbs back toward full size before compositing. */
    private static final int BACK_UP = 2;

    /**
     * Index i-1 holds the level at 1/2^i of the framebuffer size; slots are created lazily and
     * resized when the framebuffer changes.
     */
    private static final class_6367[] LEVELS = new class_6367[MAX_LEVELS];
    private static final int[] SCISSOR_WAS = new int[4];
    /** Scratch corner for transformPosition: frost runs on the render thread only. */
    private static final Vector3f CORNER = new Vector3f();

    /**
     * Once set, never cleared in this class, so a single failure disables frost until restart.
     */
    private static boolean failed;

    static {
        // Free the level targets once the theme stops using translucent panels.
        Theme.onChange(() -> {
            // Targets are only freed on the render thread, since release touches GL; a change seen
            // off that thread leaves them allocated.
            if (!Theme.variant(Style.SLATE).translucentPanels() && RenderSystem.isOnRenderThread()) {
                release();
            }
        });
    }

    /** Whether a blurred backdrop can be produced this frame. Render-thread only (reads GL state). */
    public static boolean available() {
        if (failed || !Theme.current().blurInGame()) return false;
        class_310 mc = class_310.method_1551();
        // Only with menu blur enabled, and only while drawing straight into the game's main target.
        return mc.field_1690.method_57703() > 0
                && GlStateManager.getBoundFramebuffer() == mc.method_1522().field_1476;
    }

    /**
     * Draws a blurred copy of what lies behind the rounded rect at {@code alpha}, with its
     * brightness capped; the caller draws the plate fill on top. Returns {@code false} when frost
     * is unavailable or fails (a failure turns it off for the session); the caller then paints a
     * plain shaded backdrop instead.
     */
    public static boolean under(class_332 g, int x, int y, int w, int h, int radius, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.004f || !available()) return false;
        try {
            // Alpha is clamped to 0..1 here because the cap interpolation and shader color both
            // expect that range.
            return frost(g, x, y, w, h, radius, class_3532.method_15363(alpha, 0f, 1f));
        } catch (RuntimeException e) {
            failed = true;
            Slate.LOGGER.warn("[Slate] frosted plates are off for this session (plates lay a plain shade): {}",
                    e.toString());
            // Put the blend equation, color mask and render target back to their defaults.
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            // The alpha-only mask from the clear step may still be active if the failure came
            // after it.
            GlStateManager._colorMask(true, true, true, true);
            class_310.method_1551().method_1522().method_1235(true);
            return false;
        }
    }

    private static boolean frost(
            class_332 g, int x, int y, int w, int h, int radius, float alpha) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        int fw = main.field_1482, fh = main.field_1481;
        float scale = (float) mc.method_22683().method_4495();
        // Tiny framebuffers would collapse the deeper levels to a pixel or two, so frost is
        // skipped and the caller shades instead.
        if (fw < 16 || fh < 16 || scale <= 0) return false;

        // Chain depth: log2(REACH * GUI scale) halvings, clamped to 1..MAX_LEVELS; the composite
        // reads the level BACK_UP steps above the deepest one.
        int levels = class_3532.method_15340(
                (int) Math.round(Math.log(REACH * scale) / Math.log(2)), 1, MAX_LEVELS);
        // At least level 1 is always composited; e.g. GUI scale 2 gives round(log2 6)=3 levels,
        // and from=1.
        int from = Math.max(1, levels - BACK_UP);

        Matrix4f pose = g.method_51448().method_23760().method_23761();
        // Both corners are transformed because the pose may translate or flip the rect; min/max
        // below reorders them.
        pose.transformPosition(x, y, 0f, CORNER);
        float ax = CORNER.x, ay = CORNER.y;
        pose.transformPosition(x + w, y + h, 0f, CORNER);
        // Plate bounds in framebuffer pixels (origin bottom-left), padded by the blur reach.
        int reach = 2 << levels;
        int px0 = class_3532.method_15375(Math.min(ax, CORNER.x) * scale) - reach;
        int px1 = class_3532.method_15386(Math.max(ax, CORNER.x) * scale) + reach;
        // Y is flipped because GUI y grows downward while framebuffer rows start at the bottom.
        int py0 = fh - class_3532.method_15386(Math.max(ay, CORNER.y) * scale) - reach;
        int py1 = fh - class_3532.method_15375(Math.min(ay, CORNER.y) * scale) + reach;
        // Returns true although nothing is drawn, so the caller does not paint a fallback shade
        // for an unseen plate.
        if (px1 <= 0 || py1 <= 0 || px0 >= fw || py0 >= fh) return true; // fully offscreen

        // Flush batched draws before the raw GL below.
        g.method_51452();

        // Make sure every level target exists at the current framebuffer size.
        for (int i = 1; i <= levels; i++) level(i, fw, fh);

        // The caller's scissor is saved because blit and scissor overwrite it; it is restored
        // before compositing.
        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, SCISSOR_WAS);
        GlStateManager._enableScissorTest();

        int read = main.field_1476;
        int rw = fw, rh = fh;

        // Down-chain: each level is a linear-filtered blit of the one above it.
        for (int i = 1; i <= levels; i++) {
            class_6367 t = LEVELS[i - 1];
            blit(read, rw, rh, t,
                    px0, py0, px1, py1, i);
            read = t.field_1476;
            rw = t.field_1482;
            rh = t.field_1481;
        }
        // Up-chain: blit back up to level `from`.
        for (int i = levels - 1; i >= from; i--) {
            class_6367 t = LEVELS[i - 1];
            // Blitting a smaller level into a larger one adds a second linear filter pass,
            // softening the blocky look of the deepest level.
            blit(read, rw, rh, t, px0, py0, px1, py1, i);
            read = t.field_1476;
            rw = t.field_1482;
            rh = t.field_1481;
        }

        // Force the blurred region's alpha to 1 so the composite covers its shape opaquely.
        class_6367 blurred = LEVELS[from - 1];
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, blurred.field_1476);
        scissor(px0, py0, px1, py1, from, blurred);

        // Only alpha is cleared, inside the plate scissor; the blit may carry translucent alpha
        // from the scene, which would thin the composite.
        GlStateManager._colorMask(false, false, false, true);
        GlStateManager._clearColor(0, 0, 0, 1);
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, class_310.field_1703);

        GlStateManager._colorMask(true, true, true, true);
        // Back to the main target and the caller's scissor state.
        main.method_1235(true);
        if (scissorWas) {
            GlStateManager._scissorBox(SCISSOR_WAS[0], SCISSOR_WAS[1], SCISSOR_WAS[2], SCISSOR_WAS[3]);
        } else {
            GlStateManager._disableScissorTest();
        }

        // Composite: the blurred level drawn inside the plate shape at alpha.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, blurred.method_30277());
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        class_287 b = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // UVs are position / (fw/scale), mapping GUI coordinates back to 0..1 across the blurred
        // texture.
        shape(b, pose, x, y, w, h, r, scale / fw, scale / fh, 0);
        draw(b);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Brightness cap: a MIN blend against a gray that drops from 255 to CAP as alpha rises.
        int cap = Math.round(class_3532.method_16439(alpha, 255f, CAP));
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.blendEquation(GL14.GL_MIN);
        b = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        // The opaque alpha bit keeps color non-zero, which is what tells vertex to take the color
        // path; black would otherwise read as the UV pass.
        shape(b, pose, x, y, w, h, r, 0, 0, 0xFF000000 | (cap << 16) | (cap << 8) | cap);
        draw(b);
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);

        if (!blendWas) RenderSystem.disableBlend();
        return true;
    }

    /** Build and draw a mesh if any geometry was emitted. */
    @SuppressWarnings("deprecation")
    private static void draw(class_287 b) {
        class_9801 mesh = b.method_60794();
        if (mesh != null) class_286.method_43433(mesh);
    }

    private static class_6367 level(int i, int fw, int fh) {
        // Rounding up keeps an odd size from losing its last pixel; e.g. 1921 px at level 1 gives
        // 961.
        int w = Math.max(1, (fw + (1 << i) - 1) >> i); // ceil division by 2^i
        int h = Math.max(1, (fh + (1 << i) - 1) >> i);
        class_6367 t = LEVELS[i - 1];
        if (t == null || t.field_1482 != w || t.field_1481 != h) {
            if (t != null) t.method_1238();
            // Linear filtering is what makes each half-size blit average neighbours rather than
            // drop them.
            t = new class_6367(w, h, false, class_310.field_1703);
            t.method_58226(GL11.GL_LINEAR);
            LEVELS[i - 1] = t;
        }
        return t;
    }

    /**
     * One filter pass: a linear-filtered blit of the whole source into {@code to}, limited by the
     * scissor to the plate's bounds at that level.
     */
    private static void blit(int read, int rw, int rh, class_6367 to,
                             int px0, int py0, int px1, int py1, int level) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.field_1476);
        scissor(px0, py0, px1, py1, level, to);
        GlStateManager._glBlitFrameBuffer(
                0, 0, rw, rh,
                0, 0, to.field_1482, to.field_1481,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
    }

    private static void scissor(int px0, int py0, int px1, int py1, int level, class_6367 t) {
        // Bounds are shifted to the level's resolution and widened by a pixel or two so linear
        // taps at the edge stay inside the updated region.
        int x0 = Math.max(0, (px0 >> level) - 1);
        int y0 = Math.max(0, (py0 >> level) - 1);
        int x1 = Math.min(t.field_1482, (px1 >> level) + 2);
        int y1 = Math.min(t.field_1481, (py1 >> level) + 2);
        GlStateManager._scissorBox(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    /**
     * The plate's rounded rect as quads: a middle band plus one row per corner line. With
     * {@code color} 0 each vertex gets texture coordinates from its transformed position
     * ({@code su}/{@code sv} scale it to 0..1, v flipped); otherwise it gets that color.
     */
    private static void shape(class_287 b, Matrix4f pose, int x, int y, int w, int h, int r,
                              float su, float sv, int color) {
        quad(b, pose, x, y + r, w, h - 2 * r, su, sv, color);
        if (r > 0 && SmoothCorners.active()) {
            // Sub-pixel rows, matching the smooth-corner fill.
            int s = SmoothCorners.scale();
            int rows = r * s;
            float row = 1f / s;
            for (int i = 0; i < rows; i++) {
                float inset = SmoothCorners.inset(rows, i) / s;
                // Each corner row is 1/s GUI pixel tall, mirrored at top and bottom with the same
                // inset.
                quad(b, pose, x + inset, y + i * row, w - 2f * inset, row, su, sv, color);
                quad(b, pose, x + inset, y + h - (i + 1) * row, w - 2f * inset, row, su, sv, color);
            }
        } else {
            for (int i = 0; i < r; i++) {
                // The plain corner is a staircase: the top row is inset by r and each row below by
                // one less.
                int inset = r - i;
                quad(b, pose, x + inset, y + i, w - 2 * inset, 1f, su, sv, color);
                quad(b, pose, x + inset, y + h - 1 - i, w - 2 * inset, 1f, su, sv, color);
            }
        }
    }

    private static void quad(class_287 b, Matrix4f pose, float x, float y, float w, float h,
                             float su, float sv, int color) {
        // Zero or negative extents, such as h-2r when the rect is exactly 2r tall, emit no
        // vertices.
        if (w <= 0 || h <= 0) return;
        vertex(b, pose, x, y, su, sv, color);
        vertex(b, pose, x, y + h, su, sv, color);
        vertex(b, pose, x + w, y + h, su, sv, color);
        vertex(b, pose, x + w, y, su, sv, color);
    }

    private static void vertex(class_287 b, Matrix4f pose, float x, float y, float su, float sv, int color) {
        if (color != 0) { // color pass: no UVs
            b.method_22918(pose, x, y, 0f).method_39415(color);
            return;
        }
        pose.transformPosition(x, y, 0f, CORNER);
        // The vertex position still goes through the pose; only the UV uses the pre-transformed
        // corner.
        b.method_22918(pose, x, y, 0f)
                .method_22913(CORNER.x * su, 1f - CORNER.y * sv);
    }

    /** Free the level targets and rebind the main framebuffer. No-op on the targets before first use. */
    public static void release() {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] != null) {
                LEVELS[i].method_1238();
                LEVELS[i] = null;
            }
        }
        class_310 mc = class_310.method_1551();
        if (mc.method_1522() != null) mc.method_1522().method_1235(true);
    }

    private Frost() {}

}
