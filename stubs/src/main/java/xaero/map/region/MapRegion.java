// Stand-in for Xaero's MapRegion: a 512-block map region, 8 by 8 tile chunks.
package xaero.map.region;

/** One region of the world map. */
public class MapRegion {
    private final int regionX;
    private final int regionZ;
    private final MapTileChunk[] chunks = new MapTileChunk[64];

    public MapRegion(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    /** The tile chunk at (x, z), 0 to 7, or null. */
    public MapTileChunk getChunk(int x, int z) {
        return chunks[z * 8 + x];
    }
}
