// Stand-in for Minecraft's Recipe: a way of making an item, with the result it gives.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    /** Whether the result depends on what is put in (map cloning, dyeing ...). */
    default boolean isSpecial() {
        return false;
    }
}
