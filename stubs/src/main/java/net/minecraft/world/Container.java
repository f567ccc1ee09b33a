// Stand-in for Minecraft's Container: numbered item stacks that can be read and set.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to count items out of the slot. */
    ItemStack removeItem(int slot, int count);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();

    /** How many of the item all the slots hold together. */
    default int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < this.getContainerSize(); slot++) {
            ItemStack stack = this.getItem(slot);
            if (stack.getItem() == item) count += stack.getCount();
        }
        return count;
    }

    default int getMaxStackSize() {
        return 99;
    }
}
