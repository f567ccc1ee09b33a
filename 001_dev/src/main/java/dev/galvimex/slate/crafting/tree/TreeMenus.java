/*
 * Builds the tree's context menus as lists of MenuPopup.Item and opens them with
 * SlateContextMenu.open at the given screen point. Each item's action calls into TreeSession,
 * TreeActions, Trees or Tree. Separate builders cover one row, one island, the whole tree, a
 * stored entry and a recipe to start a tree from. Both rename variants open a prompt filled with
 * the current name; the entry variant also folds the new name into the entry's JSON and saves the
 * store.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.bom.BoM;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.crafting.team.client.TeamTrees;

import java.util.ArrayList;

import net.minecraft.class_2561;

/** The tree's context menus: building them is the tree's business, running the picks is [TreeActions']. */
final class TreeMenus {
    /**
     * Every label is a translation key under slate_crafting.tree.menu.; args fill its
     * placeholders, such as the place count in given_everywhere.
     */
    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("slate_crafting.tree.menu." + key, args);
    }

    static void row(TreeSession session, TreeNode node, double x, double y) {
        var items = new ArrayList<MenuPopup.Item>();
        // The goal sits at depth 0 and never gets the given or make items.
        boolean goal = node.depth == 0;

        if (TreeActions.hasRecipes(node)) {
            items.add(MenuPopup.Item.of(text(node.hasRecipe() ? "another_recipe" : "choose_recipe"),
                    Icon.LIST, () -> TreeActions.chooseRecipe(node)));
        }

        // Only recipe steps below the goal can be marked given.
        if (!goal && node.hasRecipe()) {
            // The item flips the flag: a step already given offers make, which passes false, and
            // any other step offers given. Both then call Trees.synthetic().
            if (node.given) {
                items.add(MenuPopup.Item.of(text("make"), Icon.HAMMER, () -> {
                    session.give(node.path, false);
                    Trees.synthetic();
                }));
            } else {
                items.add(MenuPopup.Item.of(text("given"), Icon.LOCK, () -> {
                    session.give(node.path, true);
                    Trees.synthetic();
                }));
                // The everywhere item appears only when the step occurs in more than one place;
                // with 3 places the label gets 3.
                int places = TreeActions.places(session, node);
                if (places > 1) {
                    items.add(
                            MenuPopup.Item.of(text("given_everywhere", places), Icon.LOCK, () -> TreeActions.fetchEverywhere(session, node)));
                }
            }
        } else if (!goal && TreeActions.fetched(session, node)) {
            // A position that is not a recipe step, but that TreeActions.fetched reports, can
            // still be made again.
            items.add(MenuPopup.Item.of(text("make"), Icon.HAMMER, () -> TreeActions.makeAgain(session, node)));
        }

        // The separator is added only after earlier items, so the menu never opens on a separator.
        if (!items.isEmpty()) items.add(MenuPopup.Item.sep());
        if (node.hasChildren()) {
            // The folded state is read when the menu is built, and the action sets its opposite,
            // so the label and the action agree with what was shown.
            boolean folded = session.folded(node.path);
            items.add(MenuPopup.Item.of(
                    text(folded ? "unfold" : "fold"),
                    folded ? Icon.CHEVRON_DOWN : Icon.CHEVRON_RIGHT,
                    () -> session.fold(node.path, !folded)
            ));
        }
        // Picking this creates no island; it turns on foldMode and records this row as the first
        // point, leaving the second pick to whatever reads those fields.
        items.add(MenuPopup.Item.of(text("island"), Icon.SELECTION, () -> {
            session.foldMode = true;
            session.firstPoint = node.path;
        }));

        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(text("copy_list"), Icon.COPY, () -> TreeActions.copyShoppingList(session)));
        SlateContextMenu.open(x, y, items);
    }

    static void island(TreeSession session, Island island, double x, double y) {
        var items = new ArrayList<MenuPopup.Item>();
        // The label and icon follow island.open, and the action sets the opposite.
        items.add(MenuPopup.Item.of(
                text(island.open ? "island_fold" : "island_unfold"),
                island.open ? Icon.CHEVRON_RIGHT : Icon.CHEVRON_DOWN,
                () -> session.open(island, !island.open)
        ));
        items.add(MenuPopup.Item.danger(
                text("island_remove"),
                Icon.TRASH,
                () -> session.remove(island)
        ));
        SlateContextMenu.open(x, y, items);
    }

    static void tree(TreeSession session, double x, double y, boolean planner) {
        var items = new ArrayList<MenuPopup.Item>();
        items.add(MenuPopup.Item.of(text("rename"), Icon.EDIT, () -> rename(session)));
        // The planner item is left out when the menu is already shown in the planner.
        if (!planner) items.add(MenuPopup.Item.of(text("planner"), Icon.FULLSCREEN, TreeActions::openPlanner));
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(text("unfold_all"), Icon.CHEVRON_DOWN, session::unfoldAll));
        items.add(MenuPopup.Item.of(text("fold_all"), Icon.CHEVRON_RIGHT, session::foldAll));
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(text("copy_list"), Icon.COPY, () -> TreeActions.copyShoppingList(session)));
        // The check mark shows BoM.craftingMode as it was when the menu was built, and picking the
        // item passes the opposite value.
        items.add(MenuPopup.Item.checked(
                text("crafting_mode"),
                BoM.craftingMode,
                () -> TreeActions.craftingMode(!BoM.craftingMode)
        ));
        // TeamTrees appends its own items here, ahead of the final separator and the clear item.
        TeamTrees.menuItems(items);
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.danger(text("clear"), Icon.CLOSE, Trees::clear));
        SlateContextMenu.open(x, y, items);
    }

    static void entry(TreeEntry entry, double x, double y) {
        var items = new ArrayList<MenuPopup.Item>();
        // unreadable() goes through session(), which may parse the stored JSON; show is offered
        // only when a tree can be read.
        if (!entry.unreadable()) items.add(MenuPopup.Item.of(text("show"), Icon.EYE, () -> Trees.show(entry)));
        items.add(MenuPopup.Item.of(text("rename"), Icon.EDIT, () -> rename(entry)));
        // Only saved entries can be pinned; flipping pinned then touches and saves the store.
        // Unsaved entries get a save item instead.
        if (entry.saved) {
            items.add(MenuPopup.Item.of(text(entry.pinned ? "unpin" : "pin"), Icon.PIN, () -> {
                entry.pinned = !entry.pinned;
                Trees.store().touch();
                Trees.store().save();
            }));
        } else {
            items.add(MenuPopup.Item.of(text("save"), Icon.BOOKMARK, () -> Trees.save(entry, true)));
        }
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.danger(text("delete"), Icon.TRASH, () -> Trees.delete(entry)));
        SlateContextMenu.open(x, y, items);
    }

    static void recipe(EmiRecipe recipe, double x, double y) {
        var items = new ArrayList<MenuPopup.Item>();
        items.add(MenuPopup.Item.of(
                text("recipe_start"),
                Icon.LAN,
                () -> Tree.start(recipe, false, true)
        ));
        // Quick: start the tree and save it right away.
        items.add(MenuPopup.Item.of(
                text("recipe_quick"),
                Icon.BOOKMARK,
                () -> {
                    Tree.start(recipe, false);
                    // The quick save relies on Tree.start having made the new tree the shown one;
                    // if nothing is shown, nothing is saved.
                    var e = Trees.shown();
                    if (e != null) Trees.save(e, true);
                }
        ));
        items.add(MenuPopup.Item.of(
                text("recipe_planner"),
                Icon.FULLSCREEN,
                () -> Tree.start(recipe, true)
        ));
        SlateContextMenu.open(x, y, items);
    }

    static void rename(TreeSession session) {
        SlateModal.prompt(
                class_2561.method_43471("slate_crafting.tree.rename.title"),
                class_2561.method_43471("slate_crafting.tree.rename.body"),
                session.marks.name.isBlank() ? session.displayName().getString() : session.marks.name,
                session::rename
        );
    }

    static void rename(TreeEntry entry) {
        // For an entry whose tree cannot be read, no prompt opens at all.
        var s = entry.session();
        if (s != null) {
            SlateModal.prompt(
                    class_2561.method_43471("slate_crafting.tree.rename.title"),
                    class_2561.method_43471("slate_crafting.tree.rename.body"),
                    s.marks.name.isBlank() ? s.displayName().getString() : s.marks.name,
                    name -> {
                        s.rename(name);
                        // write folds the rename into the entry's JSON; the store is touched only
                        // if the JSON was replaced but saved either way.
                        if (entry.write()) Trees.store().touch();
                        Trees.store().save();
                    }
            );
        }
    }

    /**
     * Private constructor: the class only has static builders.
     */
    private TreeMenus() {
    }
}
