// Stand-in for Minecraft's Ingredient: what may fill one slot of a recipe, as the items that match it
// (an item tag read out to its items).
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... items) {
        ItemStack[] kept = Arrays.stream(items).filter(s -> !s.isEmpty()).toArray(ItemStack[]::new);
        return kept.length == 0 ? EMPTY : new Ingredient(kept);
    }

    /** The stacks that match, one of each item. */
    public ItemStack[] getItems() {
        return this.items;
    }

    public boolean isEmpty() {
        return this.items.length == 0;
    }

    public boolean test(ItemStack stack) {
        for (ItemStack item : this.items) if (stack != null && stack.is(item.getItem())) return true;
        return false;
    }
}
