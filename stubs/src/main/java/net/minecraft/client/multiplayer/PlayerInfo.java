// Stand-in for Minecraft's PlayerInfo: a player on the server's player list, with their profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        // enforceSecureChat is ignored here; the game uses it to decide how the player's chat is
        // checked.
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** No skins are downloaded in the stand-in game: the default skin for the player's id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile);
    }

    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.DEFAULT_MODE;
    private net.minecraft.network.chat.Component tabListDisplayName;

    public net.minecraft.world.level.GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(net.minecraft.world.level.GameType gameMode) {
        this.gameMode = gameMode;
    }

    /** The name the server gives the player in the list; null for the profile's name. */
    public net.minecraft.network.chat.Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** The round trip the server reports for the player, in ms. */
    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
