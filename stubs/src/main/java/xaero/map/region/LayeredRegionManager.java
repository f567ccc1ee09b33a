// Stand-in for Xaero's LayeredRegionManager: the loaded map regions, by cave layer and position.
package xaero.map.region;

import java.util.HashMap;
import java.util.Map;

/** The loaded regions of a dimension. */
public class LayeredRegionManager {
    private final Map<String, MapRegion> regions = new HashMap<>();

    /** The loaded region, or null. */
    public synchronized MapRegion getLeaf(int caveLayer, int x, int z) {
        return regions.get(caveLayer + ":" + x + ":" + z);
    }
}
