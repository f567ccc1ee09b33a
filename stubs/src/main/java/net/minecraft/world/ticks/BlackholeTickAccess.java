// Stand-in for Minecraft's BlackholeTickAccess: tick access that schedules nothing.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/**
 * One shared tick access, cast to any type, reporting no ticks.
 */
public final class BlackholeTickAccess {
    private static final LevelTickAccess<Object> LEVEL = new LevelTickAccess<>() {
        @Override
        public boolean hasScheduledTick(BlockPos pos, Object type) {
            return false;
        }

        @Override
        public boolean willTickThisTick(BlockPos pos, Object type) {
            return false;
        }
    };

    private BlackholeTickAccess() {
    }

    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> emptyLevelList() {
        return (LevelTickAccess<T>) LEVEL;
    }
}
