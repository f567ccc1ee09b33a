// Stand-in for Minecraft's ListTag: an NBT list whose elements all share one tag type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        this.type = this.list.isEmpty() ? TAG_END : this.list.get(0).getId();
        output.writeByte(this.type);
        output.writeInt(this.list.size());
        for (Tag tag : this.list) {
            tag.write(output);
        }
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public int sizeInBytes() {
        int size = 37 + 4 * this.list.size();
        for (Tag tag : this.list) {
            size += tag.sizeInBytes();
        }
        return size;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < this.list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(this.list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public Tag remove(int index) {
        Tag removed = this.list.remove(index);
        if (this.list.isEmpty()) {
            this.type = TAG_END;
        }
        return removed;
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    public ListTag getList(int index) {
        if (index >= 0 && index < this.list.size() && this.list.get(index) instanceof ListTag inner) {
            return inner;
        }
        return new ListTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof ShortTag tag ? tag.getAsShort() : 0;
    }

    public int getInt(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof IntArrayTag tag
                ? tag.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof LongArrayTag tag
                ? tag.getAsLongArray() : new long[0];
    }

    public double getDouble(int index) {
        return index >= 0 && index < this.list.size() && this.list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0;
    }

    public String getString(int index) {
        if (index < 0 || index >= this.list.size()) {
            return "";
        }
        Tag tag = this.list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = this.get(index);
        if (!this.setTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.type);
        }
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!this.addTag(index, tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.type);
        }
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.set(index, tag);
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (this.updateType(tag)) {
            this.list.add(index, tag);
            return true;
        }
        return false;
    }

    private boolean updateType(Tag tag) {
        if (tag.getId() == TAG_END) {
            return false;
        }
        if (this.type == TAG_END) {
            this.type = tag.getId();
            return true;
        }
        return this.type == tag.getId();
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(this.list.size());
        for (Tag tag : this.list) {
            copied.add(tag.copy());
        }
        return new ListTag(copied, this.type);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag that && this.list.equals(that.list);
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public byte getElementType() {
        return this.type;
    }

    @Override
    public void clear() {
        this.list.clear();
        this.type = TAG_END;
    }
}
