// Stand-in for Minecraft's ClientChunkCache: the chunks the client has been sent, as full LevelChunks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ClientChunkCache extends ChunkSource {
    /** A loaded chunk, or null when the client has not been sent it. */
    @Override
    public abstract LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create);
}
