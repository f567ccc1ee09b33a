package dev.galvimex.slate.core.screen.slot;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Which screen a menu slot opens as: vanilla's own, Slate's custom one, or an overhauled one. */
public enum Layout {
    VANILLA, CUSTOM, OVERHAUL;

    /** The layout's key in settings and screen ids. */
    public String key() {
        // Locale.ROOT keeps the key the same under every default locale; VANILLA gives "vanilla".
        return name().toLowerCase(Locale.ROOT);
    }

    /** The layout with this key (or name), or {@code fallback}. */
    public static Layout parse(@Nullable String key, Layout fallback) {
        // Null or an unknown key gives fallback, never an exception.
        if (key == null) return fallback;
        for (Layout layout : values()) {
            // Case is ignored, so both "custom" and "CUSTOM" match.
            if (layout.key().equalsIgnoreCase(key)) return layout;
        }
        return fallback;
    }
}
