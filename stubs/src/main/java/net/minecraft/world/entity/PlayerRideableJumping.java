// Stand-in for Minecraft's PlayerRideableJumping: a mount the rider makes jump, charging a jump bar.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    /** Ticks before the mount can jump again; 0 when it can. */
    int getJumpCooldown();
}
