// Stand-in for Minecraft's DynamicTexture: a texture made from an image held in memory.
package net.minecraft.client.renderer.texture;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    @Nullable private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Unlike the game's constructor, this one uploads nothing; call upload.
        this.pixels = pixels;
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    private boolean blur;
    private boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** Sends the held image to this texture, sized to it. */
    public void upload() {
        if (pixels == null) return;
        bind();
        com.mojang.blaze3d.platform.TextureUtil.prepareImage(getId(), pixels.getWidth(), pixels.getHeight());
        pixels.upload(0, 0, 0, false);
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
