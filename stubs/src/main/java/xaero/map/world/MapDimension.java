// Stand-in for Xaero's MapDimension: one dimension of the world map's world, with its highlight cache.
package xaero.map.world;

import xaero.map.highlight.DimensionHighlighterHandler;

/** A dimension on the world map. */
public class MapDimension {
    private final DimensionHighlighterHandler highlightHandler = new DimensionHighlighterHandler();

    public DimensionHighlighterHandler getHighlightHandler() {
        return highlightHandler;
    }
}
