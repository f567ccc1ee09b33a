// Stand-in for Xaero's Minimap ChunkHighlighter: colours chosen chunks on the map, asked per region and per chunk.
package xaero.common.minimap.highlight;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A source of chunk colours. */
public abstract class ChunkHighlighter {
    protected final boolean coversMultipleChunks;
    /** The array getColors fills and hands back: the fill, then the north, east, south and west edge colours. */
    protected final int[] resultStore = new int[5];

    protected ChunkHighlighter(boolean coversMultipleChunks) {
        this.coversMultipleChunks = coversMultipleChunks;
    }

    public abstract boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    /** The fill and the four edge colours of a chunk, or null when it is not highlit. */
    protected abstract int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    /**
     * The chunk's 16 by 16 pixel colours (index row * 16 + column, north at row 0): the fill, with the
     * one-pixel outer ring on each side in that side's edge colour; null when the chunk is not highlit.
     */
    public int[] getChunkHighlitColor(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        int[] colors = getColors(dimension, chunkX, chunkZ);
        if (colors == null) return null;
        int[] pixels = new int[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int c = colors[0];
                if (z == 0) c = colors[1];
                else if (x == 15) c = colors[2];
                else if (z == 15) c = colors[3];
                else if (x == 0) c = colors[4];
                pixels[(z << 4) | x] = c;
            }
        }
        return pixels;
    }
}
