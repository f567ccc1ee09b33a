/*
 * Converts one advancement criterion into the chapter's tasks. read encodes the criterion to JSON
 * with the server's registries and takes its "conditions" object. It then dispatches on the
 * trigger id to a handler for that trigger family. A handler returns null when it meets a key or
 * shape it cannot express, and read turns that null, a failed encode or a runtime exception into a
 * Piece naming the trigger. The shape checks only, one, names, self and string are shared by the
 * handlers, while item, brackets and box fill task fields.
 */
package dev.galvimex.slate.quests.server.adv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

import org.jetbrains.annotations.Nullable;

/**
 * Turns an advancement's trigger conditions into the chapter's task types. Only triggers
 * whose conditions the chapter can say exactly are read; anything else is reported by its
 * trigger id.
 * <p>
 * Conditions are read from the criterion's encoded JSON.
 */
final class AdvCriteria {

    /** What one criterion settles into; a non-empty why names the trigger that could not be read. */
    record Piece(List<Task> tasks, String why) {

        /**
         * Means the criterion was understood but yields no task: said() is true and the list is
         * empty, as for an empty items list or a location with no conditions.
         */
        static final Piece NOTHING = new Piece(List.of(), "");

        static Piece of(Task task) {

            return new Piece(List.of(task), "");
        }

        /**
         * The trigger id becomes why, so said() is false; triggerId never returns an empty text,
         * since it falls back to "unknown".
         */
        static Piece cannot(String trigger) {

            return new Piece(List.of(), trigger);
        }

        /**
         * True exactly when why is empty, so results built by of or NOTHING count as read.
         */
        boolean said() {

            return why.isEmpty();
        }
    }

    /** Triggers that are simply a counted vanilla stat, with their stat id. */
    private static final Map<String, String> COUNTED = Map.of(
            "minecraft:slept_in_bed", "minecraft:custom/minecraft:sleep_in_bed",
            "minecraft:villager_trade", "minecraft:custom/minecraft:traded_with_villager",
            "minecraft:bred_animals", "minecraft:custom/minecraft:animals_bred",
            "minecraft:enchanted_item", "minecraft:custom/minecraft:enchant_item",
            "minecraft:hero_of_the_village", "minecraft:custom/minecraft:raid_win");

    private final MinecraftServer server;
    private final HolderLookup.Provider registries;

    AdvCriteria(MinecraftServer server) {

        this.server = server;
        // The registries serve both to build the serialization context for encoding criteria and
        // to resolve recipe results in crafted.
        this.registries = server.registryAccess();
    }

    /** Reads one criterion, or reports the trigger it could not. */
    Piece read(Criterion<?> criterion) {

        // Taken before the try so that every failure path below can still report the trigger.
        String trigger = triggerId(criterion);

        try {

            // The registry-aware context lets registry-backed values inside conditions be written;
            // a failed encode gives an empty result, which becomes null here instead of throwing.
            JsonElement json = Criterion.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), criterion).result().orElse(null);

            if (json == null || !json.isJsonObject()) {

                return Piece.cannot(trigger);
            }

            // Missing or non-object conditions become an empty object, which handlers read as "no
            // conditions": place returns NOTHING, placed returns a bare place task, and counted
            // stats accept it.
            JsonObject conditions = json.getAsJsonObject().has("conditions") && json.getAsJsonObject().get("conditions").isJsonObject()
                    ? json.getAsJsonObject().getAsJsonObject("conditions") : new JsonObject();

            Piece piece = read(trigger, conditions);

