// Stand-in for Minecraft's Tier: a tool material, with the uses its tools last and the blocks they are too weak for.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public interface Tier {
    int getUses();

    /** The blocks a tool of this material takes no drops from. */
    TagKey<Block> getIncorrectBlocksForDrops();

    /** What a tool of this material adds to the tool's own attack damage. */
    float getAttackDamageBonus();
}
