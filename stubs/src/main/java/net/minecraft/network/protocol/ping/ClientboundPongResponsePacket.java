// Stand-in for Minecraft's ClientboundPongResponsePacket: the server's answer to a ping, carrying the time the ping was sent.
package net.minecraft.network.protocol.ping;

public record ClientboundPongResponsePacket(long time) {
}
