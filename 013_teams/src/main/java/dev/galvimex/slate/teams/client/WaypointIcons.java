package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The icons a waypoint may carry, each by its name.
 */
public final class WaypointIcons {

    private WaypointIcons() {
    }

    /**
     * Linked so names() keeps the insertion order below.
     */
    private static final Map<String, Icon> ICONS = new LinkedHashMap<>();

    static {
        ICONS.put("flag", Icon.PIN);
        ICONS.put("home", Icon.HOME);
        ICONS.put("star", Icon.STAR_FILLED);
        ICONS.put("mine", Icon.BLOCK);
        ICONS.put("farm", Icon.HEART_FILLED);
        ICONS.put("portal", Icon.SPARKLE);
        ICONS.put("danger", Icon.WARNING);
        ICONS.put("loot", Icon.TROPHY);
        ICONS.put("fight", Icon.SWORD);
        ICONS.put("shield", Icon.SHIELD);
        ICONS.put("crown", Icon.CROWN);
        ICONS.put("map", Icon.MAP);
        ICONS.put("compass", Icon.COMPASS);
        ICONS.put("bolt", Icon.BOLT);
        ICONS.put("world", Icon.WORLD);
    }

    /** The names, in the order they were added. */
    public static List<String> names() {
        // A copy, so callers cannot change the table.
        return List.copyOf(ICONS.keySet());
    }

    /** The icon behind a name - a pin when the name is unknown. */
    public static Icon get(@Nullable String name) {
        Icon icon = name == null ? null : ICONS.get(name);
        // Unknown or null names fall back to the pin, the same icon as "flag".
        return icon != null ? icon : Icon.PIN;
    }
}
