// Stand-in for Minecraft's Criterion: a trigger with its conditions. The codec reads and writes
// {"trigger": id, "conditions": {...}} in JSON.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    /**
     * This codec accepts only JSON ops and parses only triggers registered as Plain, whereas the
     * game's codec dispatches on each trigger's own conditions codec and works with any
     * DynamicOps.
     */
    public static final Codec<Criterion<?>> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <V> DataResult<V> encodeStart(DynamicOps<V> ops, Criterion<?> input) {
            if (!json(ops)) return DataResult.error(() -> "criteria are written in JSON only");
            ResourceLocation id = BuiltInRegistries.TRIGGER_TYPES.getKey(input.trigger());
            if (id == null) return DataResult.error(() -> "unregistered trigger");
            JsonObject out = new JsonObject();
            out.addProperty("trigger", id.toString());
            if (input.triggerInstance() instanceof CriteriaTriggers.Plain.Conditions c && c.json().size() > 0) {
                out.add("conditions", c.json().deepCopy());
            }
            return DataResult.success((V) out);
        }

        @Override
        public <V> DataResult<Criterion<?>> parse(DynamicOps<V> ops, V input) {
            if (!json(ops) || !(input instanceof JsonElement e) || !e.isJsonObject()) {
                return DataResult.error(() -> "not a criterion object");
            }
            JsonObject o = e.getAsJsonObject();
            ResourceLocation id = o.has("trigger") ? ResourceLocation.tryParse(o.get("trigger").getAsString()) : null;
            CriterionTrigger<?> trigger = id == null ? null : BuiltInRegistries.TRIGGER_TYPES.get(id);
            if (!(trigger instanceof CriteriaTriggers.Plain plain)) {
                return DataResult.error(() -> "No trigger " + id);
            }
            JsonObject conditions = o.has("conditions") && o.get("conditions").isJsonObject()
                    ? o.getAsJsonObject("conditions").deepCopy() : new JsonObject();
            return DataResult.success(new Criterion<>(plain, new CriteriaTriggers.Plain.Conditions(conditions)));
        }
    };

    private static boolean json(DynamicOps<?> ops) {
        return ops instanceof JsonOps || ops instanceof RegistryOps<?> r && r.delegate() instanceof JsonOps;
    }
}
