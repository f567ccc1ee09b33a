// Stand-in for Minecraft's ModelBlockRenderer: writes a block model's quads, tinted by the block
// colours. 3D world rendering does nothing here; the per-thread cache switch is kept.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private static final ThreadLocal<Boolean> CACHING = ThreadLocal.withInitial(() -> false);

    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    /**
     * Writes nothing here, unlike the game, which emits the model's quads, lit and tinted.
     */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                               PoseStack pose, VertexConsumer consumer, boolean checkSides, RandomSource random,
                               long seed, int packedOverlay) {
    }

    public static void enableCaching() {
        CACHING.set(true);
    }

    public static void clearCache() {
        CACHING.set(false);
    }
}
