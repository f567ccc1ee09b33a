package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiPersistentData;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.crafting.team.Pin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Context menus for pinned stacks and favourites, so a pin can be opened or unpinned without
 * leaving the panel.
 */
final class TeamMenus {

	private TeamMenus() {}

	// Menu entry text, under slate_crafting.team.menu.
	private static class_2561 text(String key, Object... args) {
		// Example: "unpin" looks up "slate_crafting.team.menu.unpin"; args fill the placeholders
		// in the translation.
		return class_2561.method_43469("slate_crafting.team.menu." + key, args);
	}

	/** A pinned stack in the team page */
	static void pin(TeamPinStack stack, double x, double y) {
		Pin pin = stack.pin;
		List<MenuPopup.Item> items = new ArrayList<>();

		// Tree pins open the tree or the planner; every other pin gets recipe links and a
		// favourite toggle.
		if (pin.isTree()) {
			items.add(MenuPopup.Item.of(text("open_tree"),
					Icon.LAN, () -> TeamTrees.open(pin, false)));
			items.add(MenuPopup.Item.of(text("open_planner"),
					Icon.FULLSCREEN, () -> TeamTrees.open(pin, true)));
		} else {
			recipeItems(items, stack, stack.getRecipe());

			// Toggle it as a private favourite too.
			EmiRecipe recipe = stack.getRecipe();
			if (recipe != null) {
				EmiFavorite kept = favorite(recipe);
				// The favourite is looked up when the menu opens, so the toggle acts on that state
				// even if it changes before the click.
				items.add(MenuPopup.Item.checked(text("favorite"), kept != null, () -> {
					if (kept != null) {
						EmiFavorites.favorites.remove(kept);
						// Removing by hand needs an explicit save; adding goes through
						// addFavorite.
						EmiPersistentData.save();
					} else {
						// The favourite is keyed on the recipe's first output; pins are only made
						// for recipes that have an output.
						EmiFavorites.addFavorite(recipe.getOutputs().get(0), recipe);
					}
					EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
				}));
			}
		}

		items.add(MenuPopup.Item.sep());
		unpinItem(items, pin);

		SlateContextMenu.open(x, y, items);
	}

	/** A favourited stack in EMI's favourites panel */
	static void favorite(EmiFavorite fav, double x, double y) {
		List<MenuPopup.Item> items = new ArrayList<>();

		EmiRecipe recipe = fav.getRecipe();
		recipeItems(items, fav, recipe);

		// Only recipes with an id can be pinned.
		if (recipe != null && recipe.getId() != null) {
			items.add(MenuPopup.Item.sep());
			Pin pin = TeamPinsClient.recipePin(recipe);
			if (pin == null) {
				items.add(MenuPopup.Item.of(text("pin"), Icon.PIN, () -> TeamPinsClient.pinRecipe(recipe)));
			} else {
				unpinItem(items, pin);
			}
		}

		items.add(MenuPopup.Item.sep());
		items.add(MenuPopup.Item.danger(text("unfavorite"), Icon.TRASH, () -> {
			EmiFavorites.favorites.remove(fav);
			EmiPersistentData.save();
			EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
		}));

		SlateContextMenu.open(x, y, items);
	}

	/** «Recipe(s)» and «Uses» for the stack */
	private static void recipeItems(List<MenuPopup.Item> items, EmiFavorite stack, @Nullable EmiRecipe recipe) {
		// With a recipe known, the label is singular and that recipe gets focus; with none, every
		// recipe for the stack is listed.
		items.add(MenuPopup.Item.of(text(recipe != null ? "recipe" : "recipes"), Icon.SEARCH, () -> {
			EmiApi.displayRecipes(stack.getStack());
			if (recipe != null) EmiApi.focusRecipe(recipe);
		}));
		items.add(MenuPopup.Item.of(text("uses"), Icon.LIST, () -> EmiApi.displayUses(stack.getStack())));
	}

	/** «Unpin» when it is ours to take down, «pinned by X» when it is not */
	private static void unpinItem(List<MenuPopup.Item> items, Pin pin) {
		if (TeamPinsClient.mayUnpin(pin)) {
			items.add(MenuPopup.Item.danger(text("unpin"), Icon.PIN, () -> TeamPinsClient.unpin(pin)));
		} else {
			items.add(MenuPopup.Item.disabled(text("pinned_by", pin.byName), Icon.LOCK));
		}
	}

	private static @Nullable EmiFavorite favorite(EmiRecipe recipe) {
		for (EmiFavorite fav : EmiFavorites.favorites) {
			// Recipes are compared by identity, not equals, so only the very same recipe object
			// matches.
			if (fav.getRecipe() == recipe) return fav;
		}
		return null;
	}
}
