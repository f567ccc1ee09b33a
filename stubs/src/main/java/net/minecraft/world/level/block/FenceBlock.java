// Stand-in for Minecraft's FenceBlock: a fence post that joins neighbouring fences and gates.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub adds no side properties to its states, unlike Minecraft's fence.
 */
public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
