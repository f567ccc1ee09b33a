// Stand-in for Forge's ForgeCapabilities: the capabilities the project asks items for.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

public final class ForgeCapabilities {
    public static final Capability<IFluidHandlerItem> FLUID_HANDLER_ITEM = new Capability<>("fluid_handler_item");
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>("energy");

    private ForgeCapabilities() {
    }
}
