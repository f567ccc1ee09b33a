// Stand-in for Minecraft's ContainerHelper: taking items out of a list of stacks.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks the game's saveAllItems overload whose flag lets an empty list go unwritten; the one here,
 * like the game's three-argument form, always writes "Items".
 */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static ItemStack removeItem(List<ItemStack> stacks, int index, int amount) {
        return index >= 0 && index < stacks.size() && !stacks.get(index).isEmpty() && amount > 0
                ? stacks.get(index).split(amount) : ItemStack.EMPTY;
    }

    /** Writes the non-empty stacks under "Items", each with its "Slot". */
    public static net.minecraft.nbt.CompoundTag saveAllItems(net.minecraft.nbt.CompoundTag tag,
            net.minecraft.core.NonNullList<ItemStack> items, net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                net.minecraft.nbt.CompoundTag entry = (net.minecraft.nbt.CompoundTag) stack.save(registries);
                entry.putByte("Slot", (byte) i);
                list.add(entry);
            }
        }
        tag.put("Items", list);
        return tag;
    }

    /** Reads what {@link #saveAllItems} wrote into the list, by slot; slots out of range are skipped. */
    public static void loadAllItems(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.NonNullList<ItemStack> items,
            net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = tag.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }

    public static ItemStack takeItem(List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) return ItemStack.EMPTY;
        ItemStack taken = stacks.get(index);
        stacks.set(index, ItemStack.EMPTY);
        return taken;
    }
}
