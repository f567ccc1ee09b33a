// Stand-in for Minecraft's BiomeColors: the grass, foliage and water tints a level resolves per biome.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) {
        return level.getBlockTint(pos, GRASS_COLOR_RESOLVER);
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return level.getBlockTint(pos, WATER_COLOR_RESOLVER);
    }

    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) {
        return level.getBlockTint(pos, FOLIAGE_COLOR_RESOLVER);
    }
}
