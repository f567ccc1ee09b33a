// Stand-in for EMI's EmiRecipes: the recipes the viewer was given, their categories and
// workstations, and the indexes by input, output and workstation built from them.
package dev.emi.emi.registry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class EmiRecipes {
    public static Map<EmiStack, List<EmiRecipe>> byWorkstation = Map.of();
    public static EmiRecipeManager manager = new Manager(List.of(), Map.of());

    /** Takes the recipes and each category's workstations, and builds the indexes over them. */
    public static void bake(List<EmiRecipe> recipes, Map<EmiRecipeCategory, List<EmiIngredient>> workstations) {
        Manager m = new Manager(recipes, workstations);
        Map<EmiStack, List<EmiRecipe>> at = new HashMap<>();
        for (Map.Entry<EmiRecipeCategory, List<EmiIngredient>> e : workstations.entrySet()) {
            for (EmiIngredient station : e.getValue()) {
                for (EmiStack stack : station.getEmiStacks()) {
                    List<EmiRecipe> list = at.computeIfAbsent(stack, k -> new ArrayList<>());
                    for (EmiRecipe r : m.getRecipes(e.getKey())) {
                        if (!containsSame(list, r)) list.add(r);
                    }
                }
            }
        }
        byWorkstation = at;
        manager = m;
    }

    private static boolean containsSame(List<EmiRecipe> list, EmiRecipe recipe) {
        for (EmiRecipe r : list) if (r == recipe) return true;
        return false;
    }

    private static final class Manager implements EmiRecipeManager {
        private final List<EmiRecipe> recipes;
        private final Map<EmiRecipeCategory, List<EmiIngredient>> workstations;
        private final Map<EmiRecipeCategory, List<EmiRecipe>> byCategory = new LinkedHashMap<>();
        private final Map<ResourceLocation, EmiRecipe> byId = new HashMap<>();
        private final Map<EmiStack, List<EmiRecipe>> byInput = new HashMap<>();
        private final Map<EmiStack, List<EmiRecipe>> byOutput = new HashMap<>();

        Manager(List<EmiRecipe> recipes, Map<EmiRecipeCategory, List<EmiIngredient>> workstations) {
            this.recipes = List.copyOf(recipes);
            this.workstations = new LinkedHashMap<>(workstations);
            for (EmiRecipe r : this.recipes) {
                byCategory.computeIfAbsent(r.getCategory(), k -> new ArrayList<>()).add(r);
                if (r.getId() != null) byId.putIfAbsent(r.getId(), r);
                Set<EmiStack> seen = Collections.newSetFromMap(new HashMap<>());
                List<EmiIngredient> used = new ArrayList<>(r.getInputs());
                used.addAll(r.getCatalysts());
                for (EmiIngredient i : used) {
                    for (EmiStack s : i.getEmiStacks()) {
                        if (seen.add(s)) byInput.computeIfAbsent(s, k -> new ArrayList<>()).add(r);
                    }
                }
                Set<EmiStack> made = Collections.newSetFromMap(new IdentityHashMap<>());
                Set<EmiStack> madeKeys = Collections.newSetFromMap(new HashMap<>());
                for (EmiStack s : r.getOutputs()) {
                    if (made.add(s) && madeKeys.add(s)) byOutput.computeIfAbsent(s, k -> new ArrayList<>()).add(r);
                }
            }
            for (EmiRecipeCategory c : workstations.keySet()) byCategory.putIfAbsent(c, new ArrayList<>());
        }

        @Override
        public List<EmiRecipeCategory> getCategories() {
            return List.copyOf(byCategory.keySet());
        }

        @Override
        public List<EmiIngredient> getWorkstations(EmiRecipeCategory category) {
            return workstations.getOrDefault(category, List.of());
        }

        @Override
        public List<EmiRecipe> getRecipes() {
            return recipes;
        }

        @Override
        public List<EmiRecipe> getRecipes(EmiRecipeCategory category) {
            return byCategory.getOrDefault(category, List.of());
        }

        @Override
        public @Nullable EmiRecipe getRecipe(ResourceLocation id) {
            return byId.get(id);
        }

        @Override
        public List<EmiRecipe> getRecipesByInput(EmiStack stack) {
            return byInput.getOrDefault(stack, List.of());
        }

        @Override
        public List<EmiRecipe> getRecipesByOutput(EmiStack stack) {
            return byOutput.getOrDefault(stack, List.of());
        }
    }
}
