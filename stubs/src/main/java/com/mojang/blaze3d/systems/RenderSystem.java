// Stand-in for Minecraft's RenderSystem: the render state the project sets and reads. No GL here:
// every setter keeps its value (shader, shader colour and textures, blend, depth, cull, projection),
// the getters return them, and nothing is asserted.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    @Nullable private static Thread renderThread;
    @Nullable private static ShaderInstance shader;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    /** Texture bound to each sampler: a location or a texture id. */
    private static final Object[] SHADER_TEXTURES = new Object[12];
    private static int boundTexture;
    private static boolean blend;
    private static GlStateManager.SourceFactor srcRgb = GlStateManager.SourceFactor.SRC_ALPHA;
    private static GlStateManager.DestFactor dstRgb = GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA;
    private static GlStateManager.SourceFactor srcAlpha = GlStateManager.SourceFactor.ONE;
    private static GlStateManager.DestFactor dstAlpha = GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA;
    private static int blendEquation = 0x8006; // GL_FUNC_ADD
    private static boolean depthTest;
    private static int depthFunc = 0x0201; // GL_LESS
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final int[] VIEWPORT = new int[4];

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread (the game does this once, as it starts). */
    public static void initRenderThread() {
        // A second call moves the render thread here, while the real one throws.
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    /** The live colour array, as the real one returns it. */
    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int sampler, ResourceLocation texture) {
        SHADER_TEXTURES[sampler] = texture;
    }

    public static void setShaderTexture(int sampler, int textureId) {
        SHADER_TEXTURES[sampler] = textureId;
    }

    public static void bindTexture(int textureId) {
        boundTexture = textureId;
        GlStateManager._bindTexture(textureId);
    }

    /** The texture id bound to {@code sampler}: 0 for none, and for a texture named by location (none is loaded here). */
    public static int getShaderTexture(int sampler) {
        return SHADER_TEXTURES[sampler] instanceof Integer id ? id : 0;
    }

    /**
     * For the stand-in's drawing (BufferUploader): whether a mesh drawn now goes over what is under it by its
     * alpha (the GUI's blend: source alpha, one minus source alpha, added), replaces it (blending off), or
     * neither (null: another blend, which the stand-in does not draw).
     */
    @Nullable
    public static Boolean blendsOver() {
        if (!blend) return Boolean.FALSE;
        boolean over = srcRgb == GlStateManager.SourceFactor.SRC_ALPHA
                && dstRgb == GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA && blendEquation == 0x8006;
        return over ? Boolean.TRUE : null;
    }

    /** For the stand-in's drawing: the viewport, x, y (from the window's bottom), width and height. */
    public static int[] viewport() {
        return VIEWPORT.clone();
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        RenderSystem.srcRgb = srcRgb;
        RenderSystem.dstRgb = dstRgb;
        RenderSystem.srcAlpha = srcAlpha;
        RenderSystem.dstAlpha = dstAlpha;
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        blendFuncSeparate(src, dst, src, dst);
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void blendEquation(int mode) {
        blendEquation = mode;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    /** Which colour channels drawing writes; kept, as nothing reaches GL. */
    private static final boolean[] colorMask = {true, true, true, true};

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorMask[0] = red;
        colorMask[1] = green;
        colorMask[2] = blue;
        colorMask[3] = alpha;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        vertexSorting = savedVertexSorting;
    }

    public static void viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    /** Clears the given buffers of the bound framebuffer; there is none to clear without GL. */
    public static void clear(int mask, boolean checkError) {
    }

    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();

    /** The model-view matrices world drawing multiplies onto. */
    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Takes the top of the model-view stack as the matrix shaders use. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }
    private static boolean polygonOffset;
    private static float polygonOffsetFactor;
    private static float polygonOffsetUnits;
    private static float lineWidth = 1.0F;

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void enablePolygonOffset() {
        polygonOffset = true;
    }

    public static void disablePolygonOffset() {
        polygonOffset = false;
    }

    public static void polygonOffset(float factor, float units) {
        polygonOffsetFactor = factor;
        polygonOffsetUnits = units;
    }

    public static void lineWidth(float width) {
        lineWidth = width;
    }

    /** The blend factors as GL numbers: kept as given. */
    private static final int[] blendNumbers = new int[4];

    /**
     * Unlike the real one, this leaves the enum factors as they were, so blendsOver() ignores
     * blends set by number.
     */
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendNumbers[0] = srcRgb;
        blendNumbers[1] = dstRgb;
        blendNumbers[2] = srcAlpha;
        blendNumbers[3] = dstAlpha;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    @Nullable private static int[] scissor;

    /** Clips drawing to the box, in window pixels (kept: nothing is drawn through GL). */
    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** Runs the drawing with fancy graphics; the stand-in has only the one setting, so it just runs it. */
    public static void runAsFancy(Runnable drawing) {
        drawing.run();
    }
}
