// Stand-in for Xaero's MapDimension: one dimension of the world map's world, with its highlight cache.
package xaero.map.world;

import xaero.map.highlight.DimensionHighlighterHandler;

/** A dimension on the world map. */
public class MapDimension {
    private final DimensionHighlighterHandler highlightHandler = new DimensionHighlighterHandler();

    public DimensionHighlighterHandler getHighlightHandler() {
        return highlightHandler;
    }

    private final xaero.map.region.LayeredRegionManager layeredMapRegions = new xaero.map.region.LayeredRegionManager();
    private java.nio.file.Path mainFolderPath = java.nio.file.Path.of("XaeroWorldMap");
    private String currentMultiworld = "mw$default";

    public xaero.map.region.LayeredRegionManager getLayeredMapRegions() {
        return layeredMapRegions;
    }

    /** The dimension's folder under the map's save folder. */
    public java.nio.file.Path getMainFolderPath() {
        return mainFolderPath;
    }

    public String getCurrentMultiworld() {
        return currentMultiworld;
    }
}
