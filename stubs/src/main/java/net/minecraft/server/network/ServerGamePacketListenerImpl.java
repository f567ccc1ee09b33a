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

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        client.accept(packet);
    }
}
