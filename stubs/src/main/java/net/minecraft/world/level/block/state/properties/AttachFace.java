// Stand-in for Minecraft's AttachFace: whether a button-like block hangs from the floor, a wall or
// the ceiling.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    /**
     * Not StringRepresentable, unlike the game's enum.
     */
    FLOOR, WALL, CEILING
}
