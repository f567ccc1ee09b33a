// Stand-in for Minecraft's BasePressurePlateBlock: the base of pressure plates, pressed by what stands on them.
package net.minecraft.world.level.block;

public abstract class BasePressurePlateBlock extends Block {
    public BasePressurePlateBlock(Properties properties) {
        super(properties);
    }
}
