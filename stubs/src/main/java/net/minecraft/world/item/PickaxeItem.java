// Stand-in for Minecraft's PickaxeItem: mines stone and ores.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Item.Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_PICKAXE, properties);
        this.attackModifiers(1.0F, -2.8F);
    }
}
