// Stand-in for EMI's tree cost: the raw materials a tree needs and what it leaves over.
package dev.emi.emi.bom;

import dev.emi.emi.api.stack.EmiIngredient;

import java.util.HashMap;
import java.util.Map;

public class TreeCost {
    public final Map<EmiIngredient, FlatMaterialCost> costs = new HashMap<>();
    public final Map<EmiIngredient, ChanceMaterialCost> chanceCosts = new HashMap<>();
    public final Map<EmiIngredient, FlatMaterialCost> remainders = new HashMap<>();
    public final Map<EmiIngredient, ChanceMaterialCost> chanceRemainders = new HashMap<>();

    private final MaterialTree tree;

    TreeCost(MaterialTree tree) {
        this.tree = tree;
    }

    void clear() {
        costs.clear();
        chanceCosts.clear();
        remainders.clear();
        chanceRemainders.clear();
    }

    void addCost(EmiIngredient ingredient, long amount, float chance) {
        if (amount <= 0) return;
        if (chance < 1) {
            ChanceMaterialCost c = chanceCosts.computeIfAbsent(ingredient, k -> new ChanceMaterialCost(k, 0, chance));
            c.amount += amount;
        } else {
            costs.computeIfAbsent(ingredient, k -> new FlatMaterialCost(k, 0)).amount += amount;
        }
    }

    void addRemainder(EmiIngredient ingredient, long amount, float chance) {
        if (amount <= 0) return;
        if (chance < 1) {
            chanceRemainders.computeIfAbsent(ingredient, k -> new ChanceMaterialCost(k, 0, chance)).amount += amount;
        } else {
            remainders.computeIfAbsent(ingredient, k -> new FlatMaterialCost(k, 0)).amount += amount;
        }
    }

    /** Takes up to amount of the ingredient from the flat remainders; returns what was taken. */
    long takeRemainder(EmiIngredient ingredient, long amount) {
        FlatMaterialCost left = remainders.get(ingredient);
        if (left == null) return 0;
        long taken = Math.min(left.amount, amount);
        left.amount -= taken;
        if (left.amount == 0) remainders.remove(ingredient);
        return taken;
    }

    /**
     * The smallest batch count, from 1 to 1024, at which making the node's tree leaves nothing
     * over; {@code batches} when there is none.
     */
    public long getIdealBatch(MaterialNode node, long total, long batches) {
        for (long b = 1; b <= 1024; b++) {
            TreeCost probe = new TreeCost(tree);
            tree.walkCost(probe, node, node.amount * total * b);
            if (probe.remainders.isEmpty() && probe.chanceRemainders.isEmpty()) return b;
        }
        return batches;
    }
}
