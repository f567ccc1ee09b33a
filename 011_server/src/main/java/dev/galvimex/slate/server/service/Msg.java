package dev.galvimex.slate.server.service;

import com.google.gson.reflect.TypeToken;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.server.SlateServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Translatable messages with the mod's English text as their fallback, read from the mod's own
 * language file.
 */
public final class Msg {

    /**
     * A resource path from the root of the classpath.
     */
    private static final String LANG = "/assets/slate_server/lang/en_us.json";

    /** Loaded on first use. */
    @Nullable
    private static volatile Map<String, String> english;

    private Msg() {}

    /**
     * A translatable message whose fallback is the English text, so a client without the mod
     * reads a sentence rather than the key.
     *
     * <p>Arguments that are not text, numbers, booleans or strings are turned into strings.
     */
    public static class_5250 tr(String key, Object... args) {
        // Rewrites the caller's array in place, so a varargs array passed in by hand changes.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (!(arg instanceof class_2561) && !(arg instanceof Number) && !(arg instanceof Boolean) && !(arg instanceof String)) {
                // A null argument becomes the string "null".
                args[i] = String.valueOf(arg);
            }
        }
        // english(key) may be null when the file lacks the key. The message then has no fallback.
        return class_2561.method_48322(key, english(key), args);
    }

    /** The English text for {@code key}, or {@code null} when the file has none. */
    @Nullable
    public static String english(String key) {
        // Reads the volatile field once. Two threads may both load the file; each stores a full
        // map, so the last write wins harmlessly.
        Map<String, String> map = english;
        if (map == null) {
            map = load();
            english = map;
        }
        return map.get(key);
    }

    /** The fallback must not itself go wrong: a file that cannot be read gives an empty map. */
    private static Map<String, String> load() {
        try (InputStream in = SlateServer.class.getResourceAsStream(LANG)) {
            if (in == null) {
                SlateServer.LOGGER.warn("[Slate Server] {} is not in the jar: players without the mod will read translation keys", LANG);
                return Map.of();
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> parsed = JsonWire.GSON.fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
                // Gson returns null for an empty file, which is turned into an empty map here.
                return parsed == null ? Map.of() : parsed;
            }
        } catch (Exception e) {
            SlateServer.LOGGER.warn("[Slate Server] could not read {}: {}", LANG, e.toString());
            return Map.of();
        }
    }
}
