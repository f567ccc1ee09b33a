// Stand-in for Xaero's MapWorld: the world map's world, a dimension per level key, made when first asked for.
package xaero.map.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The world on the world map. */
public class MapWorld {
    private final Map<ResourceKey<Level>, MapDimension> dimensions = new HashMap<>();

    public MapDimension getDimension(ResourceKey<Level> key) {
        return dimensions.computeIfAbsent(key, k -> new MapDimension());
    }

    private ResourceKey<Level> currentDimensionId;

    /** The dimension being mapped; null before one is. */
    public ResourceKey<Level> getCurrentDimensionId() {
        return currentDimensionId;
    }

    public void setCurrentDimensionId(ResourceKey<Level> id) {
        this.currentDimensionId = id;
    }

    /** The dimension being mapped, or null. */
    public MapDimension getCurrentDimension() {
        return currentDimensionId == null ? null : getDimension(currentDimensionId);
    }
}
