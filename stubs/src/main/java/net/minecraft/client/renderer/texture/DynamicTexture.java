// Stand-in for Minecraft's DynamicTexture: a texture made from an image held in memory.
package net.minecraft.client.renderer.texture;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    @Nullable private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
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
