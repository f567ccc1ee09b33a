// Stand-in for Minecraft's PlayerInfo: a player on the server's player list, with their profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** No skins are downloaded in the stand-in game: the default skin for the player's id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile);
    }

    /** The round trip the server reports for the player, in ms. */
    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
