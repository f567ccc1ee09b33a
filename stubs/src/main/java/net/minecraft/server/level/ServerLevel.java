// Stand-in for Minecraft's ServerLevel: one dimension of the integrated server, in memory, with its clock and weather.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Data data;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        this(server, new Data(), dimension, dimensionType);
    }

    private ServerLevel(MinecraftServer server, Data data, ResourceKey<Level> dimension,
                        Holder<DimensionType> dimensionType) {
        super(data, dimension, server.registryAccess(), dimensionType, () -> InactiveProfiler.INSTANCE, false, false,
                0L, 1_000_000);
        this.server = server;
        this.data = data;
    }

    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** The chunks kept loaded by force, as packed chunk positions. */
    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() {
        return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks);
    }

    /** Keeps the chunk loaded or lets it go; true when that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long chunk = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        // Only the set changes; the game also adds or removes a forced-chunk ticket.
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    public net.minecraft.world.level.StructureManager structureManager() {
        return this.structureManager;
    }

    /** The stand-in world holds every chunk in memory, so every position is loaded. */
    public boolean isLoaded(net.minecraft.core.BlockPos pos) {
        return true;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void setDayTime(long time) {
        data.dayTime = time;
    }

    /** Sets the weather; it stays as set (the stand-in does not count the times down). */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        data.raining = raining;
        data.thundering = thundering;
    }

    /** One game tick: the game clock and the day clock move on by one. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Both clocks always move on here; the game advances the day clock only while the
        // doDaylightCycle rule is on, and also ticks weather, entities and chunks.
        data.gameTime++;
        data.dayTime++;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /** The level's clock, weather and spawn. */
    private static final class Data implements WritableLevelData {
        private BlockPos spawn = BlockPos.ZERO;
        private float spawnAngle;
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;

        @Override
        public void setSpawn(BlockPos pos, float angle) {
            spawn = pos.immutable();
            spawnAngle = angle;
        }

        @Override
        public BlockPos getSpawnPos() {
            return spawn;
        }

        @Override
        public float getSpawnAngle() {
            return spawnAngle;
        }

        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        @Override
        public boolean isThundering() {
            return thundering;
        }

        @Override
        public boolean isRaining() {
            return raining;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }

        @Override
        public boolean isHardcore() {
            return false;
        }

        @Override
        public Difficulty getDifficulty() {
            return Difficulty.NORMAL;
        }

        @Override
        public boolean isDifficultyLocked() {
            return false;
        }
    }

    // The level's chunk source, made when first asked for.
    private ServerChunkCache chunkSource;

    @Override
    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) chunkSource = new ServerChunkCache(this);
        return chunkSource;
    }

    /** Adds the entity, and the chunk map starts tracking it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        getChunkSource().chunkMap.addEntity(entity);
        return true;
    }

    @Override
    public boolean removeEntity(Entity entity) {
        getChunkSource().chunkMap.removeEntity(entity);
        return super.removeEntity(entity);
    }

    /** The column at chunk x, z: a view of this level's blocks there. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunkNow(x, z);
    }

    // == Weather spans, spawn, sleepers and entities ==========================

    public static final net.minecraft.util.valueproviders.IntProvider RAIN_DELAY =
            net.minecraft.util.valueproviders.UniformInt.of(12000, 180000);
    public static final net.minecraft.util.valueproviders.IntProvider RAIN_DURATION =
            net.minecraft.util.valueproviders.UniformInt.of(12000, 24000);
    public static final net.minecraft.util.valueproviders.IntProvider THUNDER_DURATION =
            net.minecraft.util.valueproviders.UniformInt.of(3600, 15600);

    private final net.minecraft.server.players.SleepStatus sleepStatus = new net.minecraft.server.players.SleepStatus();

    public BlockPos getSharedSpawnPos() {
        return data.getSpawnPos();
    }

    public float getSharedSpawnAngle() {
        return data.getSpawnAngle();
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        data.setSpawn(pos, angle);
    }

    /** Counts again who sleeps in this level. */
    public void updateSleepingPlayerList() {
        // The game also tells the players the new count when it changed; this stub only updates
        // it.
        sleepStatus.update(players());
    }

    /** Every entity in this level. */
    public Iterable<Entity> getAllEntities() {
        return getEntities().getAll();
    }

    /** The height the dimension's portals and teleports reckon with. */
    public int getLogicalHeight() {
        return dimensionType().logicalHeight();
    }
}
