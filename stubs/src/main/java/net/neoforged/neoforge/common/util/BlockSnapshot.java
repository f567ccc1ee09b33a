// Stand-in for NeoForge's BlockSnapshot: a block position and state as they were before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
