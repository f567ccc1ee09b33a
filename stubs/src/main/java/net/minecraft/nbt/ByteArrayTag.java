// Stand-in for Minecraft's ByteArrayTag: an NBT array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<? extends Number> data) {
        this.data = new byte[data.size()];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data.get(i).byteValue();
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (byte value : this.data) {
            output.writeByte(value);
        }
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(Arrays.copyOf(this.data, this.data.length));
    }

    @Override
    public int sizeInBytes() {
        return 24 + 1 * this.data.length;
    }

    public byte[] getAsByteArray() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.valueOf(this.data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = this.data[index];
        this.data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] grown = new byte[this.data.length + 1];
        System.arraycopy(this.data, 0, grown, 0, index);
        grown[index] = tag.getAsByte();
        System.arraycopy(this.data, index, grown, index + 1, this.data.length - index);
        this.data = grown;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = this.data[index];
        byte[] shrunk = new byte[this.data.length - 1];
        System.arraycopy(this.data, 0, shrunk, 0, index);
        System.arraycopy(this.data, index + 1, shrunk, index, this.data.length - index - 1);
        this.data = shrunk;
        return ByteTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.data[index] = number.getAsByte();
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.add(index, ByteTag.valueOf(number.getAsByte()));
            return true;
        }
        return false;
    }

    @Override
    public byte getElementType() {
        return TAG_BYTE;
    }

    @Override
    public void clear() {
        this.data = new byte[0];
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < this.data.length; i++) {
            out.append(i == 0 ? "" : ",").append(this.data[i]).append("B");
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ByteArrayTag that && Arrays.equals(this.data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
