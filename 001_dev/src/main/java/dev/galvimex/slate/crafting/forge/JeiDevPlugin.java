package dev.galvimex.slate.crafting.forge;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Forge-side dev probe of JEI's plugin API: registers one category and one
 * recipe and lays out its slots.
 *
 * <p>Gated on {@code -Dslate.crafting.jeiProbe=true}. It is intentionally the
 * minimal JEI surface — a blank background and an icon only — so what's being
 * exercised is the plugin lifecycle and recipe registration, not GUI chrome.</p>
 */
@JeiPlugin
public final class JeiDevPlugin implements IModPlugin {
    /** Namespace of the probe's recipe type and plugin id. */
    private static final String NAMESPACE = "slate_jei_probe";

    /** A single probe recipe carrying three stacks. */
    private record Probe(ItemStack input, ItemStack catalyst, ItemStack output) {}

    /**
     * One shared type object ties the recipes to the category; getRecipeType must return this same
     * instance for JEI to match them.
     */
    private static final RecipeType<Probe> TYPE =
            RecipeType.create(NAMESPACE, "probe", Probe.class);

    /**
     * Read on every registration call rather than cached, so both registerCategories and
     * registerRecipes see the same flag; only the exact string "true" (case-insensitive) turns the
     * probe on.
     */
    private static boolean on() {
        return Boolean.getBoolean("slate.crafting.jeiProbe");
    }

    @Override
    public ResourceLocation getPluginUid() {
        // The namespace here repeats NAMESPACE; if one is changed, the other has to be changed
        // with it.
        return ResourceLocation.fromNamespaceAndPath("slate_jei_probe", "plugin");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (!on()) return;
        registration.addRecipeCategories(new Category(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Must stay gated the same way as registerCategories: adding recipes for TYPE without its
        // category registered leaves them with no category to show in.
        if (!on()) return;
        // The single probe recipe.
        registration.addRecipes(TYPE, List.of(new Probe(
                new ItemStack(Items.f_42415_),   // the input
                new ItemStack(Items.f_42451_),   // the catalyst
                new ItemStack(Items.f_42686_))));  // the result
    }

    /** The minimal category: a blank background, one icon, and a recipe layout. */
    private static final class Category implements IRecipeCategory<Probe> {
        /**
         * Slot x positions 6, 38 and 76 plus an 18-pixel slot all fit inside W = 100 (76 + 18 =
         * 94), and y 10 + 18 = 28 fits in H = 36.
         */
        private static final int W = 100, H = 36;
        private final IDrawable background;
        private final IDrawable icon;

        Category(IGuiHelper gui) {
            this.background = gui.createBlankDrawable(W, H);
            this.icon = gui.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(Items.f_42616_));
        }

        @Override public RecipeType<Probe> getRecipeType() { return TYPE; }
        /**
         * Translation key; with no lang entry, the title shows the raw key.
         */
        @Override public Component getTitle() { return Component.m_237115_("slate_crafting.dev.jei_probe"); }
        @Override public IDrawable getBackground() { return background; }
        @Override public IDrawable getIcon() { return icon; }

        // Places the input / catalyst / result slots for each recipe.
        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, Probe recipe, IFocusGroup focuses) {
            // One slot per role; JEI uses the role to decide where the probe recipe shows up when
            // a player looks up uses or recipes of a stack.
            builder.addSlot(RecipeIngredientRole.INPUT, 6, 10).addItemStack(recipe.input());
            builder.addSlot(RecipeIngredientRole.CATALYST, 38, 10).addItemStack(recipe.catalyst());
            builder.addSlot(RecipeIngredientRole.OUTPUT, 76, 10).addItemStack(recipe.output());
        }
    }
}
