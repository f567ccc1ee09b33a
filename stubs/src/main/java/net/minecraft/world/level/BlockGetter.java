// Stand-in for Minecraft's BlockGetter: anything that answers the block state, fluid state and block
// entity at a position.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.BlockHitResult;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = this.getBlockEntity(pos);
        @SuppressWarnings("unchecked")
        Optional<T> found = entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
        return found;
    }

    default int getLightEmission(BlockPos pos) {
        return this.getBlockState(pos).getLightEmission();
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /**
     * The first block the ray meets, stepping a sixteenth of a block at a time: a block that is not air stops a
     * collider ray (the stand-in's blocks are full cubes), a fluid source a fluid ray; a miss ends at the ray's end.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length * 16));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            // Unlike Minecraft's shape tracing: non-air blocks count whole, VISUAL never hits, and
            // every fluid mode stops only at sources.
            boolean solid = context.block() != ClipContext.Block.VISUAL && !this.getBlockState(pos).isAir();
            boolean fluid = context.fluid() != ClipContext.Fluid.NONE && this.getFluidState(pos).isSource();
            if (solid || fluid) return new BlockHitResult(at, pos, false);
        }
        return BlockHitResult.miss(to, BlockPos.containing(to.x, to.y, to.z));
    }
}
