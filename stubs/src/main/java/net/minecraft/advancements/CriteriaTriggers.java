// Stand-in for Minecraft's CriteriaTriggers: the vanilla triggers, registered by id. Each keeps its
// conditions as the JSON they were read from.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CriteriaTriggers {
    /** A trigger whose instances are the conditions object they were read from. */
    public static final class Plain implements CriterionTrigger<Plain.Conditions> {
        public record Conditions(JsonObject json) implements CriterionTriggerInstance {}
    }

    public static final Plain IMPOSSIBLE = register("impossible");
    public static final Plain KILLED_BY_PLAYER = register("player_killed_entity");
    public static final Plain INVENTORY_CHANGED = register("inventory_changed");
    public static final Plain RECIPE_CRAFTED = register("recipe_crafted");
    public static final Plain LOCATION = register("location");
    public static final Plain TICK = register("tick");
    public static final Plain CHANGED_DIMENSION = register("changed_dimension");
    public static final Plain PLACED_BLOCK = register("placed_block");
    public static final Plain SLEPT_IN_BED = register("slept_in_bed");
    public static final Plain TRADE = register("villager_trade");
    public static final Plain BRED_ANIMALS = register("bred_animals");
    public static final Plain ENCHANTED_ITEM = register("enchanted_item");
    public static final Plain RAID_WIN = register("hero_of_the_village");
    public static final Plain CONSUME_ITEM = register("consume_item");
    public static final Plain TAME_ANIMAL = register("tame_animal");
    public static final Plain EFFECTS_CHANGED = register("effects_changed");

    private CriteriaTriggers() {
    }

    private static Plain register(String name) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, name, new Plain());
    }
}
