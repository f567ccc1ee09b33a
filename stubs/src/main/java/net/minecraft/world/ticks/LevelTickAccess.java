// Stand-in for Minecraft's LevelTickAccess: the scheduled block or fluid ticks of a level.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/**
 * Scheduling and counting, in the game's interface, are absent here.
 */
public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);

    boolean willTickThisTick(BlockPos pos, T type);
}
