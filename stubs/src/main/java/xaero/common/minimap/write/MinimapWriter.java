// Stand-in for Xaero's MinimapWriter: draws the minimap's chunks; holds the highlight handler.
package xaero.common.minimap.write;

import xaero.common.minimap.highlight.DimensionHighlighterHandler;

/** Writes the minimap picture. */
public class MinimapWriter {
    private final DimensionHighlighterHandler dimensionHighlightHandler = new DimensionHighlighterHandler();

    public DimensionHighlighterHandler getDimensionHighlightHandler() {
        return dimensionHighlightHandler;
    }
}
