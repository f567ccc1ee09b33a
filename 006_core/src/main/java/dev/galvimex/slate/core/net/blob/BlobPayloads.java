package dev.galvimex.slate.core.net.blob;

import dev.galvimex.slate.core.Slate;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The payloads a blob (a picture, a voice message, a file) travels in, either way between a
 * client and the server: one {@link Start}, its {@link Chunk}s in order, one {@link End}.
 * {@link BlobStream} registers them.
 */
public final class BlobPayloads {

    /** The most bytes one chunk carries. */
    public static final int MAX_CHUNK = 32 * 1024;

    /**
     * Ids of up to 32 characters; a longer string fails to encode or decode.
     */
    private static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(32);
    /**
     * Kind, sender and target, up to 64 characters each.
     */
    private static final StreamCodec<ByteBuf, String> SHORT = ByteBufCodecs.stringUtf8(64);
    /**
     * The meta string, up to 1024 characters.
     */
    private static final StreamCodec<ByteBuf, String> META = ByteBufCodecs.stringUtf8(1024);
    /**
     * At most MAX_CHUNK bytes per chunk. A 16 MiB blob, the most BlobStream takes, is therefore at
     * least 512 chunks.
     */
    private static final StreamCodec<ByteBuf, byte[]> DATA = ByteBufCodecs.byteArray(MAX_CHUNK);

    private BlobPayloads() {}

    /**
     * A blob begins.
     *
     * @param id         the stream's id, unique per sender
     * @param kind       what it is: "image", "voice", "file"
     * @param totalBytes how many bytes the chunks carry together
     * @param durationMs a voice message's length, 0 for others
     * @param sender     the name shown for who sent it
     * @param target     whom it is for; empty for everybody
     * @param meta       the kind's extra words, such as a file's name
     */
    public record Start(String id, String kind, int totalBytes, int durationMs, String sender,
                        String target, String meta) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Start> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("blob_start"));
        /**
         * The decoder reads fields in the order the encoder writes them. Java evaluates
         * constructor arguments left to right, so the two must stay in the same order.
         */
        public static final StreamCodec<ByteBuf, Start> CODEC = StreamCodec.of(
                (buf, s) -> {
                    ID.encode(buf, s.id());
                    SHORT.encode(buf, s.kind());
                    // Not range-checked here. BlobStream drops a start whose totalBytes is outside
                    // 1..MAX_BYTES.
                    ByteBufCodecs.VAR_INT.encode(buf, s.totalBytes());
                    ByteBufCodecs.VAR_INT.encode(buf, s.durationMs());
                    SHORT.encode(buf, s.sender());
                    SHORT.encode(buf, s.target());
                    META.encode(buf, s.meta());
                },
                buf -> new Start(ID.decode(buf), SHORT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), SHORT.decode(buf), SHORT.decode(buf),
                        META.decode(buf)));

        @Override
        public CustomPacketPayload.Type<Start> type() {
            return TYPE;
        }
    }

    /** The {@code index}-th piece of a blob, counting from 0. */
    public record Chunk(String id, int index, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Chunk> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("blob_chunk"));
        /**
         * Writes id, index, then data; the decoder reads them in that order.
         */
        public static final StreamCodec<ByteBuf, Chunk> CODEC = StreamCodec.of(
                (buf, c) -> {
                    ID.encode(buf, c.id());
                    ByteBufCodecs.VAR_INT.encode(buf, c.index());
                    DATA.encode(buf, c.data());
                },
                buf -> new Chunk(ID.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), DATA.decode(buf)));

        @Override
        public CustomPacketPayload.Type<Chunk> type() {
            return TYPE;
        }
    }

    /** The blob is whole. */
    public record End(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<End> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("blob_end"));
        public static final StreamCodec<ByteBuf, End> CODEC = StreamCodec.of(
                (buf, e) -> ID.encode(buf, e.id()), buf -> new End(ID.decode(buf)));

        @Override
        public CustomPacketPayload.Type<End> type() {
            return TYPE;
        }
    }
}
