// Stand-in for Minecraft's PistonBaseBlock: a piston, which pushes and pulls the blocks in front of it.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonBaseBlock extends Block {
    /**
     * Takes no sticky flag, unlike the game's constructor.
     */
    public PistonBaseBlock(Properties properties) {
        super(properties);
    }
}
