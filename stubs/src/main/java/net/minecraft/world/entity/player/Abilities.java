// Stand-in for Minecraft's Abilities: what a player's game mode lets them do; the game mode sets them.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Takes no damage and no hunger (creative, spectator). */
    public boolean invulnerable;
    /** Breaks blocks at once, with no drops and no tool wear (creative). */
    public boolean instabuild;

    /** Is flying now. */
    public boolean flying;
    /** May fly (creative, spectator, or granted). */
    public boolean mayfly;
    private float flyingSpeed = 0.05F;

    public void setFlyingSpeed(float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }
}
