// Stand-in for Minecraft's CompoundTag: named NBT tags, with typed getters that answer a default
// when the key is missing or holds another type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public CompoundTag() {
        this(new HashMap<>());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            Tag tag = entry.getValue();
            output.writeByte(tag.getId());
            if (tag.getId() != TAG_END) {
                output.writeUTF(entry.getKey());
                tag.write(output);
            }
        }
        output.writeByte(TAG_END);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public int sizeInBytes() {
        int size = 48;
        for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            size += 28 + 2 * entry.getKey().length() + 36 + entry.getValue().sizeInBytes();
        }
        return size;
    }

    public Set<String> getAllKeys() {
        return this.tags.keySet();
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return this.tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        this.tags.put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        this.tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        this.tags.put(key, LongTag.valueOf(value));
    }

    public void putUUID(String key, UUID value) {
        this.tags.put(key, NbtUtils.createUUID(value));
    }

    public UUID getUUID(String key) {
        return NbtUtils.loadUUID(this.get(key));
    }

    public boolean hasUUID(String key) {
        return this.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    public void putDouble(String key, double value) {
        this.tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        this.tags.put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        this.tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        this.tags.put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        this.tags.put(key, new LongArrayTag(value));
    }

    public void putBoolean(String key, boolean value) {
        this.tags.put(key, ByteTag.valueOf(value));
    }

    public Tag get(String key) {
        return this.tags.get(key);
    }

    /** The type id of the tag under the key, or 0 when there is none. */
    public byte getTagType(String key) {
        Tag tag = this.tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return this.tags.containsKey(key);
    }

    /** Whether the key holds a tag of the type; 99 accepts any number type. */
    public boolean contains(String key, int type) {
        int held = this.getTagType(key);
        if (held == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && held >= TAG_BYTE && held <= TAG_DOUBLE;
    }

    public byte getByte(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsByte() : 0;
    }

    public short getShort(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsShort() : 0;
    }

    public int getInt(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsInt() : 0;
    }

    public long getLong(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsLong() : 0L;
    }

    public double getDouble(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsDouble() : 0.0;
    }

    public String getString(String key) {
        return this.tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return this.tags.get(key) instanceof ByteArrayTag array ? array.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return this.tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return this.tags.get(key) instanceof LongArrayTag array ? array.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return this.tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key when it holds elements of the type (or is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (this.tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    public boolean getBoolean(String key) {
        return this.getByte(key) != 0;
    }

    public void remove(String key) {
        this.tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new HashMap<>();
        this.tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    /** Copies the other compound's entries in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag value = other.tags.get(key);
            if (value instanceof CompoundTag inner && this.tags.get(key) instanceof CompoundTag mine) {
                mine.merge(inner);
            } else {
                this.put(key, value.copy());
            }
        }
        return this;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        // Entries come out in HashMap order in this stub, while Minecraft's text form sorts the
        // keys first, so {b:1,a:2} prints as {a:2,b:1} there but in no fixed order here.
        for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            out.append(first ? "" : ",");
            first = false;
            String key = entry.getKey();
            out.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quoteAndEscape(key));
            out.append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }

    @Override
    public String toString() {
        return this.getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag that && this.tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }
}
