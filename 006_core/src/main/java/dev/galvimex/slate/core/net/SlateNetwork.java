package dev.galvimex.slate.core.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's packets, the same on every loader. Modules {@link #register} their payload types at
 * start; the loader's glue installs a server side (on every game) and a client side (on a
 * client), which take the registrations made before and after them.
 */
public final class SlateNetwork {

    /**
     * Made once when the class loads; every caller shares it through get().
     */
    private static final SlateNetwork INSTANCE = new SlateNetwork();

    /**
     * Every registration is kept, so a side installed later is still handed all of them. Nothing
     * is ever removed.
     */
    private final List<Channel<?>> channels = new ArrayList<>();
    /**
     * Null until installServer; canSendToPlayer then answers false and sendToPlayer throws.
     */
    @Nullable private ServerSide server;
    /**
     * Null until installClient; serverHasChannel then answers false and sendToServer throws.
     */
    @Nullable private ClientSide client;

    private SlateNetwork() {}

    /** The one network. */
    public static SlateNetwork get() {
        return INSTANCE;
    }

    /**
     * One registered payload type.
     *
     * @param type    its id
     * @param codec   how it is written and read
     * @param flow    which way it travels
     * @param handler what the receiving side does with it
     */
    public record Channel<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Flow flow,
            PayloadHandler<T> handler) {}

    /** The loader's server half: registers payload types and server receivers, and sends to players. */
    public interface ServerSide {
        <T extends CustomPacketPayload> void bind(Channel<T> channel);

        boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);

        void send(ServerPlayer player, CustomPacketPayload payload);
    }

    /** The loader's client half: registers client receivers, and sends to the server. */
    public interface ClientSide {
        <T extends CustomPacketPayload> void bind(Channel<T> channel);

        boolean serverHas(CustomPacketPayload.Type<?> type);

        void send(CustomPacketPayload payload);
    }

    /** Registers a payload type, its codec, its direction and its handler. */
    public synchronized <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Flow flow,
            PayloadHandler<T> handler) {
        Channel<T> channel = new Channel<>(type, codec, flow, handler);
        // The channel is recorded before any side binds it, so an install that runs after this
        // call sees it too.
        channels.add(channel);
        // The server half goes first: it registers the type the client receiver needs.
        if (server != null) server.bind(channel);
        if (client != null) client.bind(channel);
    }

    /** Installs the loader's server half, handing it every type registered so far. */
    public synchronized void installServer(ServerSide side) {
        // Assigned before the loop, and both this and register hold the same lock. A register call
        // therefore lands either in channels before the loop or after it, never in both and never
        // in neither.
        server = side;
        for (Channel<?> channel : channels) side.bind(channel);
    }

    /** Installs the loader's client half, handing it every type registered so far. */
    public synchronized void installClient(ClientSide side) {
        client = side;
        for (Channel<?> channel : channels) side.bind(channel);
    }

    /** Whether {@code player}'s client has said it takes this type. */
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Answers false rather than throwing when no server half is installed, so callers can
        // check before sendToPlayer.
        return server != null && server.canSend(player, type);
    }

    /** Sends a payload to one player. */
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (server == null) throw new IllegalStateException("Slate's network has no server side installed");
        server.send(player, payload);
    }

    /** Sends a payload to the server this client is on. */
    public void sendToServer(CustomPacketPayload payload) {
        if (client == null) throw new IllegalStateException("Slate's network has no client side installed");
        client.send(payload);
    }

    /** Whether the server this client is on has said it takes this type. */
    public boolean serverHasChannel(CustomPacketPayload.Type<?> type) {
        return client != null && client.serverHas(type);
    }
}
