// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode as the server last told it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    /** Survival and adventure players can be hurt, so their health and food show. */
    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    /** Creative players take items without end from the creative inventory. */
    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    /** Every mode but spectator gains experience and shows its bar. */
    public boolean hasExperience() {
        // Creative counts too, unlike the game's survival-and-adventure check.
        return localPlayerMode != GameType.SPECTATOR;
    }
}
