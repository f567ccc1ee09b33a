// Stand-in for Forge's IFluidHandlerItem: the fluid tanks of an item, and the item they leave after draining.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
