// Stand-in for Minecraft's FireBlock: fire, which spreads to and burns what is around it.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
