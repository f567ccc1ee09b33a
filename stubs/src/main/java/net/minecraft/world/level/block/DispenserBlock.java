// Stand-in for Minecraft's DispenserBlock: a dispenser, which fires or places its items in front of it.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
    public DispenserBlock(Properties properties) {
        super(properties);
    }
}
