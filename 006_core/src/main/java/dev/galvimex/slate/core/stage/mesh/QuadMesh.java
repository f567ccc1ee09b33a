package dev.galvimex.slate.core.stage.mesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** Helpers for meshes built quad by quad from block textures. */
public final class QuadMesh {
    private QuadMesh() {}

    /**
     * A block texture by name: "stone" is {@code minecraft:block/stone}, "mymod:thing" is
     * {@code mymod:block/thing}; a name that has a folder already is taken as it is. The missing sprite
     * when the atlas has no such texture.
     */
    public static TextureAtlasSprite sprite(String name) {
        // parse throws on characters not allowed in a resource location.
        ResourceLocation id = ResourceLocation.parse(name);
        // The prefix is added only without a slash, so "block/stone" and "item/apple" pass
        // unchanged.
        if (!id.getPath().contains("/")) id = id.withPrefix("block/");
        return Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id);
    }
}
