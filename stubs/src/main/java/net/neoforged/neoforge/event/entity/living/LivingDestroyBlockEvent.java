// Stand-in for NeoForge's LivingDestroyBlockEvent: a living entity is about to destroy a block; cancelling keeps it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDestroyBlockEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private final BlockPos pos;
    private final BlockState state;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state) {
        this.entity = entity;
        this.pos = pos;
        this.state = state;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
