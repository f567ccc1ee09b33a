// Stand-in for Minecraft's LevelReader: the read side of a level (chunks, heights, biomes,
// dimension and registries).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    default ChunkAccess getChunk(int x, int z) {
        return this.getChunk(x, z, ChunkStatus.FULL, true);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        // Reads the noise cell directly, skipping the seeded jitter Minecraft's biome manager
        // applies, so near a biome border it can give a different biome.
        return this.getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    @Override
    default int getMinBuildHeight() {
        return this.dimensionType().minY();
    }

    @Override
    default int getHeight() {
        return this.dimensionType().height();
    }
}
