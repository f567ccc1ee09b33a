// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their codec and the handler of the side
// that receives them. Here the payloads travel the stand-in's in-process link (the same one the Fabric networking
// stand-in uses), handed over at the end of the receiving side's NeoForge tick, on that side's thread.
package net.neoforged.neoforge.network.registration;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    static {
        // Queued payloads reach their handlers only when that side's Post tick event fires, so
        // none arrive before the next tick after sending.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> PlayLink.TO_SERVER.deliver());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> PlayLink.TO_CLIENT.deliver());
    }

    /**
     * Stored but never compared; NeoForge uses this version when the two sides negotiate their
     * payloads.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Lets a client or server without these payloads connect all the same. */
    public PayloadRegistrar optional() {
        // Returns this same registrar and records nothing, so the payloads are not marked optional
        // here; NeoForge marks the payloads registered through the result as optional.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        toServer(type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        toClient(type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        toServer(type, codec, handler);
        toClient(type, codec, handler);
        return this;
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PlayLink.TO_SERVER.codec(type.id(), codec);
        PlayLink.TO_SERVER.receiver(type.id(), payload -> handler.handle((T) payload, context(PlayLink.player(), true)));
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PlayLink.TO_CLIENT.codec(type.id(), codec);
        PlayLink.TO_CLIENT.receiver(type.id(),
                payload -> handler.handle((T) payload, context(Minecraft.getInstance().player, false)));
    }

    private static IPayloadContext context(Player player, boolean toServer) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return toServer ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
            }
        };
    }
}
