package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Live settings for the info overlay, persisted through {@link JsonConfig} as "infohud".
 *
 * <p>Named booleans back every row rather than a collection, so each row has a real
 * field the config screen binds to directly.
 */
public final class InfoHudConfig {

    /**
     * The overlay's two sizes.
     */
    public enum Mode {
        FULL,
        COMPACT;

        /** Case-insensitive parse; unknown values fall back to {@link #FULL}. */
        public static Mode parse(@Nullable String raw) {
            // Anything but "COMPACT", including null, empty or misspelt, reads as FULL.
            return raw != null && raw.trim().equalsIgnoreCase("COMPACT") ? COMPACT : FULL;
        }

        /** The lowercase name. */
        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** The screen corners the block can dock against. */
    public enum Corner {
        TOP_LEFT(false, false),
        TOP_RIGHT(true, false),
        BOTTOM_LEFT(false, true),
        BOTTOM_RIGHT(true, true);

        public final boolean right;
        public final boolean bottom;

        Corner(boolean right, boolean bottom) {
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Cached once so each parse does not copy the values array.
         */
        private static final Corner[] ALL = values();

        /** Case-insensitive parse; unknown values fall back to {@link #TOP_LEFT}. */
        public static Corner parse(@Nullable String raw) {
            // Matching is after trimming and upper-casing, so " bottom_right " parses; null or
            // unknown gives TOP_LEFT.
            if (raw != null) {
                String trimmed = raw.trim().toUpperCase(java.util.Locale.ROOT);
                for (Corner corner : ALL) {
                    if (corner.name().equals(trimmed)) {
                        return corner;
                    }
                }
            }
            return TOP_LEFT;
        }

        /** The lowercase name. */
        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    // --- System ---

    /** The master switch. */
    public boolean enabled = false;
    /** The block's size: "FULL" or "COMPACT". */
    public String mode = "FULL";
    /** The corner it docks against, one of the names of {@link Corner}. */
    public String corner = "TOP_LEFT";
    /**
     * The asked size as a fraction; clamped to 0.5-2 when the block is laid out.
     */
    public double scale = 0.75;
    /** Background opacity, in percent. */
    public int opacity = 85;

    // --- Per-row toggles ---

    public boolean position = true;
    public boolean chunk = false;
    public boolean facing = true;
    public boolean biome = true;
    public boolean dimension = true;

    public boolean light = true;
    public boolean time = true;
    public boolean speed = false;

    public boolean fps = true;
    public boolean graph = true;
    public boolean latency = true;

    public boolean memory = true;
    public boolean videoMemory = true;

    // --- access ---

    private static JsonConfig<InfoHudConfig> file;
    /**
     * Bumped on every save, touch and reload; the HUD re-measures when it changes.
     */
    private static volatile int revision;

    /**
     * Parsed from the raw string on every call, so a bad stored value reads as FULL and is not
     * rejected.
     */
    public Mode mode() {
        return Mode.parse(mode);
    }

    public Corner corner() {
        return Corner.parse(corner);
    }

    public static synchronized JsonConfig<InfoHudConfig> file() {
        // Created lazily under the class lock so every caller shares a single file handle.
        if (file == null) {
            file = JsonConfig.of("infohud", InfoHudConfig.class, InfoHudConfig::new);
        }
        return file;
    }

    /** The current in-memory instance. */
    public static InfoHudConfig get() {
        return file().get();
    }

    public static void save() {
        file().save();
        // The revision is bumped only after the write, so the HUD re-measures against the saved
        // state.
        revision++;
    }

    /**
     * Mark the layout as changed without writing; re-measure on the next frame.
     */
    public static void touch() {
        // Lets settings screens force a re-layout for changes that are not yet saved.
        revision++;
    }

    /** Re-read the file. */
    public static void reload() {
        file().load();
        revision++;
    }

    /** The revision the HUD measures against; see {@link #revision}. */
    public static int revision() {
        return revision;
    }
}
