// Stand-in for Minecraft's ServerboundChatPacket: a chat line a player typed, on its way to the server.
package net.minecraft.network.protocol.game;

public record ServerboundChatPacket(String message) {
}
