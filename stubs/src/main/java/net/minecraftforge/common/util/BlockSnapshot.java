// Stand-in for Forge's BlockSnapshot: a block position and state as they were before a change.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockPos pos;
    private final BlockState state;
    private LevelAccessor level;
    private int flags = 3;

    public BlockSnapshot(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** The block now at the position in that level, to put back later with the given update flags. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        BlockSnapshot snapshot = new BlockSnapshot(pos, level.getBlockState(pos));
        snapshot.level = level;
        snapshot.flags = flags;
        return snapshot;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /**
     * Puts the block back; unless forced, only while the block there is still the same block. Updates
     * neighbours (and clients) when asked, clients only otherwise.
     */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        // Restores only the state, not block entity data as Forge's does.
        if (!force && level.getBlockState(pos).getBlock() != state.getBlock()) {
            return false;
        }
        return level.setBlock(pos, state, notifyNeighbors ? 3 : 2);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