            // Null from the dispatcher means the handler met a condition the chapter cannot say.
            return piece == null ? Piece.cannot(trigger) : piece;
        }
        catch (RuntimeException exception) {

            // Accessors such as getAsString or getAsLong throw when a value has an unexpected
            // shape, for example a dimension given as an object; those failures end here as an
            // unreadable trigger.
            return Piece.cannot(trigger);
        }
    }

    static String triggerId(Criterion<?> criterion) {

        ResourceLocation id = BuiltInRegistries.TRIGGER_TYPES.getKey(criterion.trigger());
        // A trigger missing from the registry reports as "unknown".
        return id == null ? "unknown" : id.toString();
    }

    /**
     * Returns null for any trigger not listed here and not in COUNTED, and for conditions a
     * handler rejects.
     */
    private @Nullable Piece read(String trigger, JsonObject c) {

        return switch (trigger) {

            case "minecraft:inventory_changed" -> inventory(c);
            case "minecraft:recipe_crafted" -> crafted(c);
            case "minecraft:player_killed_entity" -> killed(c);
            // Both triggers are read the same way, through a single player predicate.
            case "minecraft:location", "minecraft:tick" -> place(c);
            case "minecraft:changed_dimension" -> {

                // Only a lone "to" condition is read, so a criterion that also names "from" is
                // reported as unreadable.
                if (!only(c, "to")) {

                    yield null;
                }

                // A change into the overworld produces no task and is reported as unreadable.
                if ("minecraft:overworld".equals(c.get("to").getAsString())) {

                    yield null;
                }

                Task t = task("location");
                t.dimension = c.get("to").getAsString();
                yield Piece.of(t);
            }
            case "minecraft:placed_block" -> placed(c);
            default -> {

                String stat = COUNTED.get(trigger);

                // A counted trigger becomes a stat task only without conditions; for example,
                // slept_in_bed with {} gives stat "minecraft:custom/minecraft:sleep_in_bed", while
                // any condition makes it unreadable.
                if (stat != null && c.size() <= 0) {

                    Task t = task("stat");
                    t.stat = stat;
                    yield Piece.of(t);
                }

                yield null;
            }
        };
    }

    private static Task task(String type) {

        Task t = new Task();
        t.type = type;
        return t;
    }

    private static boolean only(JsonObject o, String required) {

        // True only for an object with exactly one key, and that key is the required one; {"to":…,
        // "from":…} fails.
        return o.size() == 1 && o.has(required);
    }

    // -- item tasks ----------------------------------------------------------------------------

    private @Nullable Piece inventory(JsonObject c) {

        // Any condition besides the items themselves cannot be said as item tasks.
        for (String key : c.keySet()) {

            // An empty conditions object passes this loop and then reaches the NOTHING case below.
            if (!key.equals("items")) {

                return null;
            }
        }

        if (!c.has("items")) {

            return Piece.NOTHING;
        }

        if (!c.get("items").isJsonArray()) {

            return null;
        }

        List<Task> tasks = new ArrayList<>();

        // A single bad entry fails the whole criterion, so a partial item list is never produced.
        for (JsonElement el : c.getAsJsonArray("items")) {

            if (!el.isJsonObject()) {

                return null;
            }

            Task t = item(el.getAsJsonObject(), "item");

            if (t == null) {

                return null;
            }

            tasks.add(t);
        }

        // An empty items array is understood but gives no task.
        return tasks.isEmpty() ? Piece.NOTHING : new Piece(tasks, "");
    }

    /**
     * One `items` predicate as an item-list entry: a list of item ids, optional components
     * and predicates folded into brackets, and a minimum count. Returns null for anything the
     * chapter's item syntax cannot say.
     */
    private @Nullable Task item(JsonObject p, String type) {

        // Any other predicate key makes the entry unreadable.
        Set<String> known = Set.of("items", "count", "components", "predicates");

        for (String key : p.keySet()) {

            if (!known.contains(key)) {

                return null;
            }
        }

        List<String> heads = new ArrayList<>();

        // A predicate without items matches any item and is written "*".
        if (!p.has("items")) {

            heads.add("*");
        }
        else if (!names(p.get("items"), heads)) {

            return null;
        }

        long count = 1;

        if (p.has("count")) {

            JsonElement n = p.get("count");

            // Only a lower bound is expressible: count must be {"min": n} with n at least 1, so
            // exact counts, max bounds or min 0 all fail.
            if (!n.isJsonObject() || !only(n.getAsJsonObject(), "min")) {

                return null;
            }

            count = n.getAsJsonObject().get("min").getAsLong();

            if (count < 1) {

                return null;
            }
        }

        StringBuilder brackets = new StringBuilder();

        // Components are written first with '=', then predicates with '~', into one shared
        // builder, so both end up comma-separated inside a single bracket.
        if (!brackets(p, "components", '=', brackets) || !brackets(p, "predicates", '~', brackets)) {

            return null;
        }

        StringBuilder spec = new StringBuilder();

        // Every head gets the same brackets; heads [a, b] with brackets "x=1" give "a[x=1] |
        // b[x=1]".
        for (String head : heads) {

            if (spec.length() > 0) {

                spec.append(" | ");
            }

            spec.append(head);

            if (brackets.length() > 0) {

                spec.append('[').append(brackets).append(']');
            }
        }

        Task t = task(type);
        t.item = spec.toString();
        t.count = count;
        return t;
    }

    /** Writes one `components`/`predicates` object as bracket content, or fails. */
    private boolean brackets(JsonObject p, String key, char sign, StringBuilder into) {

        if (!p.has(key)) {

            return true;
        }

        if (!p.get(key).isJsonObject()) {

            return false;
        }

        // Each value is converted from JSON to NBT and written in the Tag's text form after its
        // key and sign.
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject(key).entrySet()) {

            Tag value = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, e.getValue());

            // A value with no NBT form fails the whole predicate.
            if (value == null) {

                return false;
            }

            // Because the builder is shared, this comma also separates the last component from the
            // first predicate.
            if (into.length() > 0) {

                into.append(',');
            }

            into.append(e.getKey()).append(sign).append(value);
        }

        return true;
    }

    private static boolean names(JsonElement set, List<String> into) {

        // A single string counts as one name.
        if (set.isJsonPrimitive()) {

            into.add(set.getAsString());
            return true;
        }

        // An empty array or any non-array, non-primitive value cannot name items and fails.
        if (!set.isJsonArray() || set.getAsJsonArray().isEmpty()) {

            return false;
        }

        for (JsonElement el : set.getAsJsonArray()) {

            if (!el.isJsonPrimitive()) {

                return false;
            }

            into.add(el.getAsString());
        }

        return true;
    }

    /**
     * Gives the name only when exactly one is listed; ["a","b"] or [] gives null.
     */
    private static @Nullable String one(JsonElement set) {

        List<String> all = new ArrayList<>();
        return names(set, all) && all.size() == 1 ? all.get(0) : null;
    }

    // -- crafting -------------------------------------------------------------------------------

    private @Nullable Piece crafted(JsonObject c) {

        // Only a lone recipe_id condition is read.
        if (!only(c, "recipe_id")) {

            return null;
        }

        // tryParse gives null for a malformed id, and an unknown recipe also ends as null below.
        ResourceLocation key = ResourceLocation.tryParse(c.get("recipe_id").getAsString());
        RecipeHolder<?> holder = key == null ? null : server.getRecipeManager().byKey(key).orElse(null);

        if (holder == null) {

            return null;
        }

        Recipe<?> recipe = holder.value();

        // Only these recipe kinds count as fixed; special crafting recipes and every other recipe
        // type are unreadable.
        boolean fixed = (recipe instanceof CraftingRecipe && !recipe.isSpecial())
                || recipe instanceof AbstractCookingRecipe || recipe instanceof SingleItemRecipe
                || recipe instanceof SmithingTransformRecipe;

        if (!fixed) {

            return null;
        }

        // The result is resolved through the registries, and an empty result fails.
        ItemStack result = recipe.getResultItem(registries);

        if (result.isEmpty()) {

            return null;
        }

        Task t = task("craft");
        // The craft task records only the result item's id, not the recipe id or the result count.
        t.item = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
        return Piece.of(t);
    }

    // -- killing ---------------------------------------------------------------------------------

    private @Nullable Piece killed(JsonObject c) {

        // Only an entity condition may appear.
        for (String key : c.keySet()) {

            if (!key.equals("entity")) {

                return null;
            }
        }

        Task t = task("kill");

        // Without an entity condition t.entity stays unset, so any kill counts.
        if (c.has("entity")) {

            JsonObject entity = self(c.get("entity"));

            if (entity == null) {

                return null;
            }

            // An empty predicate also means any entity; otherwise it may hold only "type" with
            // exactly one name.
            if (entity.size() > 0) {

                if (!only(entity, "type")) {

                    return null;
                }

                String type = one(entity.get("type"));

                if (type == null) {

                    return null;
                }

                t.entity = type;
            }
        }

        return Piece.of(t);
    }

    /**
     * The entity predicate itself, or the inner predicate of a single `entity_properties`
     * condition aimed at "this"; null if the entity is conditioned any other way.
     */
    private static @Nullable JsonObject self(JsonElement predicate) {

        // A plain predicate object is returned as it is.
        if (predicate.isJsonObject()) {

            return predicate.getAsJsonObject();
        }

        if (!predicate.isJsonArray()) {

            return null;
        }

        JsonArray list = predicate.getAsJsonArray();

        // An empty condition list puts no condition on the entity.
        if (list.isEmpty()) {

            return new JsonObject();
        }

        if (list.size() != 1 || !list.get(0).isJsonObject()) {

            return null;
        }

        JsonObject condition = list.get(0).getAsJsonObject();

        // string gives "" for missing or non-primitive keys, so these comparisons fail instead of
        // throwing.
        if (!"minecraft:entity_properties".equals(string(condition, "condition")) || !"this".equals(string(condition, "entity"))) {

            return null;
        }

        // Any key beyond condition, entity and predicate is a further condition and fails.
        for (String key : condition.keySet()) {

            if (!key.equals("condition") && !key.equals("entity") && !key.equals("predicate")) {

                return null;
            }
        }

        // An entity_properties condition without a predicate leaves the entity unconditioned.
        if (!condition.has("predicate")) {

            return new JsonObject();
        }

        return condition.get("predicate").isJsonObject() ? condition.getAsJsonObject("predicate") : null;
    }

    private static String string(JsonObject o, String key) {

        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    // -- places/blocks -----------------------------------------------------------------------------

    private @Nullable Piece place(JsonObject c) {

        // No conditions: the trigger fires without a place to go, so no task results.
        if (c.size() == 0) {

            return Piece.NOTHING;
        }

        if (!only(c, "player")) {

            return null;
        }

        JsonObject player = self(c.get("player"));

        if (player == null) {

            return null;
        }

        // An empty player predicate likewise gives no task.
        if (player.size() == 0) {

            return Piece.NOTHING;
        }

        // The player may be conditioned only by its location.
        if (!only(player, "location") || !player.get("location").isJsonObject()) {

            return null;
        }

        JsonObject where = player.getAsJsonObject("location");

        if (where.size() == 0) {

            return Piece.NOTHING;
        }

        Task t = task("location");

        // Each location key sets one task field, and one unknown key fails the whole criterion.
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {

            switch (e.getKey()) {

                case "biomes" -> {

                    String biome = one(e.getValue());

                    if (biome == null) {

                        return null;
                    }

                    t.biome = biome;
                }
                case "structures" -> {

                    String structure = one(e.getValue());

                    if (structure == null) {

                        return null;
                    }

                    t.structure = structure;
                }
                // A non-string dimension throws here and is caught in read.
                case "dimension" -> t.dimension = e.getValue().getAsString();
                case "position" -> {

                    if (!box(e.getValue(), t)) {

                        return null;
                    }
                }
                default -> {

                    return null;
                }
            }
        }

        return Piece.of(t);
    }

    /** Cuts a min/max position box into the task, where a fixed point is a one-wide box. */
    private static boolean box(JsonElement position, Task into) {

        // Returns false for any shape it cannot turn into a box, leaving the caller to report the
        // trigger.
        if (!position.isJsonObject()) {

            return false;
        }

        JsonObject p = position.getAsJsonObject();
        int[] from = new int[3];
        int[] size = new int[3];
        String[] axes = {"x", "y", "z"};

        for (int i = 0; i < 3; i++) {

            JsonElement range = p.get(axes[i]);

            // All three axes are required; a box open on one axis fails.
            if (range == null) {

                return false;
            }

            double min, max;

            // A single number is a degenerate range, while an object needs both min and max, so
            // one-sided ranges fail.
            if (range.isJsonPrimitive()) {

                min = max = range.getAsDouble();
            }
            else if (range.isJsonObject() && range.getAsJsonObject().has("min") && range.getAsJsonObject().has("max")) {

                min = range.getAsJsonObject().get("min").getAsDouble();
                max = range.getAsJsonObject().get("max").getAsDouble();
            }
            else {

                return false;
            }

            from[i] = (int) Math.floor(min);
            // With min 10.5 and max 12.2: from is 10 and size is 12-10+1 = 3. With min 5 and max 3
            // the raw size is -1, and it is raised to 1.
            size[i] = Math.max(1, (int) Math.floor(max) - from[i] + 1);
        }

        // Fields are written only after all three axes pass.
        into.x = from[0];
        into.y = from[1];
        into.z = from[2];
        into.sizeX = size[0];
        into.sizeY = size[1];
        into.sizeZ = size[2];
        return true;
    }

    private @Nullable Piece placed(JsonObject c) {

        // No conditions means placing any block, so the task carries no block.
        if (c.size() == 0) {

            return Piece.of(task("place"));
        }

        if (!only(c, "location") || !c.get("location").isJsonArray()) {

            return null;
        }

        JsonArray conditions = c.getAsJsonArray("location");

        // Exactly one location condition is accepted.
        if (conditions.size() != 1 || !conditions.get(0).isJsonObject()) {

            return null;
        }

        JsonObject condition = conditions.get(0).getAsJsonObject();

        // Only block_state_property with just the condition and block keys is read, so any state
        // properties make it unreadable.
        if (!"minecraft:block_state_property".equals(string(condition, "condition")) || condition.size() != 2 || string(condition, "block").isEmpty()) {

            return null;
        }

        Task t = task("place");
        t.block = string(condition, "block");
        return Piece.of(t);
    }
}
