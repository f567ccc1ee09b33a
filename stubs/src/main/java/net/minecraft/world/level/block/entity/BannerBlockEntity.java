// Stand-in for Minecraft's BannerBlockEntity: a banner's base colour and pattern layers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;

    public BannerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, DyeColor baseColor) {
        super(type, pos, state);
        this.baseColor = baseColor;
    }

    /** Takes the colour and the layers a banner item carries. */
    public void fromItem(ItemStack stack, DyeColor baseColor) {
        this.baseColor = baseColor;
        BannerPatternLayers layers = stack.get(DataComponents.BANNER_PATTERNS);
        this.patterns = layers == null ? BannerPatternLayers.EMPTY : layers;
    }
}
