// Stand-in for EMI's RecipeDisplay.
package dev.emi.emi.screen;

public class RecipeDisplay {
}
