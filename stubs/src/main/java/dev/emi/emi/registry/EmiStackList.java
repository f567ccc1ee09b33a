// Stand-in for EMI's EmiStackList: every stack the viewer lists, in its order, and the rules that
// say when two stacks are the same.
package dev.emi.emi.registry;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import it.unimi.dsi.fastutil.Hash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmiStackList {
    public static final List<EmiStack> stacks = new ArrayList<>();
    private static final Map<Object, Integer> indices = new HashMap<>();

    /** Replaces the listed stacks, keeping the first place of each. */
    public static void load(List<EmiStack> list) {
        stacks.clear();
        indices.clear();
        for (EmiStack stack : list) {
            if (stack.isEmpty() || indices.containsKey(stack.getKey())) continue;
            indices.put(stack.getKey(), stacks.size());
            stacks.add(stack);
        }
    }

    /** The place of the ingredient's first stack in the list; stacks not listed sort last. */
    public static int getIndex(EmiIngredient ingredient) {
        List<EmiStack> es = ingredient.getEmiStacks();
        if (es.isEmpty()) return Integer.MAX_VALUE;
        return indices.getOrDefault(es.get(0).getKey(), Integer.MAX_VALUE);
    }

    /** Stacks are the same when their keys are, whatever their amounts. */
    public static class ComparisonHashStrategy implements Hash.Strategy<EmiStack> {
        @Override
        public int hashCode(EmiStack stack) {
            return stack == null ? 0 : stack.getKey().hashCode();
        }

        @Override
        public boolean equals(EmiStack a, EmiStack b) {
            if (a == b) return true;
            return a != null && b != null && a.isEqual(b);
        }
    }
}
