// Stand-in for Minecraft's ChunkAccess: a 16 x 16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return this.chunkPos;
    }
}
