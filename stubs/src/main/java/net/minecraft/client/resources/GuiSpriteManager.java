// Stand-in for Minecraft's GuiSpriteManager: the atlas of GUI sprites.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        // Every lookup gives the missing sprite here, unlike the game.
        return atlas.getSprite(location);
    }
}
