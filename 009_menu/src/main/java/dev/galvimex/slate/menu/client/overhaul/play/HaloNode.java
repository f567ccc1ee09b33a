package dev.galvimex.slate.menu.client.overhaul.play;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.node.StageNode;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

/**
 * A flat, non-pickable halo ring drawn additively in the translucent pass: a stack of nested annuli whose light
 * rises towards {@link #RADIUS} and fades out on both sides, plus a dashed ring of {@link #WIDTH} centred on
 * {@link #RADIUS}.
 */
final class HaloNode extends StageNode {
    /** Radius of the dashed ring. */
    static final float RADIUS = 0.82f;
    /** Width of the dashed ring. */
    static final float WIDTH = 0.058f;
    /** Inner/outer extents of the glow bands. */
    static final float INNER = 0.46f;
    static final float OUTER = 1.2f;

    private static final int DASHES = 18;
    private static final int SEGMENTS = 36;

    /**
     * Glow band edges from {@link #INNER} out to {@link #OUTER}, and the light fraction at each edge; the light
     * is interpolated across each band.
     */
    private static final float[] BAND_AT    = { 0.46f, 0.64f, 0.75f, 0.82f, 0.89f, 1.02f, 1.20f };
    /**
     * BAND_LIGHT must have the same length as BAND_AT; the peak of 0.30 sits at 0.82, matching
     * RADIUS.
     */
    private static final float[] BAND_LIGHT = { 0.00f, 0.07f, 0.19f, 0.30f, 0.19f, 0.06f, 0.00f };

    private final int color;

    HaloNode(int argb) {
        color = argb;
        // Bounds are a thin slab 0.02 thick around y = 0 spanning the outermost glow band.
        bounds(-OUTER, -0.01f, -OUTER, OUTER, 0.01f, OUTER);
        pickable(false);
        hoverFeel(0f, 1f);
    }

    @Override
    protected void draw(StageRenderContext ctx) {}

    @Override
    public boolean hasTranslucentPass() { return true; }

    @Override
    protected void drawTranslucent(StageRenderContext ctx) {
        // Node alpha scales the colour's own alpha; a colour of 0x80FFFFFF at full node alpha
        // gives about 0.5.
        float baseA = alpha() * ((color >>> 24) & 0xFF) / 255f;
        // Below roughly 1/255 every vertex alpha would round to zero, so nothing is drawn or set
        // up.
        if (baseA <= 0.004f) return;
        Matrix4f m = ctx.pose.method_23760().method_23761();

        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.enableBlend();
        StageBlend.add();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping additive bands and later translucent
        // nodes are not clipped by the halo.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        class_287 bb = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1576);

        // Each band is a ring of SEGMENTS quads from BAND_AT[band] to BAND_AT[band + 1], with
        // alpha interpolated inward to outward.
        for (int band = 0; band < BAND_AT.length - 1; band++) {
            float r0 = BAND_AT[band], r1 = BAND_AT[band + 1];
            int a0 = Math.round(255f * baseA * BAND_LIGHT[band]);
            int a1 = Math.round(255f * baseA * BAND_LIGHT[band + 1]);
            for (int i = 0; i < SEGMENTS; i++) {
                // Angles run over a full turn, 0 to 2π; sin gives x and cos gives z so the ring
                // lies flat in the XZ plane.
                float t0 = (i / (float) SEGMENTS) * 6.2831855f;
                float t1 = ((i + 1) / (float) SEGMENTS) * 6.2831855f;
                bb.method_22918(m, class_3532.method_15374(t0) * r0, 0f, class_3532.method_15362(t0) * r0).method_1336(r, g, b, a0);
                bb.method_22918(m, class_3532.method_15374(t0) * r1, 0f, class_3532.method_15362(t0) * r1).method_1336(r, g, b, a1);
                bb.method_22918(m, class_3532.method_15374(t1) * r1, 0f, class_3532.method_15362(t1) * r1).method_1336(r, g, b, a1);
                bb.method_22918(m, class_3532.method_15374(t1) * r0, 0f, class_3532.method_15362(t1) * r0).method_1336(r, g, b, a0);
            }
        }

        // Sharp rim: each dash is split into three short slivers with gaps between them.
        float rIn = 0.791f, rOut = 0.849f;
        // The rim uses the full base alpha, unlike the glow bands which peak at 30% of it.
        int aRim = Math.round(255f * baseA);
        for (int dash = 0; dash < DASHES; dash++) {
            for (int s = 0; s < 3; s++) {
                // Within each dash the slivers cover 0.2-0.4, 0.4-0.6 and 0.6-0.8 of the dash
                // period, so neighbouring slivers touch and the dash is one arc with gaps of 0.4
                // between dashes.
                float t0 = ((dash + 0.2f + s * 0.2f) / DASHES) * 6.2831855f;
                float t1 = ((dash + 0.4f + s * 0.2f) / DASHES) * 6.2831855f;
                bb.method_22918(m, class_3532.method_15374(t0) * rIn, 0f, class_3532.method_15362(t0) * rIn).method_1336(r, g, b, aRim);
                bb.method_22918(m, class_3532.method_15374(t0) * rOut, 0f, class_3532.method_15362(t0) * rOut).method_1336(r, g, b, aRim);
                bb.method_22918(m, class_3532.method_15374(t1) * rOut, 0f, class_3532.method_15362(t1) * rOut).method_1336(r, g, b, aRim);
                bb.method_22918(m, class_3532.method_15374(t1) * rIn, 0f, class_3532.method_15362(t1) * rIn).method_1336(r, g, b, aRim);
            }
        }

        class_9801 built = bb.method_60794();
        // A null result means no vertices were built, so there is nothing to draw.
        if (built != null) class_286.method_43433(built);

        // Blend mode, culling and depth writes are restored after drawing, so later nodes are not
        // drawn additively.
        StageBlend.over();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

}
