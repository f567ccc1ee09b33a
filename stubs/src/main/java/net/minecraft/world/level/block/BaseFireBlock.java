// Stand-in for Minecraft's BaseFireBlock: the base of fire blocks.
package net.minecraft.world.level.block;

public abstract class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }
}
