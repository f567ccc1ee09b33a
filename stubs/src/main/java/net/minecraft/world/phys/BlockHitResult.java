// Stand-in for Minecraft's BlockHitResult: a ray stopped by a block, or (a miss) by nothing before its end.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;
    /** The face the ray entered the block through. */
    private Direction direction = Direction.UP;

    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) {
        super(location);
        this.blockPos = blockPos;
        this.miss = miss;
    }

    /** A ray that hit the block's face at the location. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        // The inside flag is dropped here; the game keeps it for isInside.
        this(location, blockPos, false);
        this.direction = direction;
    }

    public static BlockHitResult miss(Vec3 location, BlockPos blockPos) {
        return new BlockHitResult(location, blockPos, true);
    }

    public Direction getDirection() {
        return this.direction;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    @Override
    public Type getType() {
        return this.miss ? Type.MISS : Type.BLOCK;
    }
}
