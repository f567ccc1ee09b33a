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

    public static final class FluidHandler {
        /** The fluid tanks of an item stack. */
        public static final ItemCapability<net.neoforged.neoforge.fluids.capability.IFluidHandlerItem, Void> ITEM =
                ItemCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler_item"),
                        net.neoforged.neoforge.fluids.capability.IFluidHandlerItem.class, Void.class);

        private FluidHandler() {
        }
    }

    public static final class EnergyStorage {
        /** The energy store of an item stack. */
        public static final ItemCapability<net.neoforged.neoforge.energy.IEnergyStorage, Void> ITEM =
                ItemCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"),
                        net.neoforged.neoforge.energy.IEnergyStorage.class, Void.class);

        private EnergyStorage() {
        }
    }

    private Capabilities() {
    }
}
