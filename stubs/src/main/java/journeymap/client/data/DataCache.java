// Stand-in for JourneyMap's DataCache: what its radar last saw, kept as put.
package journeymap.client.data;

import java.util.LinkedHashMap;
import java.util.Map;

import journeymap.client.model.entity.EntityDTO;

/** JourneyMap's cache of what it shows. */
public final class DataCache {
    public static final DataCache INSTANCE = new DataCache();

    private final Map<String, EntityDTO> players = new LinkedHashMap<>();

    private DataCache() {}

    /** The players the radar shows, by id. */
    public synchronized Map<String, EntityDTO> getPlayers() {
        return new LinkedHashMap<>(players);
    }
}
