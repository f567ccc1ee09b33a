// Stand-in for Minecraft's BlockGetter: anything that answers the block state, fluid state and block
// entity at a position.
package net.minecraft.world.level;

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
}
