// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a server player is in, and its breaking of blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Switches to the mode; false when the player already is in it. */
    public boolean changeGameModeForPlayer(GameType gameModeForPlayer) {
        if (gameModeForPlayer == this.gameModeForPlayer) return false;
        this.gameModeForPlayer = gameModeForPlayer;
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** The player breaks the block: it is removed from the player's level. False when there was none to break. */
    public boolean destroyBlock(BlockPos pos) {
        return player.serverLevel().removeBlock(pos, false);
    }
}
