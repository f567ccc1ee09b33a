// Stand-in for EMI's StandardRecipeHandler.
package dev.emi.emi.api.recipe.handler;

public interface StandardRecipeHandler {
}
