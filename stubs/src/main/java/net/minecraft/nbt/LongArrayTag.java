// Stand-in for Minecraft's LongArrayTag: an NBT array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<? extends Number> data) {
        this.data = new long[data.size()];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data.get(i).longValue();
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (long value : this.data) {
            output.writeLong(value);
        }
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(Arrays.copyOf(this.data, this.data.length));
    }

    @Override
    public int sizeInBytes() {
        return 24 + 8 * this.data.length;
    }

    public long[] getAsLongArray() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(this.data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = this.data[index];
        this.data[index] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] grown = new long[this.data.length + 1];
        System.arraycopy(this.data, 0, grown, 0, index);
        grown[index] = tag.getAsLong();
        System.arraycopy(this.data, index, grown, index + 1, this.data.length - index);
        this.data = grown;
    }

    @Override
    public LongTag remove(int index) {
        long old = this.data[index];
        long[] shrunk = new long[this.data.length - 1];
        System.arraycopy(this.data, 0, shrunk, 0, index);
        System.arraycopy(this.data, index + 1, shrunk, index, this.data.length - index - 1);
        this.data = shrunk;
        return LongTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.data[index] = number.getAsLong();
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.add(index, LongTag.valueOf(number.getAsLong()));
            return true;
        }
        return false;
    }

    @Override
    public byte getElementType() {
        return TAG_LONG;
    }

    @Override
    public void clear() {
        this.data = new long[0];
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < this.data.length; i++) {
            out.append(i == 0 ? "" : ",").append(this.data[i]).append("L");
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof LongArrayTag that && Arrays.equals(this.data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
