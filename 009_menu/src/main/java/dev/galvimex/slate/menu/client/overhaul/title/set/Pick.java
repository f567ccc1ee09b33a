package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.Slate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/// Block-state lookup for scene sets from `"block[prop=value,...]"` names.
/// Among several candidates the first one the registry knows wins, so
/// optional furnishing packs can fall back to vanilla blocks.
public final class Pick {

    /**
     * Misses are cached as empty Optionals, so a block a pack lacks is looked up and logged only
     * once.
     */
    private static final Map<String, Optional<class_2680>> CACHE = new HashMap<>();

    /// The first resolvable entry among the candidates, or air when none is.
    public static class_2680 of(String... candidates) {
        for (String candidate : candidates) {
            class_2680 state = state(candidate);
            if (state != null) return state;
        }
        return class_2246.field_10124.method_9564();
    }

    /// True when the name resolves — a presence test for blocks a pack
    /// may not ship.
    public static boolean has(String candidates) {
        return state(candidates) != null;
    }

    /// One entry's state, or null when the registry cannot provide it or the
    /// name does not parse. Cached, including misses.
    @Nullable
    public static synchronized class_2680 state(String candidate) {
        Optional<class_2680> cached = CACHE.get(candidate);
        if (cached != null) return cached.orElse(null);
        class_2680 parsed = parse(candidate);
        CACHE.put(candidate, Optional.ofNullable(parsed));
        return parsed;
    }

    private static @Nullable class_2680 parse(String candidate) {
        String text = candidate.trim();
        int bracket = text.indexOf('[');
        String idText = bracket < 0 ? text : text.substring(0, bracket);
        // A bare name gets the minecraft namespace; an id that does not parse yields null, not an
        // exception.
        class_2960 id = class_2960.method_12829(idText.contains(":") ? idText : "minecraft:" + idText);
        if (id == null) return null;
        Optional<class_2248> block = class_7923.field_41175.method_17966(id);
        if (block.isEmpty()) {
            Slate.LOGGER.debug("[Slate] title scene: no block {} here, its stand-in is used", id);
            return null;
        }
        class_2680 state = block.get().method_9564();
        if (bracket >= 0) {
            int end = text.lastIndexOf(']');
            // A missing closing bracket is tolerated: the properties then run to the end of the
            // text.
            String props = text.substring(bracket + 1, end > bracket ? end : text.length());
            for (String pair : props.split(",")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty key are skipped; unknown property names are
                // ignored too.
                if (eq <= 0) continue;
                class_2769<?> property = state.method_26204().method_9595()
                        .method_11663(pair.substring(0, eq).trim());
                if (property != null) state = with(state, property, pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        // A value the property rejects leaves the state unchanged instead of failing the whole
        // name.
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(state);
    }

    /// Drops all cached states.
    static synchronized void clear() {
        CACHE.clear();
    }

    private Pick() {}
}
