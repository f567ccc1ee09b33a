// Stand-in for EMI's RecipeScreen, with this project's resolve field and slateFrame(): the recipe
// screen's tabs, pages and window frame. EMI's drawing of it is not done. It is built in this
// folder, not in stubs/, because slateFrame() returns this folder's RecipeLook.Frame; EmiApi opens
// it by class name.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.galvimex.slate.crafting.look.RecipeLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The tabs follow the map's iteration order, one tab per category, and each tab is given
 * RECIPES_PER_PAGE so its pages match the page numbers set here.
 */
public class RecipeScreen extends Screen {
    /** While set, the screen chooses a recipe for this ingredient of a recipe tree. */
    public static @Nullable EmiIngredient resolve;
    private static final int TABS_PER_PAGE = 6;
    private static final int RECIPES_PER_PAGE = 3;
    private static final int MINIMUM_WIDTH = 176;

    public final @Nullable Screen old;
    private final List<RecipeTab> tabs = new ArrayList<>();
    private int tab;
    private int page;

    public RecipeScreen(@Nullable Screen old, Map<EmiRecipeCategory, List<EmiRecipe>> recipes) {
        super(Component.translatable("screen.emi.recipe"));
        this.old = old;
        for (Map.Entry<EmiRecipeCategory, List<EmiRecipe>> e : recipes.entrySet()) {
            tabs.add(new RecipeTab(e.getKey(), e.getValue(), RECIPES_PER_PAGE));
        }
    }

    public @Nullable RecipeTab getCurrentTab() {
        // A screen built from an empty map has no tabs, so callers must handle null.
        return tabs.isEmpty() ? null : tabs.get(tab);
    }

    /** Turns to the tab and page that hold the recipe. */
    public void focusRecipe(EmiRecipe recipe) {
        for (int t = 0; t < tabs.size(); t++) {
            int i = tabs.get(t).recipes.indexOf(recipe);
            if (i >= 0) {
                tab = t;
                // With 3 per page, a recipe at index 7 lands on page 2, which holds indexes 6 to
                // 8. If no tab holds the recipe, tab and page stay as they were.
                page = i / RECIPES_PER_PAGE;
                return;
            }
        }
    }

    /** The window's place and the tab and page shown, as the Slate look draws them. */
    public RecipeLook.Frame slateFrame() {
        // The width is capped at 256 first, and then the 176 minimum wins. For example, a width of
        // 300 gives 256 and a width of 200 gives 176, not 160.
        int w = Math.max(MINIMUM_WIDTH, Math.min(width - 40, 256));
        // The height is never negative, even on a screen less than 40 tall.
        int h = Math.max(0, height - 40);
        int x = RecipeLook.windowX(this, w);
        // The frame takes its own copy of the tabs. tab / TABS_PER_PAGE is the tab page, so tab 7
        // falls on tab page 1.
        return new RecipeLook.Frame(x, 20, w, h, MINIMUM_WIDTH, 0, 0, List.copyOf(tabs),
                tab / TABS_PER_PAGE, TABS_PER_PAGE, tab, page);
    }

    @Override
    public void onClose() {
        // Clearing resolve first keeps a later recipe screen from still choosing for the old tree
        // ingredient.
        resolve = null;
        minecraft.setScreen(old);
    }
}
