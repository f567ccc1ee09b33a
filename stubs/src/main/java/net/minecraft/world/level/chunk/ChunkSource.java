// Stand-in for Minecraft's ChunkSource: hands out a level's chunks and its light engine.
package net.minecraft.world.level.chunk;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements LightChunkGetter, AutoCloseable {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    public boolean hasChunk(int x, int z) {
        return this.getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

    public abstract String gatherStats();

    public abstract int getLoadedChunksCount();

    public abstract LevelLightEngine getLightEngine();

    @Override
    public void close() throws IOException {
    }
}
