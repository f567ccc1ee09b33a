// Stand-in for EMI's CraftingRecipeHandler: EMI's own handler for the crafting table's screen. It fills a
// crafting recipe into the 3x3 grid from the player's inventory by clicking the menu's slots, as EMI's client
// does: pick a stack up, lay one item into each grid slot with the right button, put the rest back.
package dev.emi.emi.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class CraftingRecipeHandler implements EmiRecipeHandler<CraftingScreen> {
    // The crafting menu's slots: 0 the result, 1-9 the grid, then the player's inventory.
    private static final int GRID = 1;
    private static final int INVENTORY = 10;

    /** The stacks in the inventory slots of the screen's menu. */
    @Override
    public EmiPlayerInventory getInventory(AbstractContainerScreen<?> screen) {
        List<EmiStack> stacks = new ArrayList<>();
        AbstractContainerMenu menu = screen.getMenu();
        // Only inventory slots count here, unlike EMI's handler, which also counts the grid's
        // stacks.
        for (int i = INVENTORY; i < menu.slots.size(); i++) stacks.add(EmiStack.of(menu.getSlot(i).getItem()));
        return new EmiPlayerInventory(stacks);
    }

    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        return recipe.getCategory() == VanillaEmiRecipeCategories.CRAFTING && recipe.getInputs().size() <= 9;
    }

    /**
     * Empties the grid into the inventory, lays each input into its grid slot the context's number of times,
     * then takes the result to the cursor or the inventory when asked; false when an input runs out.
     */
    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<CraftingScreen> context) {
        AbstractContainerMenu menu = context.getScreen().getMenu();
        Player player = Minecraft.getInstance().player;
        for (int i = GRID; i < INVENTORY; i++) if (menu.getSlot(i).hasItem()) menu.clicked(i, 0, ClickType.QUICK_MOVE, player);
        List<EmiIngredient> inputs = recipe.getInputs();
        for (int k = 0; k < inputs.size(); k++) {
            EmiIngredient input = inputs.get(k);
            for (long wanted = input.isEmpty() ? 0 : input.getAmount() * context.getAmount(); wanted > 0; ) {
                int from = holding(menu, input);
                if (from < 0) return false;
                menu.clicked(from, 0, ClickType.PICKUP, player);
                boolean laid = true;
                while (laid && wanted > 0 && !menu.getCarried().isEmpty()) {
                    int before = menu.getCarried().getCount();
                    menu.clicked(GRID + k, 1, ClickType.PICKUP, player);
                    laid = menu.getCarried().getCount() < before;
                    if (laid) wanted--;
                }
                menu.clicked(from, 0, ClickType.PICKUP, player);
                // A full grid slot takes no more.
                if (!laid) return false;
            }
        }
        switch (context.getDestination()) {
            case CURSOR -> menu.clicked(0, 0, ClickType.PICKUP, player);
            case INVENTORY -> menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
            default -> { }
        }
        return true;
    }

    /** The first inventory slot holding one of the input's items, or -1. */
    private static int holding(AbstractContainerMenu menu, EmiIngredient input) {
        for (int i = INVENTORY; i < menu.slots.size(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty()) continue;
            for (EmiStack option : input.getEmiStacks()) {
                if (option.getItemStack().is(stack.getItem())) return i;
            }
        }
        return -1;
    }
}
