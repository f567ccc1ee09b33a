package dev.galvimex.slate.bridge.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.Nullable;

/**
 * Null-tolerant reads of Discord's JSON.
 *
 * <p>Discord leaves fields out, sends them as {@code null}, or sends a number where a string
 * is expected. Every read here takes a missing object, a missing field, a JSON null and a
 * value of the wrong shape alike, and answers with the fallback instead of throwing.
 */
public final class Js
{
    private Js() {}

    /** The field as a string, or "" when it is absent, null, or not a plain value. */
    public static String str(@Nullable JsonObject o, String key)
    {
        JsonPrimitive p = primitive(o, key);
        return p == null ? "" : p.getAsString();
    }

    /** The field as an object, or null when it is absent or not an object. */
    public static @Nullable JsonObject obj(@Nullable JsonObject o, String key)
    {
        return o == null ? null : obj(o.get(key));
    }

    /** The element as an object, or null when it is null or not an object. */
    public static @Nullable JsonObject obj(@Nullable JsonElement e)
    {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The field as an array; an empty array when it is absent or not an array. */
    public static JsonArray arr(@Nullable JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The field as a whole number; ids sent as strings of digits count too. */
    public static long num(@Nullable JsonObject o, String key, long fallback)
    {
        JsonPrimitive p = primitive(o, key);
        if (p == null) return fallback;
        try
        {
            // A number with a fraction is cut to its whole part.
            return p.isNumber() ? p.getAsNumber().longValue() : Long.parseLong(p.getAsString().trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /** The field as a decimal number. */
    public static double dbl(@Nullable JsonObject o, String key, double fallback)
    {
        JsonPrimitive p = primitive(o, key);
        if (p == null) return fallback;
        try
        {
            return p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString().trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /** Whether the field is {@code true} (or the string "true"); false when absent. */
    public static boolean bool(@Nullable JsonObject o, String key)
    {
        JsonPrimitive p = primitive(o, key);
        return p != null && (p.isBoolean() ? p.getAsBoolean() : "true".equalsIgnoreCase(p.getAsString()));
    }

    private static @Nullable JsonPrimitive primitive(@Nullable JsonObject o, String key)
    {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }
}
