// Stand-in for Minecraft's BlockItem: the item of a block (or, as seeds are, an item that plants one).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    /** The block this item places. */
    public Block getBlock() {
        return block;
    }
}
