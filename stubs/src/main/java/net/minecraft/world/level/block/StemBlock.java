// Stand-in for Minecraft's StemBlock: a melon or pumpkin stem, growing on farmland. The stand-in world does not grow it.
package net.minecraft.world.level.block;

/**
 * This stub inherits the dirt-or-farmland rule; Minecraft's stem stands only on farmland.
 */
public class StemBlock extends BushBlock {
    public StemBlock(Properties properties) {
        super(properties);
    }
}
