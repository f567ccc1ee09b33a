// Stand-in for Minecraft's Recipe: a way of making an item, with the result it gives.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    /** What fills the recipe's slots, in order (a shaped recipe's grid row by row, empty slots as {@link Ingredient#EMPTY}). */
    default net.minecraft.core.NonNullList<Ingredient> getIngredients() {
        return net.minecraft.core.NonNullList.create();
    }

    /** Whether the result depends on what is put in (map cloning, dyeing ...). */
    default boolean isSpecial() {
        return false;
    }
}
