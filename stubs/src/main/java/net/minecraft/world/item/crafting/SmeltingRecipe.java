// Stand-in for Minecraft's SmeltingRecipe: the furnace's recipe, one ingredient cooked to a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    private final Ingredient ingredient;

    public SmeltingRecipe(Ingredient ingredient, ItemStack result) {
        super(result);
        this.ingredient = ingredient;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(this.ingredient);
        return list;
    }
}
