// Stand-in for Minecraft's DamageSources: makes the damage sources of a level, such as a player's blow.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /** A player hitting something. */
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", Set.of(), player);
    }
}
