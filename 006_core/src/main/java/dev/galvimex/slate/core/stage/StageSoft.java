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
        // Static state: holds for every later drawAll from any caller until alphaTest or
        // plainAlpha is called again.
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
        // Single buffers go through the batch path with no received light.
        drawAll(List.of(buffer), modelView, projection, texture, alpha, translucent, glow, sheen, null);
    }

    /** Draws one buffer with the blocks' own light as normal. */
    public static void draw(VertexBuffer buffer, Matrix4f modelView, Matrix4f projection, ResourceLocation texture,
                            float alpha, boolean translucent) {
        draw(buffer, modelView, projection, texture, alpha, translucent, 1.0F);
    }

    /** The vertex format of loose quads drawn like entities: {@link #begin} and {@link #end}. */
    public static final com.mojang.blaze3d.vertex.VertexFormat ENTITY = com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY;

    /** A colour (RGB) the drawing is shaded toward, and how far; 0 for none. */
    private static int castRgb;
    private static float castAmount;

    /** Shades what is drawn next toward {@code rgb} by {@code amount} (0..1), until {@link #noCast}. */
    public static void cast(int rgb, float amount) {
        castRgb = rgb;
        // Clamped, so cast(rgb, 2) shades fully and a negative amount shades not at all.
        castAmount = Math.max(0.0F, Math.min(1.0F, amount));
    }

    /** Drawing with no shade cast over it. */
    public static void noCast() {
        // castRgb is kept; with amount 0 tint() returns the colour unchanged.
        castAmount = 0.0F;
    }

    /** Starts loose quads in {@code format}; {@link #end} draws them. */
    public static com.mojang.blaze3d.vertex.BufferBuilder begin(com.mojang.blaze3d.vertex.VertexFormat format) {
        return com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, format);
    }

    /** Draws the quads begun with {@link #begin}, with {@code texture}, at {@code alpha}. */
    public static void end(com.mojang.blaze3d.vertex.BufferBuilder quads, com.mojang.blaze3d.vertex.VertexFormat format,
                           ResourceLocation texture, float alpha, boolean translucent) {
        com.mojang.blaze3d.vertex.MeshData mesh = quads.build();
        // build() gives null when no vertex was added; then there is nothing to draw or close.
        if (mesh == null) return;
        if (alpha <= 0.0F) {
            // Closed even when not drawn, so the mesh's memory is always released.
            mesh.close();
            return;
        }
        // Cloned because getShaderColor hands back the live array; without the copy setShaderColor
        // would overwrite the saved colour.
        float[] was = RenderSystem.getShaderColor().clone();
        RenderSystem.enableBlend();
        try {
            RenderSystem.setShaderTexture(0, texture);
            float[] tint = tint(was);
            // Red, green and blue are shaded by the cast; alpha multiplies the alpha already set.
            RenderSystem.setShaderColor(tint[0], tint[1], tint[2], was[3] * alpha);
            com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
        } finally {
            // Restored even when drawing throws, so later draws start from the caller's colour.
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        }
    }

    /** The shader colour's red, green and blue shaded by the cast. */
    private static float[] tint(float[] color) {
        // Moves each channel toward the cast colour by k. For example cast(0xFF8000, 0.5) on white
        // gives (1.0, 0.75, 0.5).
        float k = castAmount;
        return new float[] {
                color[0] + ((castRgb >> 16 & 0xFF) / 255.0F - color[0]) * k,
                color[1] + ((castRgb >> 8 & 0xFF) / 255.0F - color[1]) * k,
                color[2] + ((castRgb & 0xFF) / 255.0F - color[2]) * k};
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
        // Any fade forces the translucent type so blending applies even to solid layers. Otherwise
        // cutoff 0 means solid, and sharp picks cutout over cutoutMipped. Only whether cutoff is
        // above 0 matters here.
        RenderType type = translucent || alpha < 1.0F ? RenderType.translucent()
                : cutoff <= 0.0F ? RenderType.solid()
                : sharp ? RenderType.cutout() : RenderType.cutoutMipped();
        float[] was = RenderSystem.getShaderColor().clone();
        // Sets the shader among other state, so the shader must be read after this.
        type.setupRenderState();
        try {
            RenderSystem.setShaderTexture(0, texture);
            float[] tint = tint(was);
            RenderSystem.setShaderColor(tint[0], tint[1], tint[2], was[3] * alpha);
            ShaderInstance shader = RenderSystem.getShader();
            // With no shader nothing is drawn; the finally block still restores colour and state.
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
