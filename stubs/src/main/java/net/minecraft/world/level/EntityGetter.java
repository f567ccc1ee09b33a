// Stand-in for Minecraft's EntityGetter: anything that can list its players.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.world.entity.player.Player;

public interface EntityGetter {
    List<? extends Player> players();
}
