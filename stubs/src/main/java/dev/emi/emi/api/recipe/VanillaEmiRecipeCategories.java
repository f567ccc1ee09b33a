// Stand-in for EMI's VanillaEmiRecipeCategories: the categories of the game's own recipes.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.resources.ResourceLocation;

public class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory CRAFTING = of("crafting");
    public static final EmiRecipeCategory SMELTING = of("smelting");
    public static final EmiRecipeCategory BLASTING = of("blasting");
    public static final EmiRecipeCategory SMOKING = of("smoking");
    public static final EmiRecipeCategory CAMPFIRE_COOKING = of("campfire_cooking");
    public static final EmiRecipeCategory STONECUTTING = of("stonecutting");
    public static final EmiRecipeCategory SMITHING = of("smithing");
    public static final EmiRecipeCategory ANVIL_REPAIRING = of("anvil_repairing");
    public static final EmiRecipeCategory GRINDING = of("grinding");
    public static final EmiRecipeCategory BREWING = of("brewing");
    public static final EmiRecipeCategory WORLD_INTERACTION = of("world_interaction");
    public static final EmiRecipeCategory FUEL = of("fuel");
    public static final EmiRecipeCategory COMPOSTING = of("composting");
    public static final EmiRecipeCategory INFO = of("info");

    /**
     * Every category here has an empty icon, where EMI gives each one an icon such as its
     * workstation.
     */
    private static EmiRecipeCategory of(String path) {
        return new EmiRecipeCategory(ResourceLocation.fromNamespaceAndPath("minecraft", path), EmiStack.EMPTY);
    }
}
