// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers and sending to the player, over the in-process PlayLink.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-side play networking. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /**
     * Sets the handler for payloads of the type from any player; false if the type already has
     * one. The handler runs on the server thread.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return PlayLink.TO_SERVER.receiver(type.id(), payload -> {
            ServerPlayer from = PlayLink.player();
            handler.receive((T) payload, new Ctx(from));
        });
    }

    /** Whether the player's client handles payloads of the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player == PlayLink.player() && PlayLink.TO_CLIENT.receives(type.id());
    }

    /** Sends the payload to the player's client. A player with no client behind it gets nothing. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player == PlayLink.player()) PlayLink.TO_CLIENT.send(payload);
    }

    /** A sender to the player's client. */
    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public interface Context {
        /** The player who sent it. */
        ServerPlayer player();

        MinecraftServer server();
    }

    private record Ctx(ServerPlayer player) implements Context {
        @Override
        public MinecraftServer server() {
            return player.server;
        }
    }
}
