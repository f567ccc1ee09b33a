// Stand-in for Minecraft's IntArrayTag: an NBT array of int values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<? extends Number> data) {
        this.data = new int[data.size()];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data.get(i).intValue();
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (int value : this.data) {
            output.writeInt(value);
        }
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(Arrays.copyOf(this.data, this.data.length));
    }

    @Override
    public int sizeInBytes() {
        return 24 + 4 * this.data.length;
    }

    public int[] getAsIntArray() {
        return this.data;
    }

    @Override
    public int size() {
        return this.data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(this.data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = this.data[index];
        this.data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] grown = new int[this.data.length + 1];
        System.arraycopy(this.data, 0, grown, 0, index);
        grown[index] = tag.getAsInt();
        System.arraycopy(this.data, index, grown, index + 1, this.data.length - index);
        this.data = grown;
    }

    @Override
    public IntTag remove(int index) {
        int old = this.data[index];
        int[] shrunk = new int[this.data.length - 1];
        System.arraycopy(this.data, 0, shrunk, 0, index);
        System.arraycopy(this.data, index + 1, shrunk, index, this.data.length - index - 1);
        this.data = shrunk;
        return IntTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.data[index] = number.getAsInt();
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (tag instanceof NumericTag number) {
            this.add(index, IntTag.valueOf(number.getAsInt()));
            return true;
        }
        return false;
    }

    @Override
    public byte getElementType() {
        return TAG_INT;
    }

    @Override
    public void clear() {
        this.data = new int[0];
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < this.data.length; i++) {
            out.append(i == 0 ? "" : ",").append(this.data[i]).append("");
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof IntArrayTag that && Arrays.equals(this.data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
