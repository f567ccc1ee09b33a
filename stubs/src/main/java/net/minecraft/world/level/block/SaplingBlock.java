// Stand-in for Minecraft's SaplingBlock: a young tree. The stand-in world does not grow it.
package net.minecraft.world.level.block;

public class SaplingBlock extends BushBlock {
    public SaplingBlock(Properties properties) {
        super(properties);
    }
}
