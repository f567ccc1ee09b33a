// Stand-in for Xaero's MapTileChunk: 64 by 64 blocks of a region, with its leaf texture.
package xaero.map.region;

import xaero.map.region.texture.LeafRegionTexture;

/** A tile chunk of a map region. */
public class MapTileChunk {
    private LeafRegionTexture leafTexture;

    public LeafRegionTexture getLeafTexture() {
        return leafTexture;
    }
}
