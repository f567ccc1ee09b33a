// Stand-in for Minecraft's SpriteContents: a sprite's name and its image. Sprites here carry no
// animation data, so none of them has a ticker.
package net.minecraft.client.renderer.texture;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.width = originalImage.getWidth();
        this.height = originalImage.getHeight();
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The ticker that animates this sprite, or null for a still sprite. */
    @Nullable
    public SpriteTicker createTicker() {
        return null;
    }
}
