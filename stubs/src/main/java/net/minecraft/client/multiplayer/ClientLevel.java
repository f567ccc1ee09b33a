// Stand-in for Minecraft's ClientLevel: the world as the client knows it, told by the server through its
// connection. Blocks, entities and the rest are kept by the Level stand-in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import java.util.function.Supplier;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientLevelData clientLevelData;

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
                       Holder<DimensionType> dimensionType, int viewDistance, int serverSimulationDistance,
                       Supplier<ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean isDebug,
                       long biomeZoomSeed) {
        // viewDistance, serverSimulationDistance and levelRenderer are ignored here, whereas
        // Minecraft's ClientLevel sizes its chunk cache from the view distance and keeps the
        // renderer for block updates.
        super(levelData, dimension, connection.registryAccess(), dimensionType, profiler, true, isDebug,
                biomeZoomSeed, 1000000);
        this.connection = connection;
        this.clientLevelData = levelData;
    }

    private ClientChunkCache chunkSource;

    /** Every chunk of the in-memory level, as the client's chunk cache. */
    @Override
    public ClientChunkCache getChunkSource() {
        if (chunkSource == null) chunkSource = new ClientChunkCache(this);
        return chunkSource;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ClientLevelData getLevelData() {
        return clientLevelData;
    }

    /** The level facts the server sent: spawn, clock, weather and difficulty. */
    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final boolean isFlat;
        private BlockPos spawnPos = BlockPos.ZERO;
        private float spawnAngle;
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;
        private Difficulty difficulty;
        /**
         * Nothing here ever sets this, so it stays false, whereas Minecraft's ClientLevelData has
         * setDifficultyLocked for the server's difficulty updates.
         */
        private boolean difficultyLocked;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        @Override
        public BlockPos getSpawnPos() {
            return spawnPos;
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

        public void setGameTime(long gameTime) {
            this.gameTime = gameTime;
        }

        public void setDayTime(long dayTime) {
            this.dayTime = dayTime;
        }

        @Override
        public void setSpawn(BlockPos pos, float angle) {
            this.spawnPos = pos.immutable();
            this.spawnAngle = angle;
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
            return hardcore;
        }

        @Override
        public Difficulty getDifficulty() {
            return difficulty;
        }

        @Override
        public boolean isDifficultyLocked() {
            return difficultyLocked;
        }

        public void setDifficulty(Difficulty difficulty) {
            this.difficulty = difficulty;
        }
    }

    /** The entities the client knows of, all of which it draws. */
    public Iterable<Entity> entitiesForRendering() {
        return this.getEntities().getAll();
    }

    /** Closes the connection to the server; the in-process link needs no closing. */
    public void disconnect() {
    }
}
