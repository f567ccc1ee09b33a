package dev.galvimex.slate.earlywindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether Slate's look is on, for code that runs before the game and
 * Slate's core are loaded.
 *
 * <p>Reads the look straight from core's {@code config/slate/core.json}
 * (its {@code skin}, then its {@code style}), without loading core's
 * classes. As in core, anything but the vanilla look counts as Slate's,
 * and so does a missing or unreadable file.</p>
 */
public final class SlateLook {

    public static final Logger LOGGER = LoggerFactory.getLogger("slate_early_window");

    private SlateLook() {
    }

    /** Whether the look core keeps is Slate's own rather than vanilla's. */
    public static boolean enabled() {
        // This is config/slate/core.json under the loader's config folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve("slate").resolve("core.json");
        try {
            if (!Files.isRegularFile(file)) {
                return true;
            }
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A root that is an array or a bare value counts as Slate's look too.
            if (!root.isJsonObject()) {
                return true;
            }
            JsonObject core = root.getAsJsonObject();
            // A preview's skin wins over the chosen style, as in core.
            String look = text(core, "skin");
            if (look == null) {
                look = text(core, "style");
            }
            // Case and surrounding spaces are ignored, so " vanilla " turns Slate's look off. With
            // neither skin nor style set, the value is null and the look stays on.
            return !"VANILLA".equalsIgnoreCase(look == null ? null : look.trim());
        } catch (Exception e) {
            LOGGER.warn("[Slate] {} could not be read, Slate's look is assumed: {}", file, e.toString());
            return true;
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only a primitive is taken. A number or boolean reads as its text, while an object, array
        // or JSON null counts as absent.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
