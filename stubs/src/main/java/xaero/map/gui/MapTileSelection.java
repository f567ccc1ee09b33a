// Stand-in for Xaero's MapTileSelection: the chunk area marked on the world map, by its corners.
package xaero.map.gui;

/** A marked area of chunks, from the start corner to the end corner. */
public class MapTileSelection {
    private final int startX;
    private final int startZ;
    private final int endX;
    private final int endZ;

    public MapTileSelection(int startX, int startZ, int endX, int endZ) {
        this.startX = startX;
        this.startZ = startZ;
        this.endX = endX;
        this.endZ = endZ;
    }

    public int getLeft() {
        return Math.min(startX, endX);
    }

    public int getTop() {
        return Math.min(startZ, endZ);
    }

    public int getRight() {
        return Math.max(startX, endX);
    }

    public int getBottom() {
        return Math.max(startZ, endZ);
    }
}
