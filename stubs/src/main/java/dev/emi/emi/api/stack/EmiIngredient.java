// Stand-in for EMI's EmiIngredient: one or more stacks that fill one recipe slot, with an amount
// and a chance.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public interface EmiIngredient {
    int RENDER_ICON = 1;
    int RENDER_AMOUNT = 2;
    int RENDER_INGREDIENT = 4;

    List<EmiStack> getEmiStacks();

    EmiIngredient copy();

    long getAmount();

    EmiIngredient setAmount(long amount);

    float getChance();

    EmiIngredient setChance(float chance);

    default boolean isEmpty() {
        for (EmiStack stack : getEmiStacks()) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    /** Draws the first stack as the game draws an item. */
    default void render(GuiGraphics draw, int x, int y, float delta, int flags) {
        List<EmiStack> stacks = getEmiStacks();
        if (!stacks.isEmpty()) stacks.get(0).render(draw, x, y, delta, flags);
    }

    default List<ClientTooltipComponent> getTooltip() {
        List<ClientTooltipComponent> out = new ArrayList<>();
        List<EmiStack> stacks = getEmiStacks();
        if (!stacks.isEmpty()) out.add(ClientTooltipComponent.create(stacks.get(0).getName().getVisualOrderText()));
        return out;
    }

    /** The one stack itself, or a list of stacks that each fill the slot. */
    static EmiIngredient of(List<? extends EmiIngredient> list) {
        if (list.isEmpty()) return EmiStack.EMPTY;
        if (list.size() == 1) return list.get(0);
        return new ListEmiIngredient(list, list.get(0).getAmount());
    }
}
