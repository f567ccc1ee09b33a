package dev.galvimex.slate.teams.server;

import com.google.gson.reflect.TypeToken;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.TeamData;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/** Translatable message helpers. Messages are sent as a key plus args, with the mod's own
 *  English as the fallback for players who don't have the mod. */
public final class Msg {

    private static final String LANG = "/assets/slate_teams/lang/en_us.json";

    /** The mod's English lang file, read on first use. */
    @Nullable private static volatile Map<String, String> english;

    public static class_5250 tr(final String key, final Object... args) {
        // Anything other than a component, number, boolean or string is passed as its string form.
        for (int i = 0; i < args.length; i++) {
            final Object a = args[i];
            // Other arg types become plain strings, so the component only carries kinds it can
            // hold.
            if (!(a instanceof class_2561) && !(a instanceof Number) && !(a instanceof Boolean) && !(a instanceof String)) {
                args[i] = String.valueOf(a);
            }
        }
        return class_2561.method_48322(key, english(key), args);
    }

    /** The mod's own English for a key, or null if there is none. */
    @Nullable
    public static String english(final String key) {
        // Two threads may both load the map at the same time; each builds the same content, so the
        // later write is harmless.
        Map<String, String> map = english;
        if (map == null) {
            map = load();
            english = map;
        }
        return map.get(key);
    }

    private static Map<String, String> load() {
        try (InputStream in = SlateTeams.class.getResourceAsStream(LANG)) {
            if (in == null) {
                SlateTeams.LOGGER.warn("[Slate Teams] {} is not in the jar: players without the mod will read translation keys", LANG);
                // A missing file or unreadable JSON gives an empty map that is cached, so the
                // warning is logged once and every key then has no English fallback.
                return Map.of();
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final Type type = new TypeToken<Map<String, String>>() {}.getType();
                final Map<String, String> map = JsonWire.GSON.fromJson(r, type);
                return map == null ? Map.of() : map;
            }
        } catch (final Exception e) {
            SlateTeams.LOGGER.warn("[Slate Teams] could not read {}: {}", LANG, e.toString());
            return Map.of();
        }
    }

    /** A team's name in its colour; a solo team reads as personal land. */
    public static class_5250 team(final TeamData team) {
        final class_5250 name = team.solo
                ? tr("slate_teams.land.personal", team.name)
                : class_2561.method_43470(team.name);
        // The mask drops any alpha or high bits, leaving only 24-bit RGB.
        return name.method_27696(class_2583.field_24360.method_36139(team.color & 0xffffff));
    }

    private Msg() {}
}
