// Stand-in for Minecraft's TickRateManager: how many ticks a second a level runs and whether it is
// frozen.
package net.minecraft.world;

public class TickRateManager {
    public static final float MIN_TICKRATE = 1.0F;

    protected float tickrate = 20.0F;
    protected long nanosecondsPerTick = 50_000_000L;
    protected boolean isFrozen;

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, MIN_TICKRATE);
        this.nanosecondsPerTick = (long) (1_000_000_000.0 / this.tickrate);
    }

    public float tickrate() {
        return this.tickrate;
    }
}
