package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.render.EmiTooltipComponents;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.runtime.EmiFavorite;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.crafting.team.Pin;
import dev.galvimex.slate.crafting.tree.TreeCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/**
 * A team pin shown as an EMI favourite: a pinned recipe as its output, a pinned tree as its goal
 * with a tree mark in the corner, and "pinned by" in the tooltip.
 */
public final class TeamPinStack extends EmiFavorite {
    public final Pin pin;

    private TeamPinStack(Pin pin, EmiIngredient stack, @Nullable EmiRecipe recipe) {
        super(stack, recipe);
        this.pin = pin;
    }

    /** Null when the pin is of something this game's recipes do not make any more. */
    @Nullable
    static TeamPinStack of(Pin pin) {
        // The recipe is looked up for trees too, so a tree pin still carries its goal's recipe
        // when there is one; a missing recipe does not drop a tree.
        var recipe = TeamPinsClient.recipe(pin.recipe);
        if (pin.isTree()) {
            var goal = pin.tree == null ? null : TreeCodec.goal(pin.tree);
            if (goal == null || goal.isEmpty()) {
                return null;
            }
            // A copy with amount 1, so the goal's own amount neither shows nor is changed in the
            // tree.
            return new TeamPinStack(pin, goal.copy().setAmount(1), recipe);
        }
        if (recipe == null || recipe.getOutputs().isEmpty()) {
            return null;
        }
        // Only the first output stands for the recipe; a recipe with no outputs was refused just
        // above.
        return new TeamPinStack(pin, recipe.getOutputs().get(0), recipe);
    }

    /** The same stack and recipe as a plain EMI favourite. */
    EmiFavorite plain() {
        return new EmiFavorite(stack, recipe);
    }

    @Override
    public EmiIngredient copy() {
        // Copies are plain favourites, so a copied pin no longer renders, tooltips or batches as a
        // team pin.
        return plain();
    }

    @Override
    public void render(class_332 raw, int x, int y, float delta, int flags) {
        if (!pin.isTree()) {
            super.render(raw, x, y, delta, flags);
            return;
        }
        // The goal without its amount, then a tree mark in the corner.
        stack.render(raw, x, y, delta, flags & ~EmiIngredient.RENDER_AMOUNT);
        // The mark belongs to the ingredient layer; drawing without that flag leaves only the
        // goal.
        if ((flags & EmiIngredient.RENDER_INGREDIENT) == 0) {
            return;
        }
        raw.method_51448().method_22903();
        // Raised in z so the mark and its backing draw over the stack's own item and overlays; the
        // push and pop keep the shift from leaking.
        raw.method_51448().method_46416(0.0F, 0.0F, 250.0F);
        var vanilla = Theme.current().isVanilla();
        // A backing square that keeps the mark legible on whatever the stack is drawn on.
        int disc = vanilla ? 0xe0202020
                : (Theme.current().palette().bg() & 0xffffff) | 0xe0000000;
        // An 8 by 8 square at the top right corner of the 16 pixel slot, one pixel above it.
        raw.method_25294(x + 9, y - 1, x + 17, y + 7, disc);
        Icons.draw(raw, Icon.LAN, x + 9, y - 1, 8, vanilla ? 0xffffffff : Theme.current().palette().accentInk());
        raw.method_51448().method_22909();
    }

    @Override
    public List<class_5684> getTooltip() {
        List<class_5684> list = new ArrayList<>();
        if (pin.isTree()) {
            // A tree is described by its name and its number of steps, not by the goal's own recipe.
            list.add(EmiTooltipComponents.of(TeamTrees.name(pin)));
            list.add(EmiTooltipComponents.of(TeamText.quiet(class_2561.method_43469(
                    "slate_crafting.team.tree_of", TeamText.steps(pin.steps)))));
        } else {
            // A pinned recipe's stack is its own output, so EMI's tooltip is a fine account of it.
            list.addAll(super.getTooltip());
        }
        // Every pin, tree or recipe, ends with who pinned it and the keys that act on it.
        list.add(EmiTooltipComponents.of(TeamText.pinnedBy(pin)));
        list.add(EmiTooltipComponents.of(TeamText.hint(pin.isTree()
                ? "slate_crafting.team.tip.tree_keys" : "slate_crafting.team.tip.recipe_keys")));
        return list;
    }

    @Override
    public boolean isUnbatchable() {
        // Trees are never handed to EMI's batching.
        return pin.isTree() || super.isUnbatchable();
    }
}
