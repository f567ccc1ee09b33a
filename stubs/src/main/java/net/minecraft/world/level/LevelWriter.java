// Stand-in for Minecraft's LevelWriter: the write side of a level (placing and removing blocks,
// adding entities).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return this.setBlock(pos, state, flags, 512);
    }

    /** Puts the state with the usual flags: neighbours and clients told. */
    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return this.setBlock(pos, state, 3);
    }

    boolean removeBlock(BlockPos pos, boolean moving);

    default boolean destroyBlock(BlockPos pos, boolean drop) {
        return this.destroyBlock(pos, drop, null);
    }

    default boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) {
        return this.destroyBlock(pos, drop, entity, 512);
    }

    boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft);

    default boolean addFreshEntity(Entity entity) {
        return false;
    }
}
