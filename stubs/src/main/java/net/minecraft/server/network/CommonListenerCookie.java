// Stand-in for Minecraft's CommonListenerCookie: what a login carries into the play phase.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/**
 * Lacks the client settings the game's record also carries.
 */
public record CommonListenerCookie(GameProfile gameProfile, int latency, boolean transferred) {
}
