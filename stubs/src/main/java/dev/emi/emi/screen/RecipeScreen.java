// Stand-in for EMI's RecipeScreen.
package dev.emi.emi.screen;

public class RecipeScreen {
}
