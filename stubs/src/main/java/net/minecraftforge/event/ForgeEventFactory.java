// Stand-in for Forge 47's ForgeEventFactory: the block-place hook, posting BlockEvent.EntityPlaceEvent on the game bus.
package net.minecraftforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeEventFactory {
    /** Tells the listeners that the entity placed the block now at the snapshot's position; answers whether one cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        // Direction ignored; Forge's reads the block placed against.
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot.getLevel(), snapshot.getPos(),
                snapshot.getLevel().getBlockState(snapshot.getPos()), entity);
        return MinecraftForge.EVENT_BUS.post(event);
    }
}
