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
}
