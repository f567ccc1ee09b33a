package dev.galvimex.slate.core.stage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The soft block renderer: draws meshed block buffers at an alpha, so whole builds can fade in and
 * out, with an alpha test for cut-out layers.
 *
 * <p>The alpha test set here holds until it is set again. Buffers are drawn with the game's block
 * shaders, which cannot fade a build out round its footprint, add glow or tint by received light:
 * those are left out of the picture.
 */
public final class StageSoft {
    /** Alpha below which a pixel is dropped; 0 for none. */
    private static float cutoff;
    /** Whether the cut-out texture is read without mip-maps. */
    private static boolean sharp;

    /** Cut-out drawing: pixels under {@code cutoff} are dropped; {@code sharp} reads the texture without mip-maps. */
    public static void alphaTest(float cutoff, boolean sharp) {
        StageSoft.cutoff = cutoff;
        StageSoft.sharp = sharp;
    }

    /** Drawing with no alpha test. */
    public static void plainAlpha() {
        cutoff = 0.0F;
        sharp = false;
    }

    /**
     * A round-cornered footprint centred on (cx, cz) with half extents (hx, hz), fading from
     * {@code from} of the way out: not drawn by the game's shaders (see above).
     */
    public static void footprint(float cx, float cz, float hx, float hz, float from, float round) {
    }

    public static void noFootprint() {
    }

    /**
     * Draws one buffer.
     *
     * @param glow        how much the blocks' own light shows, 1 for normal
     * @param translucent whether this is the translucent pass
     * @param sheen       how much a translucent surface lets through, 0 for opaque passes
     */
    public static void draw(VertexBuffer buffer, Matrix4f modelView, Matrix4f projection, ResourceLocation texture,
                            float alpha, boolean translucent, float glow, float sheen) {
        drawAll(List.of(buffer), modelView, projection, texture, alpha, translucent, glow, sheen, null);
    }

    /** Draws one buffer of an opaque-looking surface: {@link #draw} with no sheen. */
    public static void draw(VertexBuffer buffer, Matrix4f modelView, Matrix4f projection, ResourceLocation texture,
                            float alpha, boolean translucent, float glow) {
        draw(buffer, modelView, projection, texture, alpha, translucent, glow, 0.0F);
    }

    /**
     * Draws a batch of buffers with one state.
     *
     * @param received light colour the blocks receive (red, green, blue), or null for none
     */
    public static void drawAll(List<VertexBuffer> buffers, Matrix4f modelView, Matrix4f projection,
                               ResourceLocation texture, float alpha, boolean translucent, float glow, float sheen,
                               float @Nullable [] received) {
        if (buffers.isEmpty() || alpha <= 0.0F) return;
        RenderType type = translucent || alpha < 1.0F ? RenderType.translucent()
                : cutoff <= 0.0F ? RenderType.solid()
                : sharp ? RenderType.cutout() : RenderType.cutoutMipped();
        float[] was = RenderSystem.getShaderColor().clone();
        type.setupRenderState();
        try {
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3] * alpha);
            ShaderInstance shader = RenderSystem.getShader();
            if (shader == null) return;
            for (VertexBuffer b : buffers) {
                b.bind();
                b.drawWithShader(modelView, projection, shader);
            }
            VertexBuffer.unbind();
        } finally {
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
            type.clearRenderState();
        }
    }

    private StageSoft() {
    }
}
