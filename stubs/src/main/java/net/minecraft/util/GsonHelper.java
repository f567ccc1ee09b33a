// Stand-in for Minecraft's GsonHelper: typed reads of JSON object members, with defaults for absent ones.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * Has only the string, boolean, int, long and float readers of the game's GsonHelper, not its
 * object, array or double readers.
 */
public final class GsonHelper {
    private GsonHelper() {
    }

    private static JsonElement primitive(JsonElement element, String name, String what) {
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be " + what + ", was " + element);
        return element;
    }

    private static JsonElement number(JsonElement element, String name, String what) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonSyntaxException("Expected " + name + " to be " + what + ", was " + element);
        }
        return element;
    }

    public static String getAsString(JsonObject object, String name) {
        if (!object.has(name)) throw new JsonSyntaxException("Missing " + name + ", expected to find a string");
        return primitive(object.get(name), name, "a string").getAsString();
    }

    @Nullable
    public static String getAsString(JsonObject object, String name, @Nullable String fallback) {
        return object.has(name) ? primitive(object.get(name), name, "a string").getAsString() : fallback;
    }

    public static boolean getAsBoolean(JsonObject object, String name, boolean fallback) {
        return object.has(name) ? primitive(object.get(name), name, "a Boolean").getAsBoolean() : fallback;
    }

    public static int getAsInt(JsonObject object, String name, int fallback) {
        return object.has(name) ? number(object.get(name), name, "an int").getAsInt() : fallback;
    }

    public static long getAsLong(JsonObject object, String name, long fallback) {
        return object.has(name) ? number(object.get(name), name, "a long").getAsLong() : fallback;
    }

    public static float getAsFloat(JsonObject object, String name, float fallback) {
        return object.has(name) ? number(object.get(name), name, "a float").getAsFloat() : fallback;
    }
}
