// Stand-in for Minecraft's TextureAtlas: the sprites stitched into one texture, by name. The stand-in
// game stitches no resource sprites, so the atlas holds only its missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, MissingTextureAtlasSprite.create(), 16, 16, 0, 0);
        texturesByName.put(MissingTextureAtlasSprite.getLocation(), missing);
    }

    public ResourceLocation location() {
        return location;
    }

    /** The sprite of that name, or the missing sprite. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : missing;
    }
}
