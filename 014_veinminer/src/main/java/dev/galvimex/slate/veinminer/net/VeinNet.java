/*
 * Defines the veinminer wire protocol. A client-to-server State payload carries the arm flag and
 * the client's predicted shape, diagonal and facing context. A server-to-client Rules payload
 * carries serialized rules bytes and an allowed flag. register binds both to SlateNetwork with
 * their direction. Incoming State goes to VeinServer.onState, and incoming Rules go to whatever
 * handler onClientRules last installed, which is read fresh on every packet.
 */
package dev.galvimex.slate.veinminer.net;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.veinminer.server.VeinServer;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * All veinminer wire protocol in one place: the two payload types, their codecs, and their
 * handlers.
 */
public final class VeinNet {

    // ===== payloads =====

    /** Client -> server: whether to arm veinminer, plus the predicted mining context. */
    public record State(boolean active, int shape, boolean diagonals, boolean treeDiagonals,
                        int facing, boolean lookingUp) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("veinminer/state"));
        /**
         * The pair order here is the wire order: bool, varint, bool, bool, varint, bool.
         * Reordering or changing a type breaks decoding between builds. VAR_INT keeps values 0 to
         * 127 in one byte.
         */
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, State::active,
                ByteBufCodecs.VAR_INT, State::shape,
                ByteBufCodecs.BOOL, State::diagonals,
                ByteBufCodecs.BOOL, State::treeDiagonals,
                ByteBufCodecs.VAR_INT, State::facing,
                ByteBufCodecs.BOOL, State::lookingUp,
                State::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: serialized rules data plus whether veinminer is allowed. */
    public record Rules(byte[] data, boolean allowed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Rules> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("veinminer/rules"));
        /** The data array is capped at 64 KiB. */
        public static final StreamCodec<ByteBuf, Rules> CODEC = StreamCodec.composite(
                ByteBufCodecs.byteArray(65536), Rules::data,
                ByteBufCodecs.BOOL, Rules::allowed,
                Rules::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ===== runtime boundary =====

    @Nullable
    private static volatile Consumer<Rules> clientRules;

    /**
     * This is volatile, so a handler set on another thread is visible to the network handler. Each
     * call replaces the previous handler, and null turns incoming Rules into no-ops.
     */
    public static void onClientRules(Consumer<Rules> handler) {
        clientRules = handler;
    }

    public static void register() {
        SlateNetwork net = SlateNetwork.get();
        net.register(State.TYPE, State.CODEC, Flow.C2S, (payload, ctx) -> {
            // Packets whose context has no sending player are dropped instead of reaching
            // VeinServer.
            if (ctx.sender() != null) {
                VeinServer.onState(ctx.sender(), payload);
            }
        });
        net.register(Rules.TYPE, Rules.CODEC, Flow.S2C, (payload, ctx) -> {
            // The volatile is read once into a local, so a concurrent replacement cannot change it
            // between the null check and the call.
            Consumer<Rules> h = VeinNet.clientRules;
            if (h != null) {
                h.accept(payload);
            }
        });
    }

    private VeinNet() {
    }
}
