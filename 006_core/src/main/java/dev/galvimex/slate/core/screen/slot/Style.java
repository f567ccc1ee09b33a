package dev.galvimex.slate.core.screen.slot;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The look a menu slot, or the game as a whole, is drawn in. */
public enum Style {
    /** Slate's dark look. */
    SLATE,
    /** Vanilla's own look. */
    VANILLA;

    /** Reads a stored name in any case; null, blank or unknown names give {@code fallback}. */
    public static Style parse(@Nullable String name, Style fallback) {
        if (name != null) {
            // Trimming and upper-casing in the root locale lets " slate" or "Slate" match SLATE
            // whatever the default locale is.
            String key = name.trim().toUpperCase(Locale.ROOT);
            for (Style s : values()) {
                if (s.name().equals(key)) return s;
            }
        }
        return fallback;
    }
}
