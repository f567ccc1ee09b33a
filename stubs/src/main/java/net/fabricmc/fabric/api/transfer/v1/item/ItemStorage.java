// Stand-in for Fabric API's ItemStorage: the lookup of item storages on blocks. As Fabric API's own fallback
// does, a block entity that is a vanilla Container offers a storage over its slots on every side.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ItemStorage {
    private ItemStorage() {}

    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED =
            (level, pos, state, blockEntity, side) -> {
                BlockEntity found = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
                return found instanceof Container container ? new ContainerStorage(container) : null;
            };

    /** The slots of a vanilla container seen as an item storage. */
    private record ContainerStorage(Container container) implements Storage<ItemVariant> {
    }
}
