package dev.galvimex.slate.core.compat.journeymap;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;

import java.util.function.Supplier;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

/**
 * Draws Slate's frame around JourneyMap's minimap, square or round: a border with a drop shadow down and
 * to the right, faded with the minimap's own alpha.
 */
public final class JourneyMapMinimapDraw {

    /** Where the round rim sits, as a share of the map's half width: just inside the edge of what the map drew. */
    private static final float ROUND_MAP = 0.9765625f;

    /** Segments of the round rim. */
    private static final int ROUND_SIDES = 96;

    private JourneyMapMinimapDraw() {}

    /** One physical pixel in the pose's units: the GUI scale over the pose's own scale. */
    public static float pixel(Matrix4f pose) {
        // The length of the pose's first column is its x scale, e.g. a pose scaled by 2 gives 2.
        float scale = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01());
        float gui = (float) class_310.method_1551().method_22683().method_4495();
        // GUI scale below 1 counts as 1; a zero or non-finite pose scale falls back to the GUI
        // scale alone, avoiding a divide by zero. At GUI scale 3 and pose scale 1.5, a pixel is 2
        // units.
        return scale > 1e-4f && Float.isFinite(scale) ? Math.max(1f, gui) / scale : Math.max(1f, gui);
    }

    /** How many corner steps fit a rectangle: the configured radius, at most what half its shorter side holds in pixels, and never below zero. */
    private static int steps(float w, float h, float p) {
        // E.g. a 40-unit-wide side with p = 1 fits at most 19 steps; the minus one keeps the
        // corners from meeting.
        int most = (int) Math.floor(Math.min(w, h) / (2f * p)) - 1;
        return Math.max(0, Math.min(JourneyMapStyle.radius(), most));
    }

    /** The corner steps for the map itself: one fewer than its frame's, which sits a pixel outside it. */
    public static int mapSteps(Matrix4f pose, float w, float h) {
        float p = pixel(pose);
        // The frame is measured a pixel out on every side, so its size grows by 2p each way before
        // the steps are worked out.
        return Math.max(0, steps(w + 2f * p, h + 2f * p, p) - 1);
    }

    /** A filled rectangle as one quad; empty ones are skipped. */
    private static void quad(class_4588 c, Matrix4f m, float x0, float y0, float x1, float y1, int argb) {
        // Zero-width and inverted rectangles add no vertices, so callers can pass insets larger
        // than the side.
        if (x1 <= x0 || y1 <= y0) return;
        c.method_22918(m, x0, y0, 0f).method_39415(argb);
        c.method_22918(m, x0, y1, 0f).method_39415(argb);
        c.method_22918(m, x1, y1, 0f).method_39415(argb);
        c.method_22918(m, x1, y0, 0f).method_39415(argb);
    }

    /**
     * A one-pixel border around a rectangle, its corners cut in {@code r} one-pixel steps: the four
     * straight edges, then one pixel per step at each corner.
     */
    private static void outlineRound(class_4588 c, Matrix4f m, float x, float y, float w, float h, int r, float p, int argb) {
        quad(c, m, x + r * p, y, x + w - r * p, y + p, argb);
        quad(c, m, x + r * p, y + h - p, x + w - r * p, y + h, argb);
        // The sides start a pixel lower than the top edge's inset, since the last corner step
        // fills that pixel.
        quad(c, m, x, y + (r + 1) * p, x + p, y + h - (r + 1) * p, argb);
        quad(c, m, x + w - p, y + (r + 1) * p, x + w, y + h - (r + 1) * p, argb);
        // Each corner: step i sits i pixels from the top or bottom and r - i pixels from the side.
        for (int i = 1; i <= r; i++) {
            float dx = (r - i) * p;
            float dy = i * p;
            quad(c, m, x + dx, y + dy, x + dx + p, y + dy + p, argb);
            quad(c, m, x + w - dx - p, y + dy, x + w - dx, y + dy + p, argb);
            quad(c, m, x + dx, y + h - dy - p, x + dx + p, y + h - dy, argb);
            quad(c, m, x + w - dx - p, y + h - dy - p, x + w - dx, y + h - dy, argb);
        }
    }

    /**
     * The drop shadow, two pixels down and to the right of the rectangle, following its stepped
     * corners.
     */
    private static void shadowRound(class_4588 c, Matrix4f m, float x, float y, float w, float h, int r, float p, int argb) {
        float d = 2f * p;
        // Right side: the full column, with a one-pixel sliver at each end where the corners step in.
        quad(c, m, x + w, y + d + r * p, x + w + d, y + h + d - r * p, argb);
        if (r >= 1) {
            quad(c, m, x + w, y + d + (r - 1) * p, x + w + p, y + d + r * p, argb);
            quad(c, m, x + w, y + h + d - r * p, x + w + p, y + h + d - (r - 1) * p, argb);
        }
        // Bottom: two rows, the lower one inset by the full corner, the upper one by a step less.
        for (int j = 0; j < 2; j++) {
            float inset = Math.max(0, r - j) * p;
            // The right end is capped at x + w, so the bottom rows never run under the right
            // column, which draws the area past it.
            quad(c, m, x + d + inset, y + h + (1 - j) * p, Math.min(x + w, x + w + d - inset), y + h + (2 - j) * p, argb);
        }
        // Bottom-right corner: fills in under the border's steps.
        for (int j = 0; j < r; j++) {
            quad(c, m, x + w - (r - j) * p, y + h - (j + 1) * p, x + w, y + h - j * p, argb);
        }
    }

    /** A builder for coloured quads. */
    private static class_287 begin() {
        return class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
    }

    private static class_5944 shaderWas;
    private static final Supplier<class_5944> SHADER_WAS = () -> shaderWas;

    private static void end(class_287 builder) {
        class_9801 mesh = builder.method_60794();
        // An empty builder yields no mesh, and drawing is skipped with the shader left as it was.
        if (mesh == null) return;
        // The shader bound before, put back after drawing.
        shaderWas = RenderSystem.getShader();
        // The position-colour shader matches the builder's vertex format; the shader colour is
        // reset so stale tints don't tint the frame.
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        class_286.method_43433(mesh);
        // The previous shader is only restored when there was one; the static is cleared so no
        // shader is held between frames.
        if (shaderWas != null) RenderSystem.setShader(SHADER_WAS);
        shaderWas = null;
    }

    private static int border(Palette p, float opacity) {
        return Colors.scaleAlpha(p.borderStrong(), opacity);
    }

    private static int shadow(Palette p, float opacity) {
        // The shadow is drawn at 60% of the faded alpha, so it stays lighter than the border.
        return Colors.scaleAlpha(p.shadow(), 0.6f * opacity);
    }

    /** The factor the frame is faded by, following the minimap's own alpha: non-finite values count as opaque, others are clamped to 0..1. */
    private static float opacity(float frameAlpha) {
        return Float.isFinite(frameAlpha) ? Math.max(0f, Math.min(1f, frameAlpha)) : 1f;
    }

    /**
     * The square minimap's frame: a border with stepped corners a pixel outside the map, and the drop
     * shadow beneath it.
     */
    public static void squareFrame(class_332 ctx, float x, float y, float w, float h, float frameAlpha) {
        float opacity = opacity(frameAlpha);
        // Below about 1/255 the frame would be invisible, so nothing is built.
        if (opacity <= 0.004f) return;
        Matrix4f m = ctx.method_51448().method_23760().method_23761();
        float p = pixel(m);
        Palette palette = JourneyMapStyle.palette();
        // The steps are worked out for the outer, pixel-larger rectangle that is actually drawn.
        int r = steps(w + 2f * p, h + 2f * p, p);

        // One mesh for the lot: the shadow first, the border over it, both a pixel outside the map.
        class_287 out = begin();
        // Order within the mesh is draw order: the border is laid after the shadow so it covers
        // any overlap.
        shadowRound(out, m, x - p, y - p, w + 2f * p, h + 2f * p, r, p, shadow(palette, opacity));
        outlineRound(out, m, x - p, y - p, w + 2f * p, h + 2f * p, r, p, border(palette, opacity));
        end(out);
    }

    /** The round minimap's frame: a ring on the map's edge, with a two-pixel shadow down and to the right on its lower half. */
    public static void roundFrame(class_332 ctx, float x, float y, float width, float frameAlpha) {
        float opacity = opacity(frameAlpha);
        if (opacity <= 0.004f) return;
        Matrix4f m = ctx.method_51448().method_23760().method_23761();
        float p = pixel(m);
        Palette palette = JourneyMapStyle.palette();

        float half = width / 2f;
        float cx = x + half;
        float cy = y + half;
        // E.g. a 128-wide map gives half 64 and a rim at 62.5 from the centre.
        float map = half * ROUND_MAP;
        // The rim's inner edge just inside the map's edge, its outer edge a pixel outside it.
        float inner = map - p / Math.max(1f, (float) class_310.method_1551().method_22683().method_4495());
        float outer = map + p;
        float d = 2f * p;
        int ring = border(palette, opacity);
        int shade = shadow(palette, opacity);

        class_287 out = begin();
        float lastSin = 0f;
        float lastCos = 0f;
        // The loop goes to ROUND_SIDES inclusive, so the last segment closes back on the first
        // point.
        for (int i = 0; i <= ROUND_SIDES; i++) {
            double angle = i / (double) ROUND_SIDES * (Math.PI * 2.0);
            float sin = (float) Math.sin(angle);
            // The negated cosine puts angle 0 at the top, and with y growing downward the ring
            // runs clockwise on screen.
            float cos = (float) -Math.cos(angle);
            if (i > 0) {
                // Rim segment.
                out.method_22918(m, cx + inner * lastSin, cy + inner * lastCos, 0f).method_39415(ring);
                out.method_22918(m, cx + inner * sin, cy + inner * cos, 0f).method_39415(ring);
                out.method_22918(m, cx + outer * sin, cy + outer * cos, 0f).method_39415(ring);
                out.method_22918(m, cx + outer * lastSin, cy + outer * lastCos, 0f).method_39415(ring);

                // Shadow segment, only on the side facing down and to the right.
                if (lastSin + lastCos + sin + cos > 0f) {
                    out.method_22918(m, cx + outer * lastSin, cy + outer * lastCos, 0f).method_39415(shade);
                    out.method_22918(m, cx + outer * sin, cy + outer * cos, 0f).method_39415(shade);
                    out.method_22918(m, cx + outer * sin + d, cy + outer * cos + d, 0f).method_39415(shade);
                    out.method_22918(m, cx + outer * lastSin + d, cy + outer * lastCos + d, 0f).method_39415(shade);
                }
            }
            lastSin = sin;
            lastCos = cos;
        }
        end(out);
    }
}
