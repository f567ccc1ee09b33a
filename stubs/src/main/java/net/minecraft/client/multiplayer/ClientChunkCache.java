// Stand-in for Minecraft's ClientChunkCache: the chunks the client has, as full LevelChunks. The stand-in
// client level is held in memory whole, so every chunk is there.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(this, false, false);
    }

    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        // Builds a new LevelChunk on each call and ignores status and create, whereas Minecraft's
        // client cache returns its stored chunk, or else an empty chunk or null.
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    @Override
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }

    @Override
    public String gatherStats() {
        return "in memory";
    }

    @Override
    public int getLoadedChunksCount() {
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false);
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }
}
