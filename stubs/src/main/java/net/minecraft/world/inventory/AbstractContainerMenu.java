// Stand-in for Minecraft's AbstractContainerMenu: the slots a container screen shows, numbered in the
// order they were added.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (this.menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return this.menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return this.slots.get(index);
    }

    /** What shift-clicking the slot moves; EMPTY when nothing moves. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    // The stack on the cursor, and the clicks that move stacks between it and the slots.
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /**
     * A click on a slot: PICKUP swaps or merges with the carried stack (the right button lays one carried item
     * down), QUICK_MOVE shift-moves it.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Only PICKUP and QUICK_MOVE do anything here, while Minecraft also handles SWAP, CLONE,
        // THROW and the other click types.
        if (type == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        } else if (type == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (button == 1 && !carried.isEmpty() && (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried))) {
                // A right click with a carried stack lays one item down.
                if (inSlot.isEmpty()) slot.set(carried.split(1));
                else if (inSlot.getCount() < inSlot.getMaxStackSize()) {
                    inSlot.grow(1);
                    carried.shrink(1);
                    slot.setChanged();
                }
            } else if (!carried.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int moved = Math.min(carried.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
                inSlot.grow(moved);
                carried.shrink(moved);
                slot.setChanged();
            } else {
                // An empty-handed right click takes the whole stack here, where Minecraft takes
                // half, and neither mayPlace nor mayPickup is asked.
                slot.set(carried);
                carried = inSlot;
            }
        }
    }

    /** Moves as much of the stack as fits into slots start..end, merging first; true when any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    int n = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    if (n > 0) {
                        there.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Sends changed slots to the viewer; the stand-in's menus are read in place, so nothing is sent. */
    public void broadcastChanges() {
    }

    /** Sends every slot to the viewer; nothing to send in the stand-in (see broadcastChanges). */
    public void sendAllDataToRemote() {
    }
}
