// Stand-in for EMI's EmiApi: the viewer's entry points other mods call. The recipe screen and the
// recipe tree screen are built in the slate_crafting folder (they extend or return its classes), so
// they are opened here by class name.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.registry.EmiRecipes;
import dev.emi.emi.runtime.EmiSidebars;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.search.EmiSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jetbrains.annotations.Nullable;

public class EmiApi {
    private static final String RECIPE_SCREEN = "dev.emi.emi.screen.RecipeScreen";
    private static final String BOM_SCREEN = "dev.emi.emi.screen.BoMScreen";

    public static EmiRecipeManager getRecipeManager() {
        return EmiRecipes.manager;
    }

    /** The container screen under the viewer's own screens, or null. */
    public static @Nullable AbstractContainerScreen<?> getHandledScreen() {
        Screen s = Minecraft.getInstance().screen;
        // Looks at most eight screens deep, following public fields named old; a screen kept any
        // other way ends the search with null.
        for (int depth = 0; s != null && depth < 8; depth++) {
            if (s instanceof AbstractContainerScreen<?> container) return container;
            Object old = field(s, "old");
            s = old instanceof Screen o ? o : null;
        }
        return null;
    }

    /** Opens the recipe tree screen over the current container screen. */
    public static void viewRecipeTree() {
        AbstractContainerScreen<?> handled = getHandledScreen();
        Screen screen = (Screen) make(BOM_SCREEN, new Class<?>[] {AbstractContainerScreen.class}, handled);
        if (screen != null) Minecraft.getInstance().setScreen(screen);
    }

    public static void displayRecipes(EmiIngredient stack) {
        display(stack, getRecipeManager()::getRecipesByOutput);
    }

    public static void displayUses(EmiIngredient stack) {
        display(stack, getRecipeManager()::getRecipesByInput);
    }

    /** Shows the recipe screen on the recipe's category with the recipe focused. */
    public static void focusRecipe(@Nullable EmiRecipe recipe) {
        if (recipe == null) return;
        Screen s = Minecraft.getInstance().screen;
        if (s == null || !s.getClass().getName().equals(RECIPE_SCREEN)) {
            Map<EmiRecipeCategory, List<EmiRecipe>> one = new LinkedHashMap<>();
            one.put(recipe.getCategory(), new ArrayList<>(List.of(recipe)));
            open(one);
            s = Minecraft.getInstance().screen;
        }
        if (s != null) call(s, "focusRecipe", EmiRecipe.class, recipe);
    }

    public static void setSearchText(String text) {
        EmiScreenManager.search.setValue(text);
        EmiSearch.search(text);
    }

    private static void display(EmiIngredient stack, Function<EmiStack, List<EmiRecipe>> index) {
        if (stack == null || stack.isEmpty()) return;
        Map<EmiRecipeCategory, List<EmiRecipe>> found = new LinkedHashMap<>();
        for (EmiStack s : stack.getEmiStacks()) {
            for (EmiRecipe r : index.apply(s)) {
                List<EmiRecipe> list = found.computeIfAbsent(r.getCategory(), k -> new ArrayList<>());
                if (!list.contains(r)) list.add(r);
            }
        }
        if (found.isEmpty()) return;
        EmiSidebars.lookupHistory.remove(stack);
        EmiSidebars.lookupHistory.add(0, stack);
        open(found);
    }

    private static void open(Map<EmiRecipeCategory, List<EmiRecipe>> recipes) {
        Screen screen = (Screen) make(RECIPE_SCREEN, new Class<?>[] {Screen.class, Map.class},
                Minecraft.getInstance().screen, recipes);
        if (screen != null) Minecraft.getInstance().setScreen(screen);
    }

    /**
     * A missing class, a missing constructor or a constructor that throws yields null, so callers
     * open nothing and report no error.
     */
    private static @Nullable Object make(String name, Class<?>[] types, Object... args) {
        try {
            return Class.forName(name).getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static @Nullable Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getField(name).get(o);
            } catch (ReflectiveOperationException e) {
                // not on this class
            }
        }
        return null;
    }

    private static void call(Object o, String name, Class<?> type, Object arg) {
        try {
            // Only public methods are found, and a missing method or one that throws is ignored,
            // so the recipe can stay unfocused with no sign.
            o.getClass().getMethod(name, type).invoke(o, arg);
        } catch (ReflectiveOperationException e) {
            // the screen has no such method
        }
    }
}
