// Stand-in for EMI's ChanceMaterialCost: an amount of one ingredient that is only used (or made)
// at a chance; its effective amount is the expected one, rounded up.
package dev.emi.emi.bom;

import dev.emi.emi.api.stack.EmiIngredient;

public class ChanceMaterialCost {
    public EmiIngredient ingredient;
    public long amount;
    public float chance;

    public ChanceMaterialCost(EmiIngredient ingredient, long amount, float chance) {
        this.ingredient = ingredient;
        this.amount = amount;
        this.chance = chance;
    }

    public long getEffectiveAmount() {
        return (long) Math.ceil(amount * (double) chance);
    }
}
