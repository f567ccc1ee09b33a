// Stand-in for EMI's EmiRecipeFiller: the handlers registered per menu type, and filling through them.
package dev.emi.emi.registry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jetbrains.annotations.Nullable;

public class EmiRecipeFiller {
    private record Entry(Predicate<AbstractContainerScreen<?>> screens, EmiRecipeHandler<?> handler) {}

    private static final List<Entry> handlers = new ArrayList<>();

    public static void addHandler(Predicate<AbstractContainerScreen<?>> screens, EmiRecipeHandler<?> handler) {
        handlers.add(new Entry(screens, handler));
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerScreen<?>> @Nullable EmiRecipeHandler<T> getFirstValidHandler(EmiRecipe recipe, T screen) {
        if (screen == null) return null;
        for (Entry e : handlers) {
            if (e.screens.test(screen) && e.handler.supportsRecipe(recipe)) return (EmiRecipeHandler<T>) e.handler;
        }
        return null;
    }

    /** Fills the recipe through the first handler that takes it, when the inventory can give it. */
    public static <T extends AbstractContainerScreen<?>> boolean performFill(EmiRecipe recipe, T screen,
            EmiCraftContext.Type type, EmiCraftContext.Destination destination, int amount) {
        EmiRecipeHandler<T> handler = getFirstValidHandler(recipe, screen);
        if (handler == null) return false;
        EmiCraftContext<T> context = new EmiCraftContext<>(screen, handler.getInventory(screen), type, destination, amount);
        return handler.canCraft(recipe, context) && handler.craft(recipe, context);
    }
}
