// Stand-in for Minecraft's MultifaceBlock: a block (glow lichen, sculk vein) that lies on any of the faces
// of its space, with one true-or-false property per face.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class MultifaceBlock extends Block {
    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The property that says whether the block lies on the face toward {@code direction}. */
    public static BooleanProperty getFaceProperty(Direction direction) {
        return switch (direction) {
            case UP -> BlockStateProperties.UP;
            case DOWN -> BlockStateProperties.DOWN;
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            case EAST -> BlockStateProperties.EAST;
        };
    }
}
