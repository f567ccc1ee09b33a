// Stand-in for EMI's MaterialNode: one place in a crafting tree, the ingredient wanted there, the
// recipe chosen for it and the places of that recipe's inputs. The figures wanted, missing, held
// and wantedChance are filled by MaterialTree.calculateProgress.
package dev.emi.emi.bom;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MaterialNode {
    public final EmiIngredient ingredient;
    /** The amount wanted per craft of the parent. */
    public long amount;
    /** The amount one craft of the recipe makes. */
    public long divisor = 1;
    public @Nullable EmiRecipe recipe;
    public @Nullable List<MaterialNode> children;
    public FoldState state = FoldState.EXPANDED;

    /** Crafts of the recipe still needed, as the last progress reading found. */
    public long neededBatches;
    /** The amount wanted here in the whole tree, the part of it still missing and the part held. */
    public long wanted, missing, held;
    public float wantedChance = 1;

    public MaterialNode(EmiIngredient ingredient) {
        this.ingredient = ingredient.copy();
        this.amount = ingredient.getAmount();
    }

    public boolean isEmpty() {
        return ingredient.isEmpty();
    }
}
