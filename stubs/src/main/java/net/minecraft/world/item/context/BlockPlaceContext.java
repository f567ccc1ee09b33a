// Stand-in for Minecraft's BlockPlaceContext: a use of a block item, with where the new block goes (beside the
// block clicked, on the face clicked).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placeAt;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atLowerCornerOf(context.getClickedPos()), context.getClickedFace(), context.getClickedPos(), false));
        // This always offsets. Minecraft keeps the clicked position when that block can be
        // replaced.
        this.placeAt = context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return this.placeAt;
    }
}
