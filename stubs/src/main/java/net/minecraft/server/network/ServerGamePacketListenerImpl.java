// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection on the server. The stand-in
// has no wire: what the server sends goes to the consumer the launcher connected the player's client with.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Consumer<Packet<?>> client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Consumer<Packet<?>> client) {
        this.server = server;
        this.player = player;
        this.client = client;
        player.connection = this;
    }

    /** NeoForge's extension: whether this player's client takes payloads of the type (over the in-process link). */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return player == net.fabricmc.fabric.impl.networking.PlayLink.player()
                && net.fabricmc.fabric.impl.networking.PlayLink.TO_CLIENT.receives(type.id());
    }

    /** The server's end of the player's connection. */
    private final net.minecraft.network.Connection connection =
            new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        client.accept(packet);
    }

    // The reason the server closed this connection, once it did.
    private net.minecraft.network.chat.Component disconnectReason;

    /** Closes the connection: the player leaves the server with the reason shown to them. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        player.sendSystemMessage(reason);
        server.getPlayerList().remove(player);
    }

    /** The round-trip time in milliseconds; an in-process connection has none. */
    public int latency() {
        return 0;
    }

    /** Puts the player at the place, and tells the client to put them there too. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Only moves the player; unlike the game, no position packet is sent to the client.
        player.moveTo(x, y, z, yRot, xRot);
    }
}
