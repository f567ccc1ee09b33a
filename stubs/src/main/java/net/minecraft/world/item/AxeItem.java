// Stand-in for Minecraft's AxeItem: mines wood; used on a log, it strips the bark off.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class AxeItem extends DiggerItem {
    /** The logs the stand-in world has a stripped form of. */
    private static final Map<Block, Block> STRIPPABLES = Map.of(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG);

    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_AXE, properties);
        // Fixed here for every tier; the game gives each axe its own figures, such as 6 and -3.2
        // for wood.
        this.attackModifiers(6.0F, -3.1F);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Block stripped = STRIPPABLES.get(level.getBlockState(pos).getBlock());
        if (stripped == null) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            level.setBlock(pos, stripped.defaultBlockState(), 11);
            if (context.getPlayer() != null) {
                context.getItemInHand().hurtAndBreak(1, context.getPlayer(), slot(context.getHand()));
            }
        }
        return InteractionResult.SUCCESS;
    }

    static EquipmentSlot slot(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
}
