/*
 * Builds the crosshair as a list of integer rectangles around a center pixel and draws them as
 * colored quads. settings() rebuilds the rectangles and colors only when HudConfig's revision
 * changes, so draw() and preview() call it first and then read the shared static state it leaves.
 * In invert mode only the shape is drawn, in white; otherwise a rim is drawn first and the ink
 * over it. preview() repaints the same rectangles with GuiGraphics fills for the settings screen.
 */
package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.hud.HudConfig;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A configurable crosshair in place of Minecraft's own: style, size, gap,
 * thickness, color, an optional outline, or inverted ink.
 */
public final class CrosshairPart {
    /**
     * settings() matches the configured style lower-cased; anything other than "t", "dot" or
     * "ring", including an unknown name, draws the cross.
     */
    public static final String[] STYLES = {"cross", "cross_dot", "dot", "ring", "t"};

    /** Minecraft's own crosshair sprite. */
    public static final ResourceLocation SPRITE = ResourceLocation.withDefaultNamespace("hud/crosshair");

    // Unit-centered rectangles (x0,y0,x1,y1), cached per setting revision:
    // drawing is lookups and emits, never allocation.
    private static int[] shape = new int[0];
    /**
     * Each rectangle takes four ints; the counts below are in rectangles, and the arrays only
     * grow, so their length can exceed count * 4.
     */
    private static int[] rim = new int[0];
    private static int shapeCount, rimCount;
    /**
     * Compared with HudConfig.revision() in settings(); a mismatch triggers a rebuild.
     */
    private static int seenRevision = -1;
    private static int ink, rimInk;
    private static boolean invert;

    private CrosshairPart() {}

    /** True when drawn — false hands the slot back to Minecraft's own crosshair. */
    public static boolean draw(GuiGraphics g, int x, int y) {
        if (!HudClient.draws(Part.CROSSHAIR)) return false;
        try {
            settings();
            // Returning true with nothing drawn still claims the slot.
            if (shapeCount == 0) return true;
            // The crosshair is a fixed 15px sprite, centered on the integer
            // position Minecraft draws it at.
            int mx = x + 7, my = y + 7;
            Matrix4f pose = g.pose().last().pose();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            if (invert) {
                // White is drawn with the blend left as it was on entry, the inverting one that
                // the else branch restores, so each covered pixel flips; no rim is drawn here.
                quads(pose, mx, my, shape, shapeCount, 0xffffffff);
            } else {
                // Rim and ink draw with plain alpha blending; the inverting
                // blend is put back afterwards.
                RenderSystem.defaultBlendFunc();
                quads(pose, mx, my, rim, rimCount, rimInk);
                quads(pose, mx, my, shape, shapeCount, ink);
                // Puts the inverting blend back so drawing that follows sees the same state as on
                // entry.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ZERO);
            }
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the crosshair", e);
            return false;
        }
    }

