package dev.galvimex.slate.shops.service;

import com.google.gson.reflect.TypeToken;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.shops.SlateShops;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Translations built on the server, carrying the English text from the bundled
 * language file as the fallback for clients without it.
 */
public final class Msg {
    private static final String LANG = "/assets/slate_shops/lang/en_us.json";
    @Nullable private static volatile Map<String, String> english;

    /** A mutable translation; text, numbers, booleans and strings pass through, anything else becomes its string. */
    public static class_5250 tr(String key, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Anything but text, numbers, booleans and strings is turned into its string, in
            // place, in the caller's array.
            if (!(a instanceof class_2561) && !(a instanceof Number)
                    && !(a instanceof Boolean) && !(a instanceof String)) {
                args[i] = String.valueOf(a);
            }
        }
        // The English text rides along as the fallback, so clients without the language file still
        // read words instead of keys.
        return class_2561.method_48322(key, english(key), args);
    }

    /** The English text for a key, loaded once from the jar; null if absent. */
    @Nullable
    public static String english(String key) {
        Map<String, String> map = english;
        // Two threads may both load on the first call; each gets a full map, and the last write
        // wins, so the race only costs a second read.
        if (map == null) english = map = load();
        return map.get(key);
    }

    private static Map<String, String> load() {
        try (InputStream in = SlateShops.class.getResourceAsStream(LANG)) {
            if (in == null) {
                SlateShops.LOGGER.warn("[Slate Shops] {} is not in the jar: players without the mod will read translation keys", LANG);
                // An empty map rather than null, so later lookups never reload and simply find no
                // fallback.
                return Map.of();
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> map = JsonWire.GSON.fromJson(r,
                        new TypeToken<Map<String, String>>() {}.getType());
                // Gson returns null for an empty file, which would otherwise make every lookup
                // throw.
                return map == null ? Map.of() : map;
            }
        } catch (Exception e) {
            SlateShops.LOGGER.warn("[Slate Shops] could not read {}: {}", LANG, e.toString());
            return Map.of();
        }
    }

    private Msg() {}
}
