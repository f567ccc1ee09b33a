// Stand-in for EMI's StandardRecipeHandler: marks the slots of ingredients the inventory lacks.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public interface StandardRecipeHandler {
    /** Tints red each input slot whose ingredient the inventory cannot give once. */
    static void renderMissing(EmiRecipe recipe, EmiPlayerInventory inventory, List<Widget> widgets, GuiGraphics draw) {
        for (Widget w : widgets) {
            if (!(w instanceof SlotWidget slot)) continue;
            EmiIngredient stack = slot.getStack();
            if (stack.isEmpty() || !recipe.getInputs().contains(stack)) continue;
            boolean held = stack.getEmiStacks().stream().anyMatch(s -> {
                var have = inventory.inventory.get(s);
                return have != null && have.getAmount() >= stack.getAmount();
            });
            if (!held) {
                Bounds b = w.getBounds();
                draw.fill(b.x(), b.y(), b.right(), b.bottom(), 0x44FF0000);
            }
        }
    }
}
