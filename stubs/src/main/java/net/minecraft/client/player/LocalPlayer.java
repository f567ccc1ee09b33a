// Stand-in for Minecraft's LocalPlayer: the player this client plays, with its connection to the server.
package net.minecraft.client.player;

import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, minecraft.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    private boolean showDeathScreen = true;

    /** False when the world's immediate-respawn rule skips the death screen. */
    public boolean shouldShowDeathScreen() {
        return this.showDeathScreen;
    }

    /** How charged the mount's jump is, 0 to 1, while the jump key is held. */
    private float jumpRidingScale;

    /** The mount being ridden when it is one that jumps at the rider's command, else null. */
    public PlayerRideableJumping jumpableVehicle() {
        return this.getVehicle() instanceof PlayerRideableJumping mount ? mount : null;
    }

    /**
     * Nothing sets it in this stub, so always 0; the game charges it while jump is held.
     */
    public float getJumpRidingScale() {
        return this.jumpRidingScale;
    }

    // The statistics the server last sent this player.
    private final net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();

    public net.minecraft.stats.StatsCounter getStats() {
        return stats;
    }

    /** The player's skin; no skins are downloaded in the stand-in game, so the default one for the profile. */
    public net.minecraft.client.resources.PlayerSkin getSkin() {
        return net.minecraft.client.resources.DefaultPlayerSkin.get(getGameProfile());
    }

    /** Asks the server to bring the player back after death. */
    public void respawn() {
        this.connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }
}
