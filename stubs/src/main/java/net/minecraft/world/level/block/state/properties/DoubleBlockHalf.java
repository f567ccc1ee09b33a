// Stand-in for Minecraft's DoubleBlockHalf: which half of a two-block-tall plant or door a block is.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
