package dev.galvimex.slate.quests.forge;

import dev.galvimex.slate.quests.server.Carried;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/**
 * Carried-item handling on Forge, through the capability system: a bucket's
 * fluid and a battery's energy are read from the item's capabilities.
 *
 * <p>Drain works on a copy of the stack, then hands the copy back as the
 * container so the caller can swap it into the held slot.
 */
final class ForgeCarried implements Carried.Reader {

    @Override
    public @Nullable Carried.Tank fluid(ItemStack stack) {
        // Items without the fluid capability report no tank, the same as an empty one.
        IFluidHandlerItem handler = stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).orElse(null);
        if (handler == null) return null;
        int tanks = handler.getTanks();
        for (int i = 0; i < tanks; i++) {
            FluidStack in = handler.getFluidInTank(i);
            if (!in.isEmpty()) {
                return new Carried.Tank(in.getFluid(), in.getAmount());
            }
        }
        return null;
    }

    @Override
    public @Nullable Carried.Drained drain(ItemStack stack, Fluid fluid, long amount) {
        // A draining container may turn into a different stack (an empty bucket),
        // so work on a copy and let the caller write the result back.
        ItemStack copy = stack.m_41777_();
        IFluidHandlerItem handler = copy.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).orElse(null);
        if (handler == null) return null;
        // Forge fluid and energy amounts are ints, so a long request is capped at
        // Integer.MAX_VALUE instead of being cast directly, which could wrap a large value to a
        // negative one.
        int want = (int) Math.min(Integer.MAX_VALUE, amount);
        FluidStack out = handler.drain(new FluidStack(fluid, want), IFluidHandler.FluidAction.EXECUTE);
        // An empty result from the exact request means nothing matched, for example a container
        // that only gives out fixed portions and refuses a request for more than it holds.
        if (out.isEmpty()) {
            // Fall back to draining the whole content of a tank that holds this fluid.
            int tanks = handler.getTanks();
            // The loop stops at the first tank that yields fluid, so at most one tank is drained
            // whole.
            for (int i = 0; i < tanks && out.isEmpty(); i++) {
                FluidStack in = handler.getFluidInTank(i);
                if (!in.isEmpty() && in.getFluid() == fluid) {
                    out = handler.drain(in.copy(), IFluidHandler.FluidAction.EXECUTE);
                }
            }
        }
        // The container is read after draining, so it reflects the copy's new state; the stack
        // passed in was never touched.
        return out.isEmpty() ? null : new Carried.Drained(out.getAmount(), handler.getContainer());
    }

    @Override
    public long energy(ItemStack stack) {
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        // This is a simulated extract, so the battery is not changed; it reports what could be
        // taken in one call, up to Integer.MAX_VALUE.
        return storage == null || !storage.canExtract()
            ? 0L
            : storage.extractEnergy(Integer.MAX_VALUE, true);
    }

    @Override
    public long takeEnergy(ItemStack stack, long amount) {
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        if (storage == null || !storage.canExtract()) return 0L;
        return storage.extractEnergy((int) Math.min(Integer.MAX_VALUE, amount), false);
    }
}
