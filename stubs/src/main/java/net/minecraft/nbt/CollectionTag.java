// Stand-in for Minecraft's CollectionTag: a list-like NBT tag (list or array) whose elements can
// be read and replaced.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    @Override
    public abstract T set(int index, T tag);

    @Override
    public abstract void add(int index, T tag);

    @Override
    public abstract T remove(int index);

    /** Puts the tag at the index when its type fits; answers whether it did. */
    public abstract boolean setTag(int index, Tag tag);

    /** Inserts the tag at the index when its type fits; answers whether it did. */
    public abstract boolean addTag(int index, Tag tag);

    public abstract byte getElementType();

    @Override
    public String toString() {
        return this.getAsString();
    }
}
