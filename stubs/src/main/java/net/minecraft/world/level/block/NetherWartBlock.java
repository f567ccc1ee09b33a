// Stand-in for Minecraft's NetherWartBlock: nether wart, growing on soul sand. The stand-in world does not grow it.
package net.minecraft.world.level.block;

/**
 * This stub inherits the dirt-or-farmland rule; Minecraft's nether wart stands only on soul sand.
 */
public class NetherWartBlock extends BushBlock {
    public NetherWartBlock(Properties properties) {
        super(properties);
    }
}
