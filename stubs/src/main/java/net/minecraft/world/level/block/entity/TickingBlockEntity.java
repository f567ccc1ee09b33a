// Stand-in for Minecraft's TickingBlockEntity: a block entity's entry in its level's ticker list.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    /**
     * Only tick; the game's interface also has isRemoved, getPos and getType.
     */
    void tick();
}
