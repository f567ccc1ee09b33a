// Stand-in for Minecraft's BakedModel: a model's quads per face, ready to draw.
package net.minecraft.client.resources.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** The quads facing {@code side}, or with a null side those not culled against any face. */
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    /** Whether the model is lit like a block (side lit) rather than flat. */
    boolean usesBlockLight();

    TextureAtlasSprite getParticleIcon();

    /** Whether the model is drawn in the GUI as a block in 3D rather than flat. */
    default boolean isGui3d() {
        // The game has no default here; each model answers for itself.
        return usesBlockLight();
    }
}
