// Stand-in for Minecraft's BlockRenderDispatcher: draws blocks and liquids into vertex consumers.
// 3D world rendering does nothing here; models come from the block model shaper.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper, BlockColors blockColors) {
        this.blockModelShaper = blockModelShaper;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
                              VertexConsumer consumer, boolean checkSides, RandomSource random) {
        modelRenderer.tesselateBlock(level, getBlockModel(state), state, pos, pose, consumer, checkSides, random,
                state.getSeed(pos), OverlayTexture.NO_OVERLAY);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which writes the fluid's surface into the
     * consumer.
     */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer,
                             BlockState blockState, FluidState fluidState) {
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}
