// Stand-in for Minecraft's Material: a texture named within an atlas.
package net.minecraft.client.resources.model;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    /** The sprite in its atlas, or null while that atlas is not loaded. */
    public TextureAtlasSprite sprite() {
        AbstractTexture atlas = Minecraft.getInstance().getTextureManager().getTexture(atlasLocation);
        return atlas instanceof TextureAtlas a ? a.getSprite(texture) : null;
    }
}
