// Stand-in for Minecraft's TripWireBlock: tripwire, set off by what walks into it.
package net.minecraft.world.level.block;

public class TripWireBlock extends Block {
    public TripWireBlock(Properties properties) {
        super(properties);
    }
}
