// Stand-in for Minecraft's ItemInput: an item with its data, as a command names it.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;

public class ItemInput {
    private final Holder<Item> item;
    private final DataComponentPatch components;

    public ItemInput(Holder<Item> item, DataComponentPatch components) {
        this.item = item;
        this.components = components;
    }

    public Item getItem() {
        return this.item.value();
    }

    /** {@code id} or {@code id[component=value,...]}, as a command writes it. */
    public String serialize(HolderLookup.Provider registries) {
        // This stub ignores registries and writes each value's tag text; Minecraft encodes
        // components with a serialization context built from registries.
        StringBuilder out = new StringBuilder(BuiltInRegistries.ITEM.getKey(this.item.value()).toString());
        CompoundTag values = this.components.values();
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (String key : values.getAllKeys()) {
                if (!first) out.append(',');
                first = false;
                out.append(key).append('=').append(values.get(key).toString());
            }
            out.append(']');
        }
        return out.toString();
    }
}
