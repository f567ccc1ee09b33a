// Stand-in for Minecraft's Packet: a message on a connection between client and server.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
