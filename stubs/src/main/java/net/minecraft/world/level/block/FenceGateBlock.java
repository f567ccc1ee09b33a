// Stand-in for Minecraft's FenceGateBlock: the gate in a fence, which fences join to.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceGateBlock extends Block {
    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
