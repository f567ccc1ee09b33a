package dev.galvimex.slate.crafting.tree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.serializer.EmiIngredientSerializer;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.bom.MaterialNode;
import dev.emi.emi.bom.MaterialTree;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Writes trees to JSON and reads them back, with stacks in EMI's serialized form and recipes by
 * id.
 */
public final class TreeCodec {

    // ── Writing ───────────────────────────────────────────────────────────────────────────

    /**
     * {@code {"goal": stack, "recipe": "namespace:path", ...}}, plus batches, resolutions, found
     * recipes and the marks. {@code null} when the goal has no recipe with an id, or the goal
     * cannot be serialized.
     */
    @Nullable
    public static JsonObject write(MaterialTree tree, TreeMarks marks) {
        EmiRecipe recipe = tree.goal.recipe;
        // The goal is stored by recipe id, so a goal recipe without an id cannot be written at
        // all.
        if (recipe == null || recipe.getId() == null) return null;
        JsonElement goal = written(tree.goal.ingredient);
        if (goal == null) return null;
        JsonObject json = new JsonObject();
        json.add("goal", goal);
        json.addProperty("recipe", recipe.getId().toString());
        // One batch is the default and is not written; reading puts back anything under 1 as 1.
        if (tree.batches != 1) json.addProperty("batches", tree.batches);
        JsonArray resolutions = new JsonArray();
        for (Map.Entry<EmiIngredient, EmiRecipe> e : tree.resolutions.entrySet()) {
            JsonElement stack = written(e.getKey());
            // A resolution whose stack cannot be serialized is dropped, and the rest are still
            // written.
            if (stack == null) continue;
            JsonObject o = new JsonObject();
            o.add("stack", stack);
            EmiRecipe chosen = e.getValue();
            if (chosen instanceof EmiResolutionRecipe choice) {
                JsonElement to = written(choice.stack);
                // A choice whose target cannot be written is dropped with its stack, not turned
                // into a fetched entry.
                if (to == null) continue;
                o.add("choice", to);
            } else if (chosen != null) {
                // Recipes are written by id; one without an id is skipped.
                if (chosen.getId() == null) continue;
                o.addProperty("recipe", chosen.getId().toString());
            }
            // A null recipe reaches here as an object with only "stack", which reading takes as
            // fetched.
            resolutions.add(o);
        }
        if (!resolutions.isEmpty()) json.add("resolutions", resolutions);
        // Recipes the tree picked for intermediate stacks that were neither resolved in this tree
        // nor by EMI's global BoM.
        JsonArray found = new JsonArray();
        found(tree, tree.goal, found, new HashSet<>());
        if (!found.isEmpty()) json.add("found", found);
        marks.write(json);
        return json;
    }

    /**
     * Collects, once per ingredient, the recipes of nodes below {@code node} that have no
     * resolution in the tree or in EMI's BoM.
     */
    private static void found(MaterialTree tree, MaterialNode node, JsonArray into, Set<EmiIngredient> seen) {
        if (node.children == null) return;
        for (MaterialNode child : node.children) {
            EmiRecipe recipe = child.recipe;
            // The seen set is added to last, so an ingredient only uses up its one slot once every
            // other test has passed.
            if (recipe != null && !(recipe instanceof EmiResolutionRecipe) && recipe.getId() != null
                    && !tree.resolutions.containsKey(child.ingredient)
                    && BoM.getRecipe(child.ingredient) == null
                    && seen.add(child.ingredient)) {
                JsonElement stack = written(child.ingredient);
                if (stack != null) {
                    JsonObject o = new JsonObject();
                    o.add("stack", stack);
                    o.addProperty("recipe", recipe.getId().toString());
                    into.add(o);
                }
            }
            // The recursion goes on below every child, whether or not that child's recipe was
            // written.
            found(tree, child, into, seen);
        }
    }

