// Stand-in for Xaero's LeafRegionTexture: the finest texture of a tile chunk.
package xaero.map.region.texture;

/** The finest texture of a tile chunk. */
public class LeafRegionTexture extends RegionTexture {
}
