// Stand-in for JEI's RecipeIngredientRole: the part a slot's stacks play in a recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
