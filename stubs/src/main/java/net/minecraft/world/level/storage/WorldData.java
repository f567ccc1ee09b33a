// Stand-in for Minecraft's WorldData: the facts kept with a whole world (difficulty and its lock, hardcore).
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean isDifficultyLocked();

    void setDifficultyLocked(boolean locked);

    boolean isHardcore();

    /** The world's name as the world list shows it. */
    String getLevelName();
}
