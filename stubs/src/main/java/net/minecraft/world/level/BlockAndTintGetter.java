// Stand-in for Minecraft's BlockAndTintGetter: a block getter that also answers face shade, light
// levels and biome tints, as block rendering asks them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return this.getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return this.getLightEngine().getRawBrightness(pos, amount);
    }

    default boolean canSeeSky(BlockPos pos) {
        return this.getBrightness(LightLayer.SKY, pos) >= this.getMaxLightLevel();
    }
}
