// Stand-in for Fabric Loader's CustomValue: a value from the "custom" block of a fabric.mod.json, over its JSON.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/** A JSON value read from fabric.mod.json. */
public class CustomValue {
    /** The JSON shape of a value. */
    public enum CvType {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
    }

    final JsonElement json;

    CustomValue(JsonElement json) {
        this.json = json;
    }

    public CvType getType() {
        if (json.isJsonObject()) return CvType.OBJECT;
        if (json.isJsonArray()) return CvType.ARRAY;
        if (json.isJsonNull()) return CvType.NULL;
        var primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return CvType.BOOLEAN;
        if (primitive.isNumber()) return CvType.NUMBER;
        return CvType.STRING;
    }

    /** This value as an object; throws if it is not one. */
    public CvObject getAsObject() {
        return new CvObject(json.getAsJsonObject());
    }

    /** This value as an array; throws if it is not one. */
    public CvArray getAsArray() {
        return new CvArray(json.getAsJsonArray());
    }

    public String getAsString() {
        // Gson turns a number or boolean into text here; Fabric Loader throws for non-strings.
        return json.getAsString();
    }

    public boolean getAsBoolean() {
        // Gson also reads the string "true" as true; Fabric Loader throws for non-booleans.
        return json.getAsBoolean();
    }

    /** A JSON object value. */
    public static final class CvObject extends CustomValue {
        CvObject(JsonObject json) {
            super(json);
        }

        /** The member under the key, or null if there is none. */
        public @Nullable CustomValue get(String key) {
            JsonElement member = ((JsonObject) json).get(key);
            return member == null ? null : new CustomValue(member);
        }
    }

    /** A JSON array value, iterated in order. */
    public static final class CvArray extends CustomValue implements Iterable<CustomValue> {
        CvArray(JsonArray json) {
            super(json);
        }

        @Override
        public Iterator<CustomValue> iterator() {
            Iterator<JsonElement> it = ((JsonArray) json).iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public CustomValue next() {
                    return new CustomValue(it.next());
                }
            };
        }
    }
}
