// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, plain or gzip-compressed,
// to streams and files. A file holds one named root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // This leaves the passed stream open once the compound is read, unlike Minecraft, which
        // reads through a try-with-resources and so closes it; only the Path overload here closes
        // its file.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    /** The file's root compound, or null when there is no such file. */
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    /** Writes the type byte, an empty name and the payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** Reads a type byte, a name (ignored) and the payload. */
    public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        // A failing payload read reaches the caller as a plain IOException here, unlike Minecraft,
        // which wraps it in a ReportedNbtException carrying a crash report.
        return readPayload(input, type, accounter);
    }

    static Tag readPayload(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                accounter.accountBytes(8);
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24L + length);
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String text = input.readUTF();
                accounter.accountBytes(2L * text.length());
                return StringTag.valueOf(text);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(37);
                    byte elementType = input.readByte();
                    int count = input.readInt();
                    if (elementType == Tag.TAG_END && count > 0) {
                        // The stub throws a checked IOException for a typed-less non-empty list,
                        // unlike Minecraft, which throws an unchecked format exception here.
                        throw new IOException("Missing type on ListTag");
                    }
                    accounter.accountBytes(4L * count);
                    List<Tag> list = new ArrayList<>(Math.min(count, 1 << 16));
                    for (int i = 0; i < count; i++) {
                        list.add(readPayload(input, elementType, accounter));
                    }
                    return new ListTag(list, elementType);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(48);
                    Map<String, Tag> map = new HashMap<>();
                    byte childType;
                    while ((childType = input.readByte()) != Tag.TAG_END) {
                        String name = input.readUTF();
                        accounter.accountBytes(28L + 2L * name.length());
                        Tag child = readPayload(input, childType, accounter);
                        if (map.put(name, child) == null) {
                            accounter.accountBytes(36);
                        }
                    }
                    return new CompoundTag(map);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24L + 4L * length);
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) {
                    ints[i] = input.readInt();
                }
                return new IntArrayTag(ints);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24L + 8L * length);
                long[] longs = new long[length];
                for (int i = 0; i < length; i++) {
                    longs[i] = input.readLong();
                }
                return new LongArrayTag(longs);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }
}
