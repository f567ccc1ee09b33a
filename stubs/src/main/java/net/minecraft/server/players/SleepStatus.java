// Stand-in for Minecraft's SleepStatus: how many players of a level sleep, and whether the night may pass.
package net.minecraft.server.players;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class SleepStatus {
    private int activePlayers;
    private int sleepingPlayers;

    /** Counts the players who are not spectators and those of them asleep; true when either count changed. */
    public boolean update(List<ServerPlayer> players) {
        int active = 0;
        int sleeping = 0;
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            active++;
            if (p.isSleeping()) sleeping++;
        }
        boolean changed = active != activePlayers || sleeping != sleepingPlayers;
        activePlayers = active;
        sleepingPlayers = sleeping;
        return changed;
    }
}
