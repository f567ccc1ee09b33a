// Stand-in for Minecraft's DripstoneThickness: which part of a pointed-dripstone column a block is.
package net.minecraft.world.level.block.state.properties;

public enum DripstoneThickness {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE
}
