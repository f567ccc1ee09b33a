// Stand-in for EMI's EmiPlayerInventory: the stacks a player holds, summed per item, and whether a
// recipe can be made from them.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class EmiPlayerInventory {
    /** Each item held, with the amount held of it. */
    public final Map<EmiStack, EmiStack> inventory = new HashMap<>();

    public EmiPlayerInventory(List<EmiStack> stacks) {
        for (EmiStack stack : stacks) {
            if (stack.isEmpty()) continue;
            EmiStack held = inventory.get(stack);
            if (held == null) inventory.put(stack, stack.copy());
            else held.setAmount(held.getAmount() + stack.getAmount());
        }
    }

    public static EmiPlayerInventory of(Player player) {
        List<EmiStack> stacks = new java.util.ArrayList<>();
        for (ItemStack stack : player.getInventory().items) stacks.add(EmiStack.of(stack));
        for (ItemStack stack : player.getInventory().offhand) stacks.add(EmiStack.of(stack));
        return new EmiPlayerInventory(stacks);
    }

    public boolean canCraft(EmiRecipe recipe) {
        return canCraft(recipe, 1);
    }

    /** Whether every input can be taken the given number of times, each item counted once across inputs. */
    public boolean canCraft(EmiRecipe recipe, long batches) {
        Map<EmiStack, Long> left = new HashMap<>();
        inventory.forEach((k, v) -> left.put(k, v.getAmount()));
        for (EmiIngredient input : recipe.getInputs()) {
            if (input.isEmpty()) continue;
            long wanted = input.getAmount() * batches;
            for (EmiStack option : input.getEmiStacks()) {
                long have = left.getOrDefault(option, 0L);
                long take = Math.min(have, wanted);
                left.put(option, have - take);
                wanted -= take;
                if (wanted == 0) break;
            }
            if (wanted > 0) return false;
        }
        return true;
    }

    public boolean isEqual(@Nullable EmiPlayerInventory other) {
        if (other == null || other.inventory.size() != inventory.size()) return false;
        for (Map.Entry<EmiStack, EmiStack> e : inventory.entrySet()) {
            EmiStack theirs = other.inventory.get(e.getKey());
            if (theirs == null || theirs.getAmount() != e.getValue().getAmount()) return false;
        }
        return true;
    }
}
