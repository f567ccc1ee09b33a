// Stand-in for Minecraft's ShovelItem: mines dirt, sand and gravel; used on the top of dirt or grass with air
// above, it flattens it to a path.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ShovelItem extends DiggerItem {
    /**
     * Only these three blocks flatten here; the game also flattens podzol, mycelium and rooted
     * dirt, and puts out campfires.
     */
    private static final Set<Block> FLATTENABLES = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.COARSE_DIRT);

    public ShovelItem(Tier tier, Item.Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_SHOVEL, properties);
        this.attackModifiers(1.5F, -3.0F);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (context.getClickedFace() == Direction.DOWN || !level.getBlockState(pos.above()).isAir()
                || !FLATTENABLES.contains(level.getBlockState(pos).getBlock())) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            level.setBlock(pos, Blocks.DIRT_PATH.defaultBlockState(), 11);
            if (context.getPlayer() != null) {
                context.getItemInHand().hurtAndBreak(1, context.getPlayer(), AxeItem.slot(context.getHand()));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
