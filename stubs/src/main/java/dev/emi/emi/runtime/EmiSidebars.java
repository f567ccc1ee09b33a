// Stand-in for EMI's EmiSidebars: the stacks of the history sidebars.
package dev.emi.emi.runtime;

import dev.emi.emi.api.stack.EmiIngredient;

import java.util.ArrayList;
import java.util.List;

public class EmiSidebars {
    public static final List<EmiIngredient> lookupHistory = new ArrayList<>();
    public static final List<EmiIngredient> craftHistory = new ArrayList<>();
}
