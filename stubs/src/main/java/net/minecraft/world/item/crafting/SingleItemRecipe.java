// Stand-in for Minecraft's SingleItemRecipe: one input to a fixed result (the stonecutter's).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public abstract class SingleItemRecipe implements Recipe<Object> {
    protected final ItemStack result;

    protected SingleItemRecipe(ItemStack result) {
        this.result = result;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return this.result;
    }
}
