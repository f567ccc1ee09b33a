// Stand-in for EMI's ListEmiIngredient: a slot filled by any of several stacks.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.List;

public class ListEmiIngredient implements EmiIngredient {
    private final List<? extends EmiIngredient> ingredients;
    private final List<EmiStack> stacks;
    private long amount;
    private float chance = 1;

    public ListEmiIngredient(List<? extends EmiIngredient> ingredients, long amount) {
        this.ingredients = ingredients;
        List<EmiStack> all = new ArrayList<>();
        for (EmiIngredient i : ingredients) all.addAll(i.getEmiStacks());
        this.stacks = all;
        this.amount = amount;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return stacks;
    }

    @Override
    public EmiIngredient copy() {
        ListEmiIngredient copy = new ListEmiIngredient(ingredients, amount);
        copy.chance = chance;
        return copy;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public EmiIngredient setAmount(long amount) {
        this.amount = amount;
        return this;
    }

    @Override
    public float getChance() {
        return chance;
    }

    @Override
    public EmiIngredient setChance(float chance) {
        this.chance = chance;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListEmiIngredient other && other.stacks.equals(stacks);
    }

    @Override
    public int hashCode() {
        return stacks.hashCode();
    }
}