    /** One stack, in EMI's shape, or {@code null} if it cannot be written down at all. */
    @Nullable
    private static JsonElement written(EmiIngredient ingredient) {
        try {
            // Amount and chance are reset to 1 so the same stack is always written in the same
            // form whatever the node asked for.
            JsonElement el = EmiIngredientSerializer.getSerialized(ingredient.copy().setAmount(1).setChance(1));
            return el == null || el.isJsonNull() ? null : el;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ── Reading ───────────────────────────────────────────────────────────────────────────

    /**
     * Rebuilds a tree from what {@link #write} produced, or {@code null} when its recipe is
     * unknown, has no outputs, or the JSON cannot be read.
     */
    @Nullable
    public static TreeSession read(JsonObject json) {
        try {
            EmiRecipe recipe = recipe(json.get("recipe"));
            if (recipe == null || recipe.getOutputs().isEmpty()) return null;
            MaterialTree tree = new MaterialTree(recipe);
            JsonElement batches = json.get("batches");
            // Values below 1 are raised to 1, so 0 or -3 is read as one batch.
            if (batches != null && batches.isJsonPrimitive()) tree.batches = Math.max(1L, batches.getAsLong());
            JsonElement resolutions = json.get("resolutions");
            if (resolutions != null && resolutions.isJsonArray()) {
                for (JsonElement el : resolutions.getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    EmiIngredient stack = EmiIngredientSerializer.getDeserialized(o.get("stack"));
                    if (stack.isEmpty()) continue;
                    if (o.has("choice")) {
                        EmiIngredient to = EmiIngredientSerializer.getDeserialized(o.get("choice"));
                        // A choice must come back as exactly one stack, since EmiResolutionRecipe
                        // takes a single stack.
                        if (!to.isEmpty() && to.getEmiStacks().size() == 1) {
                            tree.resolutions.put(stack, new EmiResolutionRecipe(stack, to.getEmiStacks().get(0)));
                        }
                    } else if (o.has("recipe")) {
                        EmiRecipe chosen = recipe(o.get("recipe"));
                        // A recipe id that no longer resolves drops this resolution, and the stack
                        // is then not marked fetched either.
                        if (chosen != null) tree.resolutions.put(stack, chosen);
                    } else {
                        // Neither a choice nor a recipe: the stack is fetched, not crafted.
                        tree.resolutions.put(stack, null);
                    }
                }
            }
            // The marks are read before the found recipes so the session exists to hold them, and
            // grown() runs last once everything is in place.
            TreeSession session = new TreeSession(tree, TreeMarks.read(json));
            JsonElement found = json.get("found");
            if (found != null && found.isJsonArray()) {
                for (JsonElement el : found.getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    EmiIngredient stack = EmiIngredientSerializer.getDeserialized(el.getAsJsonObject().get("stack"));
                    EmiRecipe kept = recipe(el.getAsJsonObject().get("recipe"));
                    if (!stack.isEmpty() && kept != null) session.found.put(stack, kept);
                }
            }
            return session.grown();
        } catch (RuntimeException e) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] a saved tree could not be read: {}", e.toString());
            return null;
        }
    }

    /** The goal alone, without rebuilding the tree. */
    @Nullable
    public static EmiStack goal(JsonObject json) {
        try {
            EmiIngredient goal = EmiIngredientSerializer.getDeserialized(json.get("goal"));
            // Only the first stack is returned when the serialized goal holds several.
            return goal.isEmpty() ? null : goal.getEmiStacks().get(0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The id of the goal's recipe, as written. */
    @Nullable
    public static String goalRecipe(@Nullable JsonObject json) {
        JsonElement el = json == null ? null : json.get("recipe");
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /** The recipe for this id from EMI's recipe manager, or else from {@link #EXTRA}. */
    @Nullable
    private static EmiRecipe recipe(@Nullable JsonElement id) {
        if (id == null || !id.isJsonPrimitive()) return null;
        // A string that is not a valid id gives null here, so it is treated as an unknown recipe.
        class_2960 key = class_2960.method_12829(id.getAsString());
        if (key == null) return null;
        EmiRecipe recipe = EmiApi.getRecipeManager().getRecipe(key);
        // EMI's own recipe wins over an extra one that has the same id.
        return recipe != null ? recipe : EXTRA.get(key);
    }

    /** Recipes not known to EMI's recipe manager, findable by id. */
    static final Map<class_2960, EmiRecipe> EXTRA =
        new ConcurrentHashMap<>();

    private TreeCodec() {}
}
