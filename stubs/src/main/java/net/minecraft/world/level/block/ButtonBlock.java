// Stand-in for Minecraft's ButtonBlock: a button, pressed by a player or an arrow.
package net.minecraft.world.level.block;

/**
 * This stub has no state properties, unlike Minecraft's button, which has face, facing and
 * powered.
 */
public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
