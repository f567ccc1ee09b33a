// Stand-in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return this.getItem() == item;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        this.setCount(this.getCount() + amount);
    }

    public void shrink(int amount) {
        this.grow(-amount);
    }

    public int getMaxStackSize() {
        return this.getItem().getDefaultMaxStackSize();
    }

    /** Takes up to count items off this stack into a new one. */
    public ItemStack split(int count) {
        int taken = Math.min(count, this.getCount());
        ItemStack out = this.copyWithCount(taken);
        this.shrink(taken);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        return this.isEmpty() || count <= 0 ? EMPTY : new ItemStack(this.item, count);
    }

    public ItemStack copy() {
        return this.isEmpty() ? EMPTY : new ItemStack(this.item, this.count);
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
