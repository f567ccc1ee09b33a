// Stand-in for Minecraft's ModelManager: the baked models by location, the block model shaper and the
// missing model. No model resources are baked in the stand-in game, so lookups give the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
    private final BakedModel missingModel;

    public ModelManager() {
        // The missing model: no quads, the missing sprite of the block atlas as its particle.
        TextureAtlasSprite missingSprite = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(MissingTextureAtlasSprite.getLocation());
        this.missingModel = new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
                return List.of();
            }

            @Override
            public boolean usesBlockLight() {
                return true;
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return missingSprite;
            }
        };
    }

    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    /** The atlas stitched at that location (the stand-in's atlases hold only their missing sprite). */
    public TextureAtlas getAtlas(ResourceLocation location) {
        // An unknown location makes a new atlas here, where the game throws.
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }
}
