// Stand-in for NeoForge's IEnergyStorage: a store of energy units that can be drawn from.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Takes up to {@code maxExtract} units (only counts them when {@code simulate}); returns how many. */
    int extractEnergy(int maxExtract, boolean simulate);

    /** Whether energy can be drawn from this store at all. */
    boolean canExtract();
}
