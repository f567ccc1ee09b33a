// Stand-in for Minecraft's SpawnerBlock: a monster spawner, whose block entity holds what it spawns.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlock extends Block implements EntityBlock {
    public SpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityType.MOB_SPAWNER.create(pos, state);
    }
}
