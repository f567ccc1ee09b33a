// Stand-in for EMI's RecipeTooltipComponent.
package dev.emi.emi.screen.tooltip;

public class RecipeTooltipComponent {
}
