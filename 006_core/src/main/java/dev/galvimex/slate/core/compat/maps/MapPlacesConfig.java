package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.List;

/** Which groups and single places are hidden from the maps, and whether places are drawn in the world. */
public final class MapPlacesConfig {
    public List<String> hiddenGroups = new ArrayList<>();
    /** Ids of places hidden on their own. */
    public List<String> hiddenPlaces = new ArrayList<>();
    /** Whether bridges that can draw in the world show places there (default on). */
    public boolean inWorld = true;

    private static JsonConfig<MapPlacesConfig> file;

    /**
     * Synchronized, so concurrent first calls create only one file handle.
     */
    static synchronized JsonConfig<MapPlacesConfig> file() {
        if (file == null) {
            file = JsonConfig.of("map-places", MapPlacesConfig.class, MapPlacesConfig::new);
        }
        return file;
    }

    static MapPlacesConfig get() {
        MapPlacesConfig c = file().get();
        // A file that sets these lists to null yields null fields; they are replaced so callers
        // can use the lists directly.
        if (c.hiddenGroups == null) {
            c.hiddenGroups = new ArrayList<>();
        }
        if (c.hiddenPlaces == null) {
            c.hiddenPlaces = new ArrayList<>();
        }
        return c;
    }

    static void save() {
        file().save();
    }
}
