// Stand-in for Minecraft's DropperBlock: a dispenser that drops its items in front of it instead of using them.
package net.minecraft.world.level.block;

public class DropperBlock extends DispenserBlock {
    public DropperBlock(Properties properties) {
        super(properties);
    }
}
