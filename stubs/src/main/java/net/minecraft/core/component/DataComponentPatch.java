// Stand-in for Minecraft's DataComponentPatch: the data an item stack carries beyond its item's defaults,
// kept as the component id -> NBT value pairs a saved stack writes.
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;

/**
 * The game's patch holds typed component values and removed components, not NBT.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(new CompoundTag());

    private final CompoundTag values;

    public DataComponentPatch(CompoundTag values) {
        this.values = values.copy();
    }

    /** The values by component id ("minecraft:damage" ...). */
    public CompoundTag values() {
        return this.values.copy();
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public int size() {
        return this.values.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch p && p.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
