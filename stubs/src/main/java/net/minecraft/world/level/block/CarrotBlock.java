// Stand-in for Minecraft's CarrotBlock: a crop planted with a carrot, which is also what it yields.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class CarrotBlock extends CropBlock {
    public CarrotBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return Items.CARROT;
    }

    /** A ripe carrot crop gives three carrots, a young one the carrot it was planted with. */
    @Override
    protected List<ItemStack> getDrops(BlockState state) {
        // The counts are fixed in this stub; Minecraft takes carrot drops from a loot table, with
        // a random count when ripe.
        return List.of(new ItemStack(Items.CARROT, this.isMaxAge(state) ? 3 : 1));
    }
}
