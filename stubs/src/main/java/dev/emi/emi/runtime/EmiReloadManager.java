// Stand-in for EMI's EmiReloadManager: whether the viewer has loaded its recipes and stacks, what its
// reload is doing, and the reload itself: every item as a stack, and the game's recipes (those of the
// level the client is in) as the viewer's recipes, as EMI's own plugin for the game reads them.
package dev.emi.emi.runtime;

import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiCraftingRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.handler.CraftingRecipeHandler;
import dev.emi.emi.registry.EmiRecipeFiller;
import dev.emi.emi.registry.EmiRecipes;
import dev.emi.emi.registry.EmiStackList;
import dev.emi.emi.search.EmiSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public class EmiReloadManager {
    /** -1 not loaded, 0 loading, 1 loaded. */
    private static volatile int status = -1;
    /** When a slow reload starts to worry the player, in milliseconds. */
    public static volatile long reloadWorry = Long.MAX_VALUE;
    public static volatile Component reloadStep = Component.empty();

    public static boolean isLoaded() {
        return status == 1;
    }

    public static int getStatus() {
        return status;
    }

    static void setStatus(int value) {
        status = value;
    }

    /**
     * Loads the stacks and recipes again, as EMI does once the client has the server's tags and recipes:
     * every item of the registry is listed, the client level's crafting and smelting recipes become the
     * viewer's, with the crafting table and the furnace as their workstations, and the searches are baked.
     * EMI runs this on a worker thread; here it runs at once.
     */
    public static void reload() {
        setStatus(0);
        reloadStep = Component.literal("Loading recipes");
        List<EmiStack> stacks = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) stacks.add(EmiStack.of(item));
        EmiStackList.load(stacks);

        List<EmiRecipe> recipes = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (RecipeHolder<?> holder : mc.level.getRecipeManager().getRecipes()) {
                ItemStack result = holder.value().getResultItem(mc.level.registryAccess());
                // Special recipes are skipped here; EMI shows several through recipes of its own.
                if (result.isEmpty() || holder.value().isSpecial()) continue;
                List<EmiIngredient> inputs = new ArrayList<>();
                for (Ingredient ingredient : holder.value().getIngredients()) inputs.add(of(ingredient));
                if (holder.value() instanceof CraftingRecipe) {
                    recipes.add(new EmiCraftingRecipe(inputs, EmiStack.of(result), holder.id()));
                } else if (holder.value() instanceof SmeltingRecipe) {
                    BasicEmiRecipe smelting = new BasicEmiRecipe(
                            VanillaEmiRecipeCategories.SMELTING, holder.id(), 82, 38);
                    smelting.getInputs().addAll(inputs);
                    smelting.getOutputs().add(EmiStack.of(result));
                    recipes.add(smelting);
                }
            }
        }
        Map<EmiRecipeCategory, List<EmiIngredient>> workstations = new LinkedHashMap<>();
        workstations.put(VanillaEmiRecipeCategories.CRAFTING, List.of(EmiStack.of(Items.CRAFTING_TABLE)));
        workstations.put(VanillaEmiRecipeCategories.SMELTING, List.of(EmiStack.of(Items.FURNACE)));
        EmiRecipes.bake(recipes, workstations);
        // EMI's own handler for the game's crafting table screen, registered once with the first bake.
        if (!craftingHandler) {
            craftingHandler = true;
            EmiRecipeFiller.addHandler(screen -> screen instanceof CraftingScreen, new CraftingRecipeHandler());
        }
        BoM.generation++;
        EmiSearch.update();
        reloadStep = Component.empty();
        setStatus(1);
    }

    private static boolean craftingHandler;

    /** Forgets the loaded state, as EMI does when the client leaves the world. */
    public static void clear() {
        setStatus(-1);
    }

    /** The slot's items as the viewer's ingredient: one stack, or a list when several items fill it. */
    private static EmiIngredient of(Ingredient ingredient) {
        List<EmiStack> stacks = new ArrayList<>();
        for (ItemStack item : ingredient.getItems()) stacks.add(EmiStack.of(item));
        return EmiIngredient.of(stacks);
    }
}
