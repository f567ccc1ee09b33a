// Stand-in for Forge's PayloadFlow: adds payload types to a channel for a direction (serverbound, clientbound or
// both), each with its codec and the handler of the side that receives it. Here they are registered with the
// stand-in's in-process link, the one the Fabric and NeoForge networking stand-ins use.
package net.minecraftforge.network.payload;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public final class PayloadFlow {
    private final ResourceLocation name;
    private boolean toServer;
    private boolean toClient;

    PayloadFlow(ResourceLocation name) {
        this.name = name;
    }

    /** The types added next travel from the client to the server. */
    public PayloadFlow serverbound() {
        toServer = true;
        toClient = false;
        return this;
    }

    /** The types added next travel from the server to the client. */
    public PayloadFlow clientbound() {
        toServer = false;
        toClient = true;
        return this;
    }

    /** The types added next travel both ways. */
    public PayloadFlow bidirectional() {
        toServer = true;
        toClient = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadFlow add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        if (!toServer && !toClient) throw new IllegalStateException("No direction chosen for " + type.id());
        if (toServer) {
            PlayLink.TO_SERVER.codec(type.id(), codec);
            PlayLink.TO_SERVER.receiver(type.id(),
                    payload -> handler.accept((T) payload, new CustomPayloadEvent.Context(PlayLink.player(), true)));
        }
        if (toClient) {
            PlayLink.TO_CLIENT.codec(type.id(), codec);
            PlayLink.TO_CLIENT.receiver(type.id(),
                    payload -> handler.accept((T) payload, new CustomPayloadEvent.Context(null, false)));
        }
        return this;
    }

    public Channel<CustomPacketPayload> build() {
        return new Channel<>(name);
    }
}
