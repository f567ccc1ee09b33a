// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers and sending to the server, over the in-process PlayLink.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-side play networking. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /**
     * Sets the handler for payloads of the type from the server; false if the type already has
     * one. The handler runs on the client thread.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // No check that the type is registered in the payload type registry; Fabric throws when it
        // is not.
        return PlayLink.TO_CLIENT.receiver(type.id(), payload -> handler.receive((T) payload, new Ctx()));
    }

    /** Whether the server handles payloads of the type; false while not connected. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PlayLink.player() != null && PlayLink.TO_SERVER.receives(type.id());
    }

    /** Sends the payload to the server; throws while not connected. */
    public static void send(CustomPacketPayload payload) {
        if (PlayLink.player() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        PlayLink.TO_SERVER.send(payload);
    }

    /** A sender to the server. */
    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload arrived. */
    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    private record Ctx() implements Context {
        @Override
        public Minecraft client() {
            return Minecraft.getInstance();
        }

        @Override
        public LocalPlayer player() {
            return Minecraft.getInstance().player;
        }
    }
}
