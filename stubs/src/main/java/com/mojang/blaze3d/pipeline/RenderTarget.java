// Stand-in for Minecraft's RenderTarget: a framebuffer with a colour texture. No GL here: ids come
// from counters, the size is kept and binding is recorded in GlStateManager.
package com.mojang.blaze3d.pipeline;

import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

public abstract class RenderTarget {
    private static final AtomicInteger NEXT_FRAMEBUFFER = new AtomicInteger(1);

    public int width;
    public int height;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int filterMode;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.frameBufferId = NEXT_FRAMEBUFFER.getAndIncrement();
        // No depth buffer here even with useDepth, unlike Minecraft.
        this.colorTextureId = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(colorTextureId, width, height);
    }

    /** Makes the buffers again at the new size. */
    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        if (colorTextureId > -1) TextureUtil.releaseTextureId(colorTextureId);
        colorTextureId = -1;
        frameBufferId = -1;
    }

    public void setFilterMode(int filterMode) {
        // Only kept here; Minecraft also sets the colour texture's GL filter.
        this.filterMode = filterMode;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    /** Makes this the target drawing goes to; {@code setViewport} has no effect without GL. */
    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(0x8D40, frameBufferId); // GL_FRAMEBUFFER
    }

    private final float[] clearColor = new float[4];

    /** The colour clear() fills with. */
    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** Clears to the clear colour; no GL here. */
    public void clear(boolean clearError) {
    }
}
