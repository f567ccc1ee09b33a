package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.crafting.SlateCrafting;

/**
 * The crafting tree's entry points: hooking it into the client's events and starting a tree for a
 * recipe.
 */

public final class Tree {

    /**
     * Registers the tree's client event handlers; meant to run once, since each call registers
     * every handler again.
     */
    public static void init() {
        SlateEvents.CLIENT_TICK_END.register(Trees::tick);
        SlateEvents.CLIENT_LEFT_SERVER.register(Trees::flush);
        SlateEvents.SCREEN_RENDER_POST.register((screen, g, mx, my, d) -> TreeDock.INSTANCE.tooltip(screen, g, mx, my));
        TreeDockSeam.install(TreeDock.INSTANCE);
        TreeShots.init();
        // Slate Config is optional: the tree's settings are only added to it when it is loaded,
        // and a failure there costs the settings section, not the tree.
        if (SlatePlatform.get().isModLoaded("slate_config")) {
            try {
                TreeSettings.register();
            } catch (Throwable t) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] the tree's settings could not be added to Slate Config: {}", t.toString());
            }
        }
    }

    /**
     * Starts a tree for this recipe, or shows the tree already kept for it.
     *
     * @param planner whether to open EMI's planner rather than the dock.
     */
    public static void start(EmiRecipe recipe, boolean planner) {
        start(recipe, planner, false);
    }

    /**
     * As the method above, and when {@code fresh} is set a new tree is always started instead of
     * showing an existing one.
     */
    public static void start(EmiRecipe recipe, boolean planner, boolean fresh) {
        TreeSession now = Trees.active();
        // Comparing recipes by identity means only the very recipe object counts as the one being
        // built, not an equal copy of it.
        if (!fresh && now != null && now.tree.goal.recipe == recipe) {
            // Already building this recipe.
        } else {
            // With fresh set the kept tree is never looked up, so a second tree can be started for
            // a recipe that already has one.
            TreeEntry mine = fresh ? null : Trees.of(recipe);
            if (mine == null) {
                Trees.start(recipe);
            } else if (mine != Trees.shown() && !Trees.show(mine)) {
                // The kept tree could not be shown; start a new one.
                Trees.start(recipe);
            }
        }
        TreeDock dock = TreeDock.INSTANCE;
        // The planner request wins over the setting: when planner is set, or the setting is off,
        // the planner opens whatever the dock's state.
        if (!planner && TreeConfig.get().openDockWithNewTree) {
            if (dock.isOpen()) {
                // An open dock with empty bounds has no room to show the tree, so the planner is
                // opened in its place.
                if (dock.bounds().empty()) TreeActions.openPlanner();
            } else if (dock.fits()) {
                dock.open();
            } else {
                // The dock does not fit; fall back to EMI's planner.
                TreeActions.openPlanner();
            }
        } else {
            TreeActions.openPlanner();
        }
    }

    /**
     * A click on a recipe: left starts a tree for it, right opens the recipe's menu.
     *
     * @return true when the click was handled here, so the caller should stop.
     */
    public static boolean recipeButton(EmiRecipe recipe, int button) {
        // Button 0 is the left mouse button and 1 the right; any other button returns false so the
        // caller goes on handling the click.
        if (button == 0) {
            Tree.start(recipe, false);
            return true;
        }
        if (button == 1) {
            // The menu opens where EMI last saw the mouse, since this method is given no position.
            TreeMenus.recipe(recipe, EmiScreenManager.lastMouseX, EmiScreenManager.lastMouseY);
            return true;
        }
        return false;
    }

    private Tree() {}
}
