// Stand-in for Minecraft's Goal: one thing a mob may set out to do, started when canUse says so.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** Whether the mob should start on this goal now. */
    public abstract boolean canUse();
}
