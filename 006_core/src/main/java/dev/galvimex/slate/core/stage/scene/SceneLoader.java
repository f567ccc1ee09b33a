package dev.galvimex.slate.core.stage.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Reads scene files.
 */
public final class SceneLoader {

    /**
     * A colour from a scene file, as ARGB: {@code "#RRGGBB"} (opaque) or {@code "#AARRGGBB"}, a
     * number (opaque when it has no alpha byte), or an array of three or four components from 0 to
     * 1 (red, green, blue, alpha). Anything else gives {@code fallback}.
     */
    public static int color(@Nullable JsonElement el, int fallback) {
        if (el == null || el.isJsonNull()) return fallback;
        try {
            if (el.isJsonArray()) return fromArray(el.getAsJsonArray(), fallback);
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isNumber()) {
                // A number up to 0xFFFFFF is made opaque, so 0x336699 gives 0xFF336699. A number
                // cannot stand for a fully transparent colour, because 0x00RRGGBB is also made
                // opaque.
                long v = p.getAsLong();
                return (int) (v <= 0xFFFFFFL ? 0xFF000000L | v : v);
            }
            String hex = p.getAsString().trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            else if (hex.toLowerCase(Locale.ROOT).startsWith("0x")) hex = hex.substring(2);
            if (hex.length() != 6 && hex.length() != 8) return fallback;
            // Eight hex digits can exceed int range, so they are parsed as a long and cast. The
            // cast keeps the bit pattern, so "#80FFFFFF" becomes a negative int.
            long v = Long.parseLong(hex, 16);
            return (int) (hex.length() == 6 ? 0xFF000000L | v : v);
        } catch (RuntimeException notAColour) {
            return fallback;
        }
    }

    private static int fromArray(JsonArray a, int fallback) {
        // With fewer than three components the fallback is returned; a fifth component onward is
        // ignored.
        if (a.size() < 3) return fallback;
        int r = channel(a.get(0).getAsFloat());
        int g = channel(a.get(1).getAsFloat());
        int b = channel(a.get(2).getAsFloat());
        int alpha = a.size() > 3 ? channel(a.get(3).getAsFloat()) : 255;
        return alpha << 24 | r << 16 | g << 8 | b;
    }

    private static int channel(float v) {
        // The value is clamped to 0..1 and then rounded, so 0.5 gives 128 and 1.7 gives 255.
        return Math.round(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F);
    }

    /**
     * The scene {@code id} names, read from the resource {@code <namespace>:slate/scenes/<path>.json}.
     * Throws when there is no such file or it is not a JSON object.
     */
    public static Scene load(net.minecraft.resources.ResourceLocation id) {
        net.minecraft.resources.ResourceLocation file = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "slate/scenes/" + id.getPath() + ".json");
        // getResource returns an Optional, and a missing file becomes an IllegalArgumentException.
        var resource = net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(file)
                .orElseThrow(() -> new IllegalArgumentException("no scene file " + file));
        // The stream is closed on every path. JSON syntax errors are unchecked, so they pass
        // through the IOException catch.
        try (var in = new java.io.InputStreamReader(resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
            JsonElement root = com.google.gson.JsonParser.parseReader(in);
            if (!root.isJsonObject()) throw new IllegalArgumentException(file + " is not a JSON object");
            return new Scene(id, root.getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("reading " + file, e);
        }
    }

    private SceneLoader() {
    }
}
