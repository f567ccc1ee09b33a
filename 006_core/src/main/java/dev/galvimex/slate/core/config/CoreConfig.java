package dev.galvimex.slate.core.config;

import dev.galvimex.slate.core.screen.slot.Style;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Slate's own settings, kept in {@code <config>/slate/core.json}.
 *
 * <p>Choice fields hold the lowercase key of their option; the classes that read them parse the
 * key and fall back to their default for anything they do not know.
 */
public final class CoreConfig {

    /** The look every menu slot has unless {@link #screens} pins another: a {@link Style} name. */
    public String style = Style.SLATE.name();

    /** The accent colour, as {@code #RRGGBB}. */
    public String accent = "#8A1C1C";

    /** Whether Slate's panels let what is behind them show through. */
    public boolean translucentPanels;

    /** How a container opening onto no screen moves in: off, pop or slide. */
    public String containerOpen = "pop";

    /** How long that takes, in milliseconds (60 to 300). */
    public int containerOpenMs = 110;

    /** The mouse pointer over screens: system, slate or accent. */
    public String cursor = "system";

    /** What the menus paint behind themselves: sky, title or off. */
    public String menuBackground = "sky";

    /** Whether the inventory shows the quick actions bar. */
    public boolean quickActions = true;

    /** Whether screens carry the layout editor's pencil. */
    public boolean devMode;

    /** The pencil's corner: bottom_right, bottom_left, top_right, top_left or hidden. */
    public String devPencil = "bottom_right";

    /** Which vanilla screens the reskin reaches; "none" leaves them all alone. */
    public String reskinScope = "all";

    /** Class name prefixes of screens the reskin leaves alone. */
    public String[] reskinDenylist = {};

    /** The speed factor for animations: 1 plays them as written, 0 turns them off. */
    public double motion = 1.0;

    /** Whether the first-start setup screen has been answered. */
    public boolean setupDone;

    /** Per menu slot ("journeymap:minimap" and the like), what differs from the global settings. */
    public Map<String, ScreenOverride> screens = new LinkedHashMap<>();

    /**
     * Gson skips static fields, so the handle never ends up in the JSON file.
     */
    private static JsonConfig<CoreConfig> file;

    /** What one menu slot sets for itself. */
    public static final class ScreenOverride {
        /** The slot's own {@link Style} name, or null to follow {@link CoreConfig#style}. */
        public String style;
        /** The slot's own {@link dev.galvimex.slate.core.screen.slot.Layout} key, or null to follow {@link CoreConfig#layout}. */
        public String layout;
    }

    /** The file these settings live in. */
    public static synchronized JsonConfig<CoreConfig> file() {
        // Made once under the class lock, so every caller shares one handle and one live object; a
        // second handle would hold its own copy and overwrite the other's saves.
        if (file == null) file = JsonConfig.of("core", CoreConfig.class, CoreConfig::new);
        return file;
    }

    /**
     * The look the modules' preview screens set ("DARK" or "VANILLA"); while set, it wins over
     * {@link #style}. Not saved when unset.
     */
    public String skin;

    /** The global look; an unknown name reads as {@link Style#SLATE}. */
    public Style style() {
        // The preview look wins over the saved one. Any skin other than "VANILLA", in any case,
        // "DARK" included, reads as SLATE.
        if (skin != null) return "VANILLA".equalsIgnoreCase(skin) ? Style.VANILLA : Style.SLATE;
        return Style.parse(style, Style.SLATE);
    }

    /** The layout menu slots open in when they offer it ({@link Layout#key()}). */
    public String layout = dev.galvimex.slate.core.screen.slot.Layout.CUSTOM.key();

    /** The layout menu slots open in; an unknown key reads as {@link Layout#CUSTOM}. */
    public dev.galvimex.slate.core.screen.slot.Layout layout() {
        // A key missing from the file, or a null, falls back to CUSTOM rather than failing.
        return dev.galvimex.slate.core.screen.slot.Layout.parse(layout, dev.galvimex.slate.core.screen.slot.Layout.CUSTOM);
    }

    public void setLayout(dev.galvimex.slate.core.screen.slot.Layout layout) {
        // Stores the key, not the enum, so the file holds what layout() parses back.
        this.layout = layout.key();
    }

    /** Sets the global look. */
    public void setStyle(Style style) {
        // Stores the enum's name(), such as "SLATE", which Style.parse reads back.
        this.style = style.name();
    }

    /** The override for {@code slot}, made (empty) when the slot has none yet. */
    public ScreenOverride overrideOrCreate(String slot) {
        // The file can set "screens" to null, and gson then leaves the field null.
        if (screens == null) screens = new LinkedHashMap<>();
        // Returns the stored instance, so setting its fields changes this config; they reach the
        // file only when the config is saved, for example through JsonConfig.update.
        return screens.computeIfAbsent(slot, k -> new ScreenOverride());
    }
}
