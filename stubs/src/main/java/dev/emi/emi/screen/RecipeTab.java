// Stand-in for EMI's RecipeTab.
package dev.emi.emi.screen;

public class RecipeTab {
}
