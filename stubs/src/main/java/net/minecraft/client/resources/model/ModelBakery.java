// Stand-in for Minecraft's ModelBakery: here only the fluid textures it names.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material WATER_FLOW = block("block/water_flow");
    public static final Material WATER_OVERLAY = block("block/water_overlay");
    public static final Material LAVA_FLOW = block("block/lava_flow");

    private static Material block(String path) {
        return new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace(path));
    }
}
