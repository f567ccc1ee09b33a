// Stand-in for Minecraft's PistonStructureResolver: works out which blocks a piston moves. The stand-in's blocks
// neither stick together nor break when pushed: an extending piston pushes the line of blocks in front of it
// (no more than 12), a retracting one pulls the block in front of its head.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Level level;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = pistonPos.relative(pistonDirection, extending ? 1 : 2);
    }

    /** Fills the blocks to move; false when there are more than the piston can push. */
    public boolean resolve() {
        this.toPush.clear();
        this.toDestroy.clear();
        // Stops only at air; the game also refuses immovable blocks and positions outside the
        // world's height.
        for (BlockPos at = this.startPos; !this.level.getBlockState(at).isAir(); at = at.relative(this.pushDirection)) {
            if (this.toPush.size() == 12) {
                return false;
            }
            this.toPush.add(at);
            if (!this.extending) {
                break;
            }
        }
        return true;
    }

    public List<BlockPos> getToPush() {
        return this.toPush;
    }

    /** The blocks the move breaks: none in the stand-in world. */
    public List<BlockPos> getToDestroy() {
        return this.toDestroy;
    }

    public Direction getPushDirection() {
        return this.pushDirection;
    }
}
