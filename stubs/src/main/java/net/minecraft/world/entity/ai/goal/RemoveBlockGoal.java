// Stand-in for Minecraft's RemoveBlockGoal: a mob going for a block of one kind to remove it (a zombie and
// turtle eggs).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

public class RemoveBlockGoal extends Goal {
    private final Block blockToRemove;
    private final Mob removerMob;

    public RemoveBlockGoal(Block blockToRemove, Mob removerMob) {
        this.blockToRemove = blockToRemove;
        this.removerMob = removerMob;
    }

    /**
     * This never starts here, unlike the game, which searches nearby for the block.
     */
    @Override
    public boolean canUse() {
        return false;
    }

    /** Whether the block at {@code pos} is one this goal removes. */
    protected boolean isValidTarget(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() == blockToRemove;
    }
}
