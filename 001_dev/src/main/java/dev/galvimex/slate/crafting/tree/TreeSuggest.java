package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Finds a recipe to suggest for a single non-vanilla stack.
 */
public final class TreeSuggest {

	/** Results per stack, cleared when the BoM generation changes. */
	private static final Map<EmiStack, Optional<EmiRecipe>> FOUND = new HashMap<>();
	/**
	 * -1 forces the first call to clear and adopt the current generation.
	 */
	private static int foundAt = -1;

	private TreeSuggest() {}

	/**
	 * The best recipe for the ingredient, or {@code null} if it is not a single stack outside the
	 * minecraft namespace or nothing fits.
	 */
	public static @Nullable EmiRecipe of(EmiIngredient ingredient) {
		if (!TreeConfig.get().findRecipes)
			return null;

		List<EmiStack> stacks = ingredient.getEmiStacks();
		if (stacks.size() != 1)
			return null;
		EmiStack stack = stacks.get(0);
		if (stack.isEmpty())
			return null;
		class_2960 id = stack.getId();
		if (id == null || "minecraft".equals(id.method_12836()))
			return null;

		// Cached answers go stale whenever the BoM generation changes, so the whole cache is
		// dropped.
		if (foundAt != BoM.generation) {
			FOUND.clear();
			foundAt = BoM.generation;
		}
		Optional<EmiRecipe> known = FOUND.get(stack);
		if (known != null)
			return known.orElse(null);

		EmiRecipe found = null;
		try {
			found = find(stack);
		} catch (RuntimeException e) {
			SlateCrafting.LOGGER.warn("[Slate Crafting] looking for a recipe for {} failed: {}", id, e.toString());
		}
		// Misses and failures are cached as empty too, so a stack is not searched again in the
		// same generation.
		FOUND.put(stack, Optional.ofNullable(found));
		return found;
	}

	private static @Nullable EmiRecipe find(EmiStack stack) {
		EmiRecipeManager recipes = EmiApi.getRecipeManager();

		EmiRecipe best = null;
		int bestScore = Integer.MIN_VALUE;
		for (EmiRecipe recipe : recipes.getRecipesByOutput(stack)) {
			if (recipe instanceof EmiResolutionRecipe || !recipe.supportsRecipeTree())
				continue;
			if (BoM.disabledRecipes.contains(recipe))
				continue;
			// The stack must be the main output, with at least an even chance.
			List<EmiStack> outputs = recipe.getOutputs();
			// For example, a recipe whose first output is the stack at 0.4 chance is skipped.
			if (outputs.isEmpty() || !outputs.get(0).isEqual(stack) || outputs.get(0).getChance() < 0.5f)
				continue;

			int score = score(recipe);
			// Ties go to the recipe with the smaller id.
			if (score < 0 || score < bestScore || score == bestScore && !before(recipe, best))
				continue;

			if (uses(recipe, stack))
				continue; // The recipe needs its own output.
			if (turnsBack(recipes, recipe, stack))
				continue; // An input is itself made from the stack.

			best = recipe;
			bestScore = score;
		}
		return best;
	}

	/** Whether the recipe's id sorts before the other's; recipes without an id come last. */
	private static boolean before(EmiRecipe recipe, @Nullable EmiRecipe than) {
		if (than == null)
			return true;
		String a = recipe.getId() == null ? null : recipe.getId().toString();
		String b = than.getId() == null ? null : than.getId().toString();
		if (a == null)
			return false;
		// Plain String order, so "b:z" beats "c:a" and case matters.
		return b == null || a.compareTo(b) < 0;
	}

	/** Ranks a recipe by its category; a negative score means it is never suggested. */
	private static int score(EmiRecipe recipe) {
		EmiRecipeCategory category = recipe.getCategory();
		if (category == null)
			return -1;

		int score;
		if (category == VanillaEmiRecipeCategories.CRAFTING)
			score = 100;
		else if (category == VanillaEmiRecipeCategories.SMITHING)
			score = 40;
		else if (category == VanillaEmiRecipeCategories.STONECUTTING)
			score = 30;
		else if (category == VanillaEmiRecipeCategories.SMELTING || category == VanillaEmiRecipeCategories.BLASTING
				|| category == VanillaEmiRecipeCategories.SMOKING
				|| category == VanillaEmiRecipeCategories.CAMPFIRE_COOKING
				|| category == VanillaEmiRecipeCategories.ANVIL_REPAIRING || category == VanillaEmiRecipeCategories.GRINDING
				|| category == VanillaEmiRecipeCategories.BREWING || category == VanillaEmiRecipeCategories.WORLD_INTERACTION
				|| category == VanillaEmiRecipeCategories.FUEL || category == VanillaEmiRecipeCategories.COMPOSTING
				|| category == VanillaEmiRecipeCategories.INFO)
			return -1;
		else if ("emi".equals(category.getId().method_12836()))
			return -1;
		else
			score = 70;

		// Recipes with an id gain 5, so crafting with an id scores 105 against 100 without.
		if (recipe.getId() != null)
			score += 5;
		return score;
	}

	/** Whether any input of the recipe accepts the stack. */
	private static boolean uses(EmiRecipe recipe, EmiStack stack) {
		for (EmiIngredient input : recipe.getInputs()) {
			for (EmiStack alternative : input.getEmiStacks()) {
				if (alternative.isEqual(stack))
					return true;
			}
		}
		return false;
	}

	/**
	 * Whether one of the first inputs of the recipe has another recipe that uses the stack,
	 * which would make the tree loop.
	 */
	private static boolean turnsBack(EmiRecipeManager recipes, EmiRecipe recipe, EmiStack stack) {
		for (EmiIngredient input : recipe.getInputs()) {
			List<EmiStack> alternatives = input.getEmiStacks();
			// Only the first four alternatives of each input and the first 48 makers of each are
			// checked, to bound the search; loops further in are not caught.
			for (int i = 0; i < alternatives.size() && i < 4; i++) {
				EmiStack alternative = alternatives.get(i);
				if (alternative.isEmpty())
					continue;
				List<EmiRecipe> makers = recipes.getRecipesByOutput(alternative);
				for (int k = 0; k < makers.size() && k < 48; k++) {
					EmiRecipe maker = makers.get(k);
					if (maker != recipe && maker.supportsRecipeTree()
							&& !maker.getOutputs().isEmpty() && maker.getOutputs().get(0).isEqual(alternative)
							&& uses(maker, stack))
						return true;
				}
			}
		}
		return false;
	}
}
