/*
 * Declares every Teams setting as plain data. groups() builds four ordered groups (party, world,
 * notices, maps) of Setting records, and each record holds a getter and setter lambda over fields
 * of the current TeamsConfig.get() instance. Each record also holds a default read from a freshly
 * constructed TeamsConfig, plus an optional range, step, choice list and value formatter. The
 * factory methods wrap every setter so that incoming values are coerced and clamped, and then
 * TeamsConfig.save() runs after each write. A consumer such as TeamsSettingsTab works only through
 * these records, so a setting added here appears in the UI with no other change.
 */
package dev.galvimex.slate.teams.client.ui.settings;

import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The single list of Teams settings — backed by {@link TeamsConfig}, edited by {@link
 * TeamsSettingsTab}. Pure data, no screens.
 *
 * <p>Getters/setters go straight through {@link TeamsConfig#get()} (one source of truth).
 * Translation keys: {@code settings.<id>[.desc]} (group title at {@code
 * settings.group.<name>}, choice labels at {@code settings.<id>.<value>}).
 */
public final class TeamsSettings {

    /**
     * Records which factory built a Setting, and so which fields carry meaning: min, max and step
     * for INT and DOUBLE, and choices for CHOICE.
     */
    public enum Type { BOOL, INT, DOUBLE, CHOICE }

    /**
     * get returns the live config value boxed as Object. set accepts any Object and does its own
     * conversion, clamping and saving, so a UI can hand it a raw Number or Boolean. format is null
     * unless the setting was built by number().
     */
    public record Setting(String id, Type type,
                          Supplier<Object> get, Consumer<Object> set, Object def,
                          double min, double max, double step, List<String> choices,
                          @org.jetbrains.annotations.Nullable Function<Object, class_2561> format) {
        public class_2561 label() { return TeamsText.t("settings." + id); }
        public class_2561 tooltip() { return TeamsText.t("settings." + id + ".desc"); }
        public class_2561 choiceLabel(String choice) {
            // The choice is lower-cased with Locale.ROOT so keys don't shift with the player's
            // locale. For example, partyAnchor's "TOP_LEFT" looks up
            // settings.partyAnchor.top_left.
            return TeamsText.t("settings." + id + "." + choice.toLowerCase(Locale.ROOT));
        }
        /**
         * Declared explicitly only to put the Nullable mark on the accessor's return, so callers
         * must null-check before applying it.
         */
        @org.jetbrains.annotations.Nullable
        public Function<Object, class_2561> format() { return format; }
    }

    public record Group(String id, List<Setting> settings) {
        public class_2561 title() { return TeamsText.t("settings.group." + id); }
    }

    /**
     * Called inside every lambda rather than captured once, so each read or write goes to
     * whichever instance TeamsConfig.get() returns at that moment.
     */
    private static TeamsConfig cfg() { return TeamsConfig.get(); }

    /** All groups, rebuilt on each call. */
    public static List<Group> groups() {
        // Defaults come from a new, unloaded TeamsConfig, so they are independent of the values
        // currently in use.
        TeamsConfig defaults = new TeamsConfig();
        List<Group> out = new ArrayList<>();

        // The order of add calls here is the display order, because the tab walks these lists in
        // sequence.
        List<Setting> party = new ArrayList<>();
        party.add(bool("partyFrames", () -> cfg().partyFrames, v -> cfg().partyFrames = v, defaults.partyFrames));
        party.add(choice("partyAnchor", () -> cfg().partyAnchor, v -> cfg().partyAnchor = v, defaults.partyAnchor,
                List.of("TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT")));
        // Clamped to 0.5–2.0 in 0.05 steps and shown with two decimals, so 1.25 displays as
        // "1.25×".
        party.add(number("partyScale", () -> cfg().partyScale, v -> cfg().partyScale = v, defaults.partyScale, 0.5, 2.0, 0.05,
                v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f×", ((Number) v).doubleValue()))));
        // The value is rounded and then clamped, so a slider value of 16.6 becomes 17 and is
        // stored as 16.
        party.add(integer("partyMax", () -> cfg().partyMax, v -> cfg().partyMax = v, defaults.partyMax, 1, 16));
        party.add(bool("partyShowHealth", () -> cfg().partyShowHealth, v -> cfg().partyShowHealth = v, defaults.partyShowHealth));
        party.add(bool("partyShowDistance", () -> cfg().partyShowDistance, v -> cfg().partyShowDistance = v, defaults.partyShowDistance));
        // partyX and partyY each accept 0–400.
        party.add(integer("partyX", () -> cfg().partyX, v -> cfg().partyX = v, defaults.partyX, 0, 400));
        party.add(integer("partyY", () -> cfg().partyY, v -> cfg().partyY = v, defaults.partyY, 0, 400));
        out.add(new Group("party", party));

        List<Setting> world = new ArrayList<>();
        world.add(bool("worldMarkers", () -> cfg().worldMarkers, v -> cfg().worldMarkers = v, defaults.worldMarkers));
        world.add(integer("markerMinDistance", () -> cfg().markerMinDistance, v -> cfg().markerMinDistance = v, defaults.markerMinDistance, 0, 64));
        world.add(bool("worldWaypoints", () -> cfg().worldWaypoints, v -> cfg().worldWaypoints = v, defaults.worldWaypoints));
        world.add(bool("claimBorders", () -> cfg().claimBorders, v -> cfg().claimBorders = v, defaults.claimBorders));
        world.add(bool("landNotice", () -> cfg().landNotice, v -> cfg().landNotice = v, defaults.landNotice));
        out.add(new Group("world", world));

        List<Setting> notices = new ArrayList<>();
        notices.add(bool("notices", () -> cfg().notices, v -> cfg().notices = v, defaults.notices));
        notices.add(bool("pingSound", () -> cfg().pingSound, v -> cfg().pingSound = v, defaults.pingSound));
        notices.add(bool("inventoryButton", () -> cfg().inventoryButton, v -> cfg().inventoryButton = v, defaults.inventoryButton));
        out.add(new Group("notices", notices));

        List<Setting> maps = new ArrayList<>();
        maps.add(bool("mapTeammates", () -> cfg().mapTeammates, v -> cfg().mapTeammates = v, defaults.mapTeammates));
        maps.add(bool("mapClaims", () -> cfg().mapClaims, v -> cfg().mapClaims = v, defaults.mapClaims));
        maps.add(bool("mapWaypoints", () -> cfg().mapWaypoints, v -> cfg().mapWaypoints = v, defaults.mapWaypoints));
        // Opacity is limited to 0.1–0.9 and shown as a rounded percentage. For 0.35 the code
        // computes Math.round(35.0) and shows "35%", and the rounding absorbs any floating error
        // in the product.
        maps.add(number("mapClaimOpacity", () -> cfg().mapClaimOpacity, v -> cfg().mapClaimOpacity = v, defaults.mapClaimOpacity,
                0.1, 0.9, 0.05, v -> class_2561.method_43470(Math.round(((Number) v).doubleValue() * 100) + "%")));
        out.add(new Group("maps", maps));

        return out;
    }

    /**
     * Rebuilds every group just to sum their sizes. With the lists above that is 8 + 5 + 3 + 4 =
     * 20.
     */
    public static int count() { int n = 0; for (Group g : groups()) n += g.settings().size(); return n; }

    // -------- factories --------

    private static void save() { TeamsConfig.save(); }

    /**
     * Anything other than Boolean.TRUE, including null or the string "true", is stored as false
     * before saving. The range fields are zero and choices is empty because a BOOL uses neither.
     */
    private static Setting bool(String id, Supplier<Boolean> get, Consumer<Boolean> set, boolean def) {
        return new Setting(id, Type.BOOL,
                () -> get.get(),
                v -> { set.accept(Boolean.TRUE.equals(v)); save(); },
                def, 0, 0, 0, List.of(), null);
    }

    /**
     * The incoming Number is rounded to the nearest long, clamped to [min, max] and then narrowed
     * to int. With 0–64, 70.4 gives 70 and then 64, and -3 gives 0. The step is always 1, and a
     * non-Number value throws on the cast before anything is written or saved.
     */
    private static Setting integer(String id, Supplier<Integer> get, Consumer<Integer> set,
                                   int def, int min, int max) {
        return new Setting(id, Type.INT,
                () -> get.get(),
                v -> { set.accept((int) Math.max(min, Math.min(max, Math.round(((Number) v).doubleValue())))); save(); },
                def, min, max, 1, List.of(), null);
    }

    /**
     * Clamps but does not snap to step, so snapping is left to the UI. For partyScale, 2.3 is
     * stored as 2.0 and 1.234 is stored unchanged.
     */
    private static Setting number(String id, Supplier<Double> get, Consumer<Double> set,
                                  double def, double min, double max, double step,
                                  Function<Object, class_2561> format) {
        return new Setting(id, Type.DOUBLE,
                () -> get.get(),
                v -> { set.accept(Math.max(min, Math.min(max, ((Number) v).doubleValue()))); save(); },
                def, min, max, step, List.of(), format);
    }

    /**
     * The value is stored through String.valueOf without checking it against choices. The list
     * only supplies the options the UI offers.
     */
    private static Setting choice(String id, Supplier<String> get, Consumer<String> set,
                                  String def, List<String> choices) {
        return new Setting(id, Type.CHOICE,
                () -> get.get(),
                v -> { set.accept(String.valueOf(v)); save(); },
                def, 0, 0, 0, choices, null);
    }

    private TeamsSettings() { }
}
