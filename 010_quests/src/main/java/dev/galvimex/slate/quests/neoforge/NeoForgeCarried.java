/*
 * Reads and takes the fluid and energy that an item stack carries, through NeoForge item
 * capabilities, for the quest module's Carried reader. A fluid read reports the first non-empty
 * tank. A drain runs on a copy and hands back the drained amount with the copy's resulting
 * container. An energy read only simulates an extraction, while taking energy really extracts from
 * the given stack. Long amounts are capped at Integer.MAX_VALUE because the NeoForge handlers take
 * int.
 */
package dev.galvimex.slate.quests.neoforge;

import dev.galvimex.slate.quests.server.Carried;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/** NeoForge reader over {@code ItemStack.getCapability}. */
final class NeoForgeCarried implements Carried.Reader {

    @Override
    public @Nullable Carried.Tank fluid(ItemStack stack) {
        IFluidHandlerItem handler = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return null;
        // Tanks are scanned in index order, so an item holding two fluids reports only the first.
        for (int i = 0, n = handler.getTanks(); i < n; i++) {
            FluidStack in = handler.getFluidInTank(i);
            if (!in.isEmpty()) return new Carried.Tank(in.getFluid(), in.getAmount());
        }
        return null;
    }

    @Override
    public @Nullable Carried.Drained drain(ItemStack stack, Fluid fluid, long amount) {
        // drive a copy's handler so the original stack stays untouched; the drained container
        // is handed back to Carried.
        ItemStack copy = stack.copy();
        IFluidHandlerItem handler = copy.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return null;

        // A request of 3,000,000,000 becomes 2,147,483,647 here.
        int want = (int) Math.min(Integer.MAX_VALUE, amount);
        FluidStack out = handler.drain(new FluidStack(fluid, want), IFluidHandler.FluidAction.EXECUTE);
        if (out.isEmpty()) {
            // fall back to draining the exact contents of a tank holding that fluid.
            for (int i = 0, n = handler.getTanks(); i < n && out.isEmpty(); i++) {
                FluidStack in = handler.getFluidInTank(i);
                // Fluids are matched by reference identity, not by tag or components.
                if (!in.isEmpty() && in.getFluid() == fluid) {
                    out = handler.drain(in.copy(), IFluidHandler.FluidAction.EXECUTE);
                }
            }
        }
        if (out.isEmpty()) return null;
        // The container comes from the copy's handler after the drain, so the caller receives it
        // in place of the untouched original.
        return new Carried.Drained(out.getAmount(), handler.getContainer());
    }

    @Override
    public long energy(ItemStack stack) {
        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // Simulating with true removes nothing, so the reported figure is at most
        // Integer.MAX_VALUE even when more is stored.
        return storage != null && storage.canExtract()
                ? storage.extractEnergy(Integer.MAX_VALUE, true) : 0;
    }

    @Override
    public long takeEnergy(ItemStack stack, long amount) {
        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (storage == null || !storage.canExtract()) return 0;
        // Unlike drain, this extracts from the passed stack itself and returns what the storage
        // actually gave up.
        return storage.extractEnergy((int) Math.min(Integer.MAX_VALUE, amount), false);
    }
}
