// Stand-in for EMI's EmiSearch: the stacks the index lists, and the baked set its searches run over.
package dev.emi.emi.search;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.registry.EmiStackList;

import java.util.ArrayList;
import java.util.List;

public class EmiSearch {
    /** Every stack the searches know, baked at load. */
    public static volatile List<EmiStack> bakedStacks = List.of();
    /** What the index shows for the current search text. */
    public static volatile List<EmiStack> stacks = List.of();
    public static volatile String query = "";

    /** Bakes the stacks again from the stack list and searches the current text again. */
    public static void update() {
        bakedStacks = List.copyOf(EmiStackList.stacks);
        search(query);
    }

    /** Keeps the stacks whose name, tooltip or mod has every word of the text. */
    public static void search(String text) {
        query = text == null ? "" : text;
        List<EmiStack> out = new ArrayList<>();
        String[] words = query.trim().toLowerCase().split("\\s+");
        for (EmiStack stack : bakedStacks) {
            boolean all = true;
            for (String word : words) {
                if (word.isEmpty()) continue;
                boolean found = word.startsWith("@") ? new ModQuery(word.substring(1)).matches(stack)
                        : word.startsWith("#") ? new TooltipQuery(word.substring(1)).matches(stack)
                        : stack.getName().getString().toLowerCase().contains(word);
                if (!found) {
                    all = false;
                    break;
                }
            }
            if (all) out.add(stack);
        }
        stacks = out;
    }
}
