// Stand-in for Minecraft's DispenserBlock: a dispenser, which fires or places its items in front of it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends Block {
    /** The side the dispenser fires out of. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());

    public DispenserBlock(Properties properties) {
        super(properties);
        // There is no triggered property here, unlike Minecraft's dispenser.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
