package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.registry.EmiRecipeFiller;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;

/**
 * Asks EMI's recipe handlers what can be crafted, and fills recipes into the open screen.
 */
public final class TreeCraft {

    /**
     * One look at the player's inventory and the open screen, caching each recipe's answers so
     * they are asked only once per look.
     */
    public static final class Look {
        private final EmiPlayerInventory inventory;
        @Nullable private final class_465<?> container;
        /**
         * Identity maps: recipes are keyed by the object, so equal but distinct recipes are each
         * asked separately.
         */
        private final Map<EmiRecipe, Boolean> once = new IdentityHashMap<>();
        private final Map<EmiRecipe, Boolean> here = new IdentityHashMap<>();
        // One inventory snapshot per handler, shared by every recipe asking that handler.
        private final Map<EmiRecipeHandler<?>, EmiPlayerInventory> handlerInventories =
            new IdentityHashMap<>();

        Look(EmiPlayerInventory inventory, @Nullable class_465<?> container) {
            this.inventory = inventory;
            this.container = container;
        }

        /** Whether the inventory can craft this recipe once. */
        public boolean ready(EmiRecipe recipe) {
            // Answers are cached per Look, so a new Look is needed to see changes in the
            // inventory.
            return once.computeIfAbsent(recipe, r -> safely(() -> inventory.canCraft(r)));
        }

        /** Whether the inventory can craft this recipe the given number of times. */
        public boolean ready(EmiRecipe recipe, long times) {
            // A count over one is only asked when a single craft is already possible; that answer
            // is not cached.
            return times <= 1 ? ready(recipe) : ready(recipe) && safely(() -> inventory.canCraft(recipe, times));
        }

        /**
         * Whether the open screen has a handler that can craft this recipe; without a screen the
         * answer is no.
         */
        public boolean here(EmiRecipe recipe) {
            if (container == null) return false;
            return here.computeIfAbsent(recipe, r -> safely(() -> {
                // The handler EMI would use for this recipe in the open screen.
                EmiRecipeHandler handler = EmiRecipeFiller.getFirstValidHandler(r, container);
                // A recipe with no valid handler, or one the handler does not support, counts as
                // not craftable here.
                if (handler == null || !handler.supportsRecipe(r)) return false;
                EmiPlayerInventory inv = handlerInventories.computeIfAbsent(handler, h -> h.getInventory(container));
                return handler.canCraft(r, new EmiCraftContext<>(container, inv, EmiCraftContext.Type.CRAFTABLE));
            }));
        }
    }

    // Recipe handlers belong to other mods and may throw; a throw counts as "no" and is logged
    // only the first time.
    private static interface Question { boolean ask(); }
    private static boolean safely(Question question) {
        try {
            return question.ask();
        } catch (Throwable t) {
            // The flag is shared by every Look, so only the first throw ever gets logged.
            if (!complained) {
                complained = true;
                SlateCrafting.LOGGER.warn("[Slate Crafting] a recipe handler threw while the tree asked it what can be made (said once)", t);
            }
            return false;
        }
    }
    private static boolean complained;

    /**
     * Fills this recipe into the open screen through EMI's recipe filler, the given number of
     * times (at least once), sending the result to the inventory when {@code take} is set.
     *
     * @return false when no screen is open, or the fill failed.
     */
    public static boolean make(EmiRecipe recipe, long times, boolean take) {
        class_465<?> container = EmiApi.getHandledScreen();
        if (container == null) return false;
        // The count is clamped into 1..Integer.MAX_VALUE before the cast, so 0 becomes 1 and
        // 5,000,000,000 becomes 2147483647.
        int amount = (int) Math.max(1, Math.min(Integer.MAX_VALUE, times));
        try {
            return EmiRecipeFiller.performFill(recipe, container, EmiCraftContext.Type.CRAFTABLE,
                take ? EmiCraftContext.Destination.INVENTORY : EmiCraftContext.Destination.NONE,
                amount);
        } catch (Throwable t) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] filling {} from the tree failed", recipe.getId(), t);
            return false;
        }
    }

    private TreeCraft() {}
}
