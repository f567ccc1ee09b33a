// Stand-in for DataFixerUpper's JsonOps: Gson's JSON tree as a data format.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    /** The element in another format; JSON and NBT are the formats there are. */
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (out instanceof JsonOps) return (U) input;
        if (out instanceof NbtOps) return (U) nbt(input);
        // Any other format throws here, unlike DataFixerUpper's JsonOps, which converts to any
        // DynamicOps.
        throw new UnsupportedOperationException("no conversion from JSON to " + out);
    }

    private static Tag nbt(JsonElement e) {
        if (e.isJsonObject()) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) tag.put(en.getKey(), nbt(en.getValue()));
            return tag;
        }
        if (e.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement one : e.getAsJsonArray()) list.add(nbt(one));
            return list;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
            if (p.isNumber()) {
                double d = p.getAsDouble();
                if (d == Math.rint(d) && !p.getAsString().contains(".")) {
                    long l = p.getAsLong();
                    return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
                }
                return DoubleTag.valueOf(d);
            }
            return StringTag.valueOf(p.getAsString());
        }
        // JSON null lands here and becomes an empty compound, where DataFixerUpper's JsonOps gives
        // the target format's empty value.
        return new CompoundTag();
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
