// Stand-in for Minecraft's MapColor: the colour a block shows on maps, with the vanilla ids and
// RGB values of the colours the stand-in blocks use.
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor ICE = new MapColor(5, 10526975);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor CLAY = new MapColor(9, 10791096);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 14188339);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 10066329);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 13742497);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        // An id outside 0 to 63 gives NONE in this stub, unlike Minecraft, which throws; in-range
        // ids with no colour here also give NONE.
        MapColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return color == null ? NONE : color;
    }
}
