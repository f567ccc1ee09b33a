// Stand-in for Minecraft's FarmBlock: farmland, turned back to dirt when trampled.
package net.minecraft.world.level.block;

/**
 * This stub has no moisture property, unlike Minecraft's farmland.
 */
public class FarmBlock extends Block {
    public FarmBlock(Properties properties) {
        super(properties);
    }
}
