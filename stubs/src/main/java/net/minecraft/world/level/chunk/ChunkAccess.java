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

    /** The y of the highest block of the column at x, z (positions inside the chunk) that the height map counts. */
    public abstract int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);
}
