// Stand-in for Fabric API's BlockApiLookup: finds an API object (such as an item storage) at a block, given
// a context (such as the side asked from).
package net.fabricmc.fabric.api.lookup.v1.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockApiLookup<A, C> {
    /** The API object at the block, or null when it offers none. */
    @Nullable
    A find(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context);
}
