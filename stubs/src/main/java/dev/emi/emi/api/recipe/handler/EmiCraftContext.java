// Stand-in for EMI's EmiCraftContext.
package dev.emi.emi.api.recipe.handler;

public class EmiCraftContext {
}