    private static void quads(Matrix4f pose, int mx, int my, int[] rects, int count, int argb) {
        // Skips an empty list and a fully transparent color, so with the outline off (rimInk 0)
        // the rim pass costs nothing.
        if (count == 0 || Colors.alpha(argb) == 0) return;
        BufferBuilder out = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Vertices go x0y0, x0y1, x1y1, x1y0: one quad per rectangle, with x1 and y1 exclusive
        // edges.
        for (int i = 0; i < count * 4; i += 4) {
            float x0 = mx + rects[i], y0 = my + rects[i + 1];
            float x1 = mx + rects[i + 2], y1 = my + rects[i + 3];
            out.addVertex(pose, x0, y0, 0f).setColor(argb);
            out.addVertex(pose, x0, y1, 0f).setColor(argb);
            out.addVertex(pose, x1, y1, 0f).setColor(argb);
            out.addVertex(pose, x1, y0, 0f).setColor(argb);
        }
        MeshData mesh = out.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /** Plain fills over the preview's ground; the invert blend has no fill
     *  equivalent, so in invert the inside is drawn as the ground's inverse. */
    static void preview(GuiGraphics g, int mx, int my, int ground) {
        settings();
        if (invert) {
            // Example: ground 0xff16161a gives an opaque 0xffe9e9e5.
            int inside = 0xff000000 | ~ground & 0xffffff;
            for (int i = 0; i < shapeCount * 4; i += 4)
                g.fill(mx + shape[i], my + shape[i + 1], mx + shape[i + 2], my + shape[i + 3], inside);
            return;
        }
        // The rim is filled first so the ink covers all but its one-pixel border; with no outline
        // rimCount is 0 and the loop is skipped.
        for (int i = 0; i < rimCount * 4; i += 4)
            g.fill(mx + rim[i], my + rim[i + 1], mx + rim[i + 2], my + rim[i + 3], rimInk);
        for (int i = 0; i < shapeCount * 4; i += 4)
            g.fill(mx + shape[i], my + shape[i + 1], mx + shape[i + 2], my + shape[i + 3], ink);
    }

    private static void settings() {
        if (seenRevision == HudConfig.revision()) return;
        seenRevision = HudConfig.revision();
        HudConfig cfg = HudConfig.get();
        invert = cfg.crosshairInvert;
        // The top byte is forced to ff, so the crosshair is always opaque whatever alpha fromHex
        // returns.
        ink = 0xff000000 | Colors.fromHex(cfg.crosshairColor, 0xffffffff);
        // A near-black rim, one pixel out.
        rimInk = cfg.crosshairOutline ? 0xff141414 : 0;
        shapeCount = 0;
        int size = Mth.clamp(cfg.crosshairSize, 1, 10);
        int gap = Mth.clamp(cfg.crosshairGap, 0, 8);
        int th = Mth.clamp(cfg.crosshairThickness, 1, 3);
        // Arms sit beside the center pixel, never over it.
        int a = -(th / 2);
        int b = a + th;
        String style = cfg.crosshairStyle == null ? "" : cfg.crosshairStyle.toLowerCase(Locale.ROOT);
        switch (style) {
            case "t" -> {
                // Size 4, gap 2: the left arm covers x -6 to -3, the right arm 3 to 6, leaving
                // column 0 and the gap clear.
                rect(-gap - size, a, -gap, b);
                rect(1 + gap, a, 1 + gap + size, b);
                // The "t" style has no upward arm.
                rect(a, 1 + gap, b, 1 + gap + size);
            }
            // A square of side 2 * th + 1: 3, 5 or 7 pixels.
            case "dot" -> rect(-th, -th, th + 1, th + 1);
            case "ring" -> {
                // Gap 2 and size 4 give a radius of 2 + 2 + 2 = 6.
                ring(gap + size / 2 + 2, th);
                rect(0, 0, 1, 1); // center dot
            }
            default -> { // cross / cross_dot
                rect(-gap - size, a, -gap, b);
                rect(1 + gap, a, 1 + gap + size, b);
                rect(a, -gap - size, b, -gap);
                rect(a, 1 + gap, b, 1 + gap + size);
                if ("cross_dot".equals(style)) {
                    // For cross_dot, a th by th square on the arms' common band; at th 1 that is
                    // the single pixel 0,0.
                    rect(a, a, b, b);
                }
            }
        }
        // The rim: every rect grown by one pixel all round. No outline, no rim.
        if (rim.length < shape.length) rim = new int[shape.length];
        rimCount = rimInk == 0 ? 0 : shapeCount;
        for (int i = 0; i < rimCount * 4; i += 4) {
            rim[i] = shape[i] - 1; rim[i + 1] = shape[i + 1] - 1;
            rim[i + 2] = shape[i + 2] + 1; rim[i + 3] = shape[i + 3] + 1;
        }
    }

    private static void rect(int x0, int y0, int x1, int y1) {
        if (x1 <= x0 || y1 <= y0) return;
        // Doubles the array, starting at 16 ints (four rectangles), so a rebuild rarely allocates.
        if (shape.length < (shapeCount + 1) * 4) shape = Arrays.copyOf(shape, Math.max(16, shape.length * 2));
        int i = shapeCount++ * 4;
        shape[i] = x0; shape[i + 1] = y0; shape[i + 2] = x1; shape[i + 3] = y1;
    }

    private static void ring(int radius, int thickness) {
        float inner = radius - thickness / 2f, outer = radius + thickness / 2f;
        // Each row emits its runs of pixels whose distance from center falls in [inner, outer) as
        // one-pixel-tall rectangles; radius 6, thickness 1 keeps distances from 5.5 up to 6.5. The
        // extra last column is always outside, so a run reaching the right end still closes.
        for (int dy = -radius - thickness; dy <= radius + thickness; dy++) {
            int run = Integer.MIN_VALUE;
            for (int dx = -radius - thickness; dx <= radius + thickness + 1; dx++) {
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                boolean in = dx <= radius + thickness && d >= inner && d < outer;
                if (in && run == Integer.MIN_VALUE) run = dx;
                if (!in && run != Integer.MIN_VALUE) { rect(run, dy, dx, dy + 1); run = Integer.MIN_VALUE; }
            }
        }
    }
}
