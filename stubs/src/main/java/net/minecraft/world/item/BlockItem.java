// Stand-in for Minecraft's BlockItem: the item of a block (or, as seeds are, an item that plants one).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        BY_BLOCK.putIfAbsent(block, this);
    }
}
