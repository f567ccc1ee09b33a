// Stand-in for Xaero's World Map DimensionHighlighterHandler: per-region hashes of one dimension's highlights;
// a cleared hash makes that region redraw.
package xaero.map.highlight;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** The highlight cache of one dimension. */
public class DimensionHighlighterHandler {
    private final LongSet cleared = new LongOpenHashSet();
    private boolean clearedAll;

    public void clearCachedHash(int regionX, int regionZ) {
        cleared.add(((long) regionX << 32) | (regionZ & 0xFFFFFFFFL));
    }

    public void clearCachedHashes() {
        clearedAll = true;
    }
}
