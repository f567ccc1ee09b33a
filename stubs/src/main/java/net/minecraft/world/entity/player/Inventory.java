// Stand-in for Minecraft's Inventory: a player's 36 main stacks (the first 9 the hotbar), 4 armour
// stacks and the offhand stack, numbered as the game numbers them, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(this.items, this.armor, this.offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    /** Whether a stack of the same item and data is anywhere in the inventory. */
    public boolean contains(ItemStack stack) {
        for (int slot = 0; slot < this.getContainerSize(); slot++) {
            ItemStack in = this.getItem(slot);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) return true;
        }
        return false;
    }

    /**
     * Takes up to {@code max} matching items from the inventory, then from the crafting grid (all of them when
     * {@code max} is negative, none when it is 0: then they are only counted); returns how many matched.
     */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> test, int max,
                                         net.minecraft.world.Container crafting) {
        int found = 0;
        boolean count = max == 0;
        found += take(this, test, max, count);
        found += take(crafting, test, max < 0 ? -1 : max - found, count);
        return found;
    }

    private static int take(net.minecraft.world.Container container, java.util.function.Predicate<ItemStack> test,
                            int max, boolean count) {
        int found = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack in = container.getItem(slot);
            if (in.isEmpty() || !test.test(in)) continue;
            int n = count || max < 0 ? in.getCount() : Math.min(max - found, in.getCount());
            found += n;
            if (!count) {
                in.shrink(n);
                if (in.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            }
            if (!count && max >= 0 && found >= max) break;
        }
        return found;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(this.selected) ? this.items.get(this.selected) : ItemStack.EMPTY;
    }

    /** Puts the stack into a matching stack or the first empty main slot; answers whether all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Merges by item alone, ignoring components, and starts at slot 0; Minecraft's Inventory
        // merges only with stacks of the same item and components, and tries the selected slot and
        // the offhand first.
        for (int i = 0; i < this.items.size() && !stack.isEmpty(); i++) {
            ItemStack held = this.items.get(i);
            if (!held.isEmpty() && held.getItem() == stack.getItem() && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < this.items.size() && !stack.isEmpty(); i++) {
            if (this.items.get(i).isEmpty()) {
                this.items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return this.items.size() + this.armor.size() + this.offhand.size();
    }

    @Override
    public boolean isEmpty() {
        return this.compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : this.compartments) {
            if (slot < list.size()) {
                return slot >= 0 ? list.get(slot) : ItemStack.EMPTY;
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = this.getItem(slot);
        return stack.isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.split(count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = this.getItem(slot);
        this.setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            if (slot < list.size()) {
                if (slot >= 0) {
                    list.set(slot, stack);
                }
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Does nothing in this stub; Minecraft's Inventory counts each change in its times-changed
     * counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    @Override
    public void clearContent() {
        this.compartments.forEach(NonNullList::clear);
    }
}
