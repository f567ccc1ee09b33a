// Stand-in for Minecraft's AttachedStemBlock: a stem that has grown its fruit beside it. The stand-in world does not grow it.
package net.minecraft.world.level.block;

public class AttachedStemBlock extends BushBlock {
    public AttachedStemBlock(Properties properties) {
        super(properties);
    }
}
