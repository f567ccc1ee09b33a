// Stand-in for Minecraft's TickRateManager: how many ticks a second a level runs and whether it is
// frozen.
package net.minecraft.world;

/**
 * Empty here; Minecraft's holds the tick rate and the frozen flag.
 */
public class TickRateManager {
}
