// Stand-in for Xaero's Minimap DimensionHighlighterHandler: the minimap's highlight cache, redrawn on request.
package xaero.common.minimap.highlight;

/** Holds the drawn highlights of the minimap. */
public class DimensionHighlighterHandler {
    private int refreshes;

    /** Asks for every highlight to be drawn again on the next minimap frame. */
    public void requestRefresh() {
        // This only counts the request here, so nothing is ever redrawn.
        refreshes++;
    }
}
