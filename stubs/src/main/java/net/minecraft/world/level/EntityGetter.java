// Stand-in for Minecraft's EntityGetter: anything that can list its players.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.world.entity.player.Player;

public interface EntityGetter {
    List<? extends Player> players();

    /** The player with that id in this level, or null. */
    default Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }
}
