// Stand-in for Minecraft's LevelData: the per-level facts kept with a world (spawn, clock, weather,
// difficulty).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;

public interface LevelData {
    BlockPos getSpawnPos();

    float getSpawnAngle();

    long getGameTime();

    long getDayTime();

    boolean isThundering();

    boolean isRaining();

    void setRaining(boolean raining);

    boolean isHardcore();

    Difficulty getDifficulty();

    boolean isDifficultyLocked();
}
