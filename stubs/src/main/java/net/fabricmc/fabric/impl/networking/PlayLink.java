// Stand-in's own, in the place of Fabric API's networking internals: the one in-process connection between the
// stand-in client and its integrated server. Payloads are encoded with their registered codecs when sent and
// decoded and handed to their receiver at the end of the receiving side's next tick (server tick for payloads
// to the server, client tick for payloads to the client), on that side's thread, as Fabric hands them over.
// The launcher connects the client's player with connect(player) when it joins and connect(null) when it leaves.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** The in-process play connection. */
public final class PlayLink {
    /** Payloads travelling to the server, and the server's receivers. */
    public static final Direction TO_SERVER = new Direction();
    /** Payloads travelling to the client, and the client's receivers. */
    public static final Direction TO_CLIENT = new Direction();

    /** The server player the client plays as, or null while no client is connected. */
    private static volatile @Nullable ServerPlayer player;

    static {
        ServerTickEvents.END_SERVER_TICK.register(server -> TO_SERVER.deliver());
        ClientTickEvents.END_CLIENT_TICK.register(client -> TO_CLIENT.deliver());
    }

    private PlayLink() {}

    /**
     * The launcher's hook: the client is now connected as this server player, or, with null, has
     * left; payloads still on their way are then dropped.
     */
    public static void connect(@Nullable ServerPlayer serverPlayer) {
        player = serverPlayer;
        if (serverPlayer == null) {
            TO_SERVER.inbox.clear();
            TO_CLIENT.inbox.clear();
        }
    }

    /** The server player the client plays as, or null while no client is connected. */
    public static @Nullable ServerPlayer player() {
        return player;
    }

    /** A payload on its way: its type id and its encoded bytes. */
    private record Sent(ResourceLocation id, byte[] bytes) {}

    /** One way of the connection: the payload types that may travel it, their receivers, and those on their way. */
    public static final class Direction {
        private final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();
        private final Map<ResourceLocation, Consumer<CustomPacketPayload>> receivers = new ConcurrentHashMap<>();
        private final Queue<Sent> inbox = new ConcurrentLinkedQueue<>();

        private Direction() {}

        /** Lets payloads of the type travel this way, encoded with the codec. */
        public void codec(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec) {
            codecs.put(id, codec);
        }

        /** Sets the receiving side's handler for the type; false if it already has one. */
        public boolean receiver(ResourceLocation id, Consumer<CustomPacketPayload> receiver) {
            return receivers.putIfAbsent(id, receiver) == null;
        }

        /** Whether the receiving side handles the type. */
        public boolean receives(ResourceLocation id) {
            return receivers.containsKey(id);
        }

        /** Encodes the payload and puts it on its way; throws if its type was not registered for this way. */
        @SuppressWarnings("unchecked")
        public void send(CustomPacketPayload payload) {
            ServerPlayer to = player;
            if (to == null) return;
            ResourceLocation id = payload.type().id();
            StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
            if (codec == null) {
                throw new IllegalArgumentException("Payload type " + id + " is not registered for this direction");
            }
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), to.server.registryAccess());
            codec.encode(buf, payload);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            inbox.add(new Sent(id, bytes));
        }

        /**
         * Decodes every payload on its way and hands it to its receiver; types with no receiver are dropped. Also
         * called by the Forge and NeoForge networking stand-ins, at the end of their loader's tick.
         */
        @SuppressWarnings("unchecked")
        public void deliver() {
            Sent sent;
            while ((sent = inbox.poll()) != null) {
                ServerPlayer on = player;
                Consumer<CustomPacketPayload> receiver = receivers.get(sent.id());
                if (on == null || receiver == null) continue;
                StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                        (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(sent.id());
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(sent.bytes()), on.server.registryAccess());
                receiver.accept(codec.decode(buf));
            }
        }
    }
}
