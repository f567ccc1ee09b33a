// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs (numbers, booleans, strings, byte arrays,
// compound tags, lists) that payload codecs are built from. Numbers are written as the game writes them
// (VarInt for VAR_INT, big-endian for INT), strings as a VarInt length and UTF-8 bytes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    /** A long in 7-bit groups, low first (VarLong). */
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, value) -> {
        long v = value;
        while ((v & -128L) != 0L) {
            buf.writeByte((int) (v & 127L) | 128);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }, buf -> {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalArgumentException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    });

    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        try {
            NbtIo.write(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buf -> {
        try {
            return NbtIo.read(new ByteBufInputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    /** A byte array of at most {@code maxSize} bytes, after its VarInt length. */
    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            // Over-limit lengths and sizes in this stub throw IllegalArgumentException; the game
            // throws netty's EncoderException when writing and DecoderException when reading.
            if (bytes.length > maxSize) {
                throw new IllegalArgumentException("Byte array too long: " + bytes.length + " > " + maxSize);
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            if (length > maxSize || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Byte array too long: " + length + " > " + maxSize);
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** A string of at most {@code maxLength} characters, as UTF-8 after its VarInt byte length. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) {
                throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            // A negative length passes both checks in this stub and fails only at the array
            // allocation with NegativeArraySizeException; the game rejects it first with a
            // DecoderException.
            if (length > maxLength * 3 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("String too long: " + length + " bytes");
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > maxLength) {
                throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
            }
            return s;
        });
    }

    /** A list of at most {@code maxSize} elements, after its VarInt size; used with {@link StreamCodec#apply}. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) {
                throw new IllegalArgumentException("List too long: " + list.size() + " > " + maxSize);
            }
            writeVarInt(buf, list.size());
            for (V v : list) {
                element.encode(buf, v);
            }
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxSize) {
                throw new IllegalArgumentException("List too long: " + size + " > " + maxSize);
            }
            List<V> list = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                list.add(element.decode(buf));
            }
            return list;
        });
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }
}
