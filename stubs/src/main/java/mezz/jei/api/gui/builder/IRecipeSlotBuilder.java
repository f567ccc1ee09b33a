// Stand-in for JEI's IRecipeSlotBuilder: fills one slot of a recipe layout with stacks.
package mezz.jei.api.gui.builder;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStack(ItemStack stack);
}
