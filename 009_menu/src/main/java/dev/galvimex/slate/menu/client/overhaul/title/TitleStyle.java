package dev.galvimex.slate.menu.client.overhaul.title;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The textures a title scene is built with: the game's default look, or the Slate theme's. Stored as
 * {@code MenuConfig.titleTextures}; part of the key the title backdrop rebuilds on.
 */
public enum TitleStyle {
    DEFAULT("default"),
    SLATE("slate");

    private final String id;

    TitleStyle(String id) {
        this.id = id;
    }

    /** The persisted form. */
    public String id() {
        return id;
    }

    /** Parses the persisted form; null, blank or unknown values give {@link #DEFAULT}. */
    public static TitleStyle of(@Nullable String id) {
        if (id != null) {
            // Trimmed and lowercased with Locale.ROOT, so " Slate " matches and no locale's case
            // rules change the letters.
            String key = id.trim().toLowerCase(Locale.ROOT);
            for (TitleStyle s : values()) if (s.id.equals(key)) return s;
        }
        return DEFAULT;
    }
}
