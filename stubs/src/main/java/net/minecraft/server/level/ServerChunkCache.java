// Stand-in for Minecraft's ServerChunkCache: a server level's chunk source. Every column of the in-memory level
// is loaded, so a chunk is always there; tickets are kept and count nothing more.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final List<Object> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        // Makes a new chunk object on each call here; the game hands back the loaded chunk, or
        // null when none is loaded.
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return getChunkNow(x, z);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(List.of(type, pos, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(List.of(type, pos, distance, value));
    }

    @Override
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
    }

    @Override
    public String gatherStats() {
        return "in memory, " + tickets.size() + " tickets";
    }

    @Override
    public int getLoadedChunksCount() {
        // Always 0 in this stub; the game counts its loaded chunks.
        return 0;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public net.minecraft.world.level.chunk.LightChunk getChunkForLighting(int x, int z) {
        return getChunkNow(x, z);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }
}
