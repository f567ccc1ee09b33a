package dev.galvimex.slate.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.emi.emi.api.widget.Bounds;
import dev.galvimex.betterinventory.client.InventorySwap;
import dev.galvimex.slate.crafting.compat.BetterInventoryCompat;
import dev.galvimex.slate.crafting.forge.JeiDevPlugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J24 with BetterInventory loaded (a fabric.mod.json the stand-in loader finds in this class's JVM alone; the mod's
 * class is a test double), and J28, the JEI probe, called as JEI calls a plugin. J24 without the mod: PlannerJobsTest.
 */
class CompatJobsTest {
    /**
     * Game.get() launches only while no game exists, so this loader takes effect only if nothing
     * earlier in the same JVM started the game.
     */
    @BeforeAll
    static void gameWithBetterInventory() throws Exception {
        Path mod = Files.createTempDirectory("betterinventory");
        Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\": \"betterinventory\", \"version\": \"1.0.0\"}");
        Thread thread = Thread.currentThread();
        ClassLoader was = thread.getContextClassLoader();
        // The new loader's parent is the previous one, so every class still resolves; only the
        // folder's fabric.mod.json is added.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {mod.toUri().toURL()}, was));
        try {
            Game.get();
        } finally {
            // Restored in finally, so a failed launch does not leave the temporary loader on the
            // thread for later tests.
            thread.setContextClassLoader(was);
        }
    }

    /**
     * J24: on the survival inventory, EMI's (patched) screen manager is handed the 26-pixel square around the button
     * where BetterInventory says it is; other screens get none; after a failed lookup, the fixed place from then on.
     */
    @Test
    void betterInventorysButtonIsKeptClear() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new InventoryScreen(mc.player));
        Screen inventory = mc.screen;
        List<Bounds> out = new ArrayList<>();
        BetterInventoryCompat.exclusion(inventory, out::add);
        // InventorySwap puts the button at width/2+90, height/2-83; the square starts 4 pixels
        // left and up of it. For a width of 320, the button x is 250 and the square's x is 246.
        assertEquals(List.of(new Bounds(inventory.width / 2 + 86, inventory.height / 2 - 87, 26, 26)), out);
        out.clear();
        // An anonymous plain screen is not the survival inventory, so nothing is added.
        BetterInventoryCompat.exclusion(new Screen(Component.empty()) {}, out::add);
        assertTrue(out.isEmpty());
        InventorySwap.broken = true;
        BetterInventoryCompat.exclusion(inventory, out::add);
        // The flag is cleared before the next call, so a second fixed square shows the fallback
        // stays after one failed lookup.
        InventorySwap.broken = false;
        BetterInventoryCompat.exclusion(inventory, out::add);
        Bounds fixed = new Bounds(inventory.width / 2 - 179, inventory.height / 2 + 111, 26, 26);
        // out was empty after the check above, so exactly these two calls filled it.
        assertEquals(List.of(fixed, fixed), out);
    }

    /** J28: nothing without -Dslate.crafting.jeiProbe=true; with it, the probe category and its one recipe, laid out. */
    @Test
    @SuppressWarnings("unchecked")
    void jeiProbeRegistersItsCategoryAndRecipeWhenAsked() {
        List<IRecipeCategory<?>> categories = new ArrayList<>();
        List<Object> recipes = new ArrayList<>();
        // Every drawable the helper makes is null; the test reads no drawables.
        IGuiHelper gui = new IGuiHelper() {
            public IDrawable createBlankDrawable(int width, int height) { return null; }
            public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) { return null; }
        };
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(List.of(added)); }
            public IJeiHelpers getJeiHelpers() { return () -> gui; }
        };
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            // The type is added before the recipes, so index 0 of recipes holds the type and index
            // 1 the first recipe.
            public <T> void addRecipes(RecipeType<T> type, List<T> added) { recipes.add(type); recipes.addAll(added); }
        };
        JeiDevPlugin plugin = new JeiDevPlugin();
        assertEquals("slate_jei_probe:plugin", plugin.getPluginUid().toString());
        plugin.registerCategories(categoryRegistration);
        plugin.registerRecipes(recipeRegistration);
        // Without the property, neither call registers anything.
        assertTrue(categories.isEmpty() && recipes.isEmpty());
        System.setProperty("slate.crafting.jeiProbe", "true");
        try {
            plugin.registerCategories(categoryRegistration);
            plugin.registerRecipes(recipeRegistration);
        } finally {
            // Cleared in finally, so no other test sees the probe switched on.
            System.clearProperty("slate.crafting.jeiProbe");
        }
        IRecipeCategory<Object> probe = (IRecipeCategory<Object>) categories.get(0);
        assertEquals(1, categories.size());
        assertEquals("slate_jei_probe:probe", probe.getRecipeType().getUid().toString());
        // Two entries: the recipe type plus the probe's one recipe.
        assertEquals(2, recipes.size());
        assertSame(probe.getRecipeType(), recipes.get(0));
        List<List<Object>> slots = new ArrayList<>();
        // The builder maps each slot's role to a function that records the role and the stack's
        // item in call order and returns null. The focus argument is null.
        probe.setRecipe((role, x, y) -> stack -> {
            slots.add(List.of(role, stack.getItem()));
            return null;
        }, recipes.get(1), null);
        assertEquals(List.of(List.of(RecipeIngredientRole.INPUT, Items.DIAMOND), List.of(RecipeIngredientRole.CATALYST,
                Items.REDSTONE), List.of(RecipeIngredientRole.OUTPUT, Items.NETHER_STAR)), slots);
    }
}
