// Stand-in for Minecraft's Slot: one place of a container shown in a menu at x, y.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    // Final in the game; a mixin's @Mutable accessor may move the slot, which the stand-in game allows as Mixin would.
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.container.getItem(this.slot);
    }

    public boolean hasItem() {
        return !this.getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        this.container.setItem(this.slot, stack);
        this.setChanged();
    }

    public void setChanged() {
        this.container.setChanged();
    }

    public int getContainerSlot() {
        return this.slot;
    }

    public boolean isActive() {
        return true;
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** Whether the player may take the slot's stack. */
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
        return true;
    }
}
