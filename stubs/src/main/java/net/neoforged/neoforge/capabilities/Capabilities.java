// Stand-in for NeoForge's Capabilities: the capability keys the project asks blocks for.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;

public final class Capabilities {
    public static final class ItemHandler {
        /** An item store on a block, by side (null for no side). The stand-in game's item stores are Containers. */
        public static final BlockCapability<Container, Direction> BLOCK =
                BlockCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), Container.class, Direction.class);

        private ItemHandler() {
        }
    }

    private Capabilities() {
    }
}
