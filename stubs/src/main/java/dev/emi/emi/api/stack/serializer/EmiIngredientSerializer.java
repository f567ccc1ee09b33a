// Stand-in for EMI's EmiIngredientSerializer: ingredients to JSON and back. An item stack of one
// is written as "item:<id>", other amounts and chances as an object, several stacks as an array,
// nothing as JSON null.
package dev.emi.emi.api.stack.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface EmiIngredientSerializer<T extends EmiIngredient> {

    static JsonElement getSerialized(EmiIngredient ingredient) {
        if (ingredient == null || ingredient.isEmpty()) return JsonNull.INSTANCE;
        List<EmiStack> stacks = ingredient.getEmiStacks();
        if (stacks.size() > 1) {
            JsonArray out = new JsonArray();
            for (EmiStack stack : stacks) out.add(getSerialized(stack));
            if (ingredient.getAmount() != 1 || ingredient.getChance() != 1) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "list");
                o.add("stacks", out);
                o.addProperty("amount", ingredient.getAmount());
                if (ingredient.getChance() != 1) o.addProperty("chance", ingredient.getChance());
                return o;
            }
            return out;
        }
        EmiStack stack = stacks.get(0);
        String id = "item:" + stack.getId();
        if (ingredient.getAmount() == 1 && ingredient.getChance() == 1) return new JsonPrimitive(id);
        JsonObject o = new JsonObject();
        o.addProperty("type", "item");
        o.addProperty("id", stack.getId().toString());
        o.addProperty("amount", ingredient.getAmount());
        if (ingredient.getChance() != 1) o.addProperty("chance", ingredient.getChance());
        return o;
    }

    static EmiIngredient getDeserialized(JsonElement element) {
        if (element == null || element.isJsonNull()) return EmiStack.EMPTY;
        if (element.isJsonArray()) {
            List<EmiIngredient> list = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) list.add(getDeserialized(e));
            return EmiIngredient.of(list);
        }
        if (element.isJsonPrimitive()) {
            String text = element.getAsString();
            // Only "item:" ids are read here, and any other string gives an empty stack. EMI also
            // reads fluid and tag ("#") strings.
            if (!text.startsWith("item:")) return EmiStack.EMPTY;
            return item(text.substring(5), 1);
        }
        JsonObject o = element.getAsJsonObject();
        long amount = o.has("amount") ? o.get("amount").getAsLong() : 1;
        EmiIngredient out;
        if ("list".equals(o.has("type") ? o.get("type").getAsString() : "")) {
            out = getDeserialized(o.get("stacks")).copy().setAmount(amount);
        } else {
            out = item(o.has("id") ? o.get("id").getAsString() : "", amount);
        }
        if (o.has("chance") && !out.isEmpty()) out.setChance(o.get("chance").getAsFloat());
        return out;
    }

    private static EmiStack item(String id, long amount) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return EmiStack.EMPTY;
        return EmiStack.of(BuiltInRegistries.ITEM.get(key), amount);
    }
}
