// Stand-in for NeoForge's IFluidHandler: tanks of fluid that can be drained.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction { EXECUTE, SIMULATE }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    /** Drains up to the asked amount of the asked fluid; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);
}
