// Stand-in for EMI's EmiRecipeHandler.
package dev.emi.emi.api.recipe.handler;

public interface EmiRecipeHandler {
}
