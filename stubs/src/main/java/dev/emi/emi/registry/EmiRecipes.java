// Stand-in for EMI's EmiRecipes.
package dev.emi.emi.registry;

public class EmiRecipes {
}
