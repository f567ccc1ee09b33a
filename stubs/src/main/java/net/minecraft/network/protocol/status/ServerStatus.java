// Stand-in for Minecraft's ServerStatus: what a server answers a ping with; the player counts.
package net.minecraft.network.protocol.status;

import com.mojang.authlib.GameProfile;

import java.util.List;

public record ServerStatus() {
    /** How many may play, how many do, and a sample of who. */
    public record Players(int max, int online, List<GameProfile> sample) {
    }
}
