// Stand-in for Minecraft's FoliageColor: leaf tint by temperature and downfall, read from the
// foliage colour map (blended from its corner colours until one is given), and the fixed tints of
// birch, spruce and mangrove leaves.
package net.minecraft.world.level;

public final class FoliageColor {
    private static int[] pixels = new int[0];

    private FoliageColor() {
    }

    public static void init(int[] colorMap) {
        pixels = colorMap;
    }

    public static int get(double temperature, double downfall) {
        downfall *= temperature;
        int i = (int) ((1.0 - temperature) * 255.0);
        int j = (int) ((1.0 - downfall) * 255.0);
        int k = j << 8 | i;
        // Minecraft reads a zeroed map until init; here the corner colours are blended instead.
        if (pixels.length == 0) {
            return ColorMaps.blend(temperature, downfall, 0x60A17B, 0xAEA42A, 0x1ABF00);
        }
        return k >= pixels.length ? getDefaultColor() : pixels[k];
    }

    public static int getEvergreenColor() {
        return 6396257;
    }

    public static int getBirchColor() {
        return 8431445;
    }

    public static int getDefaultColor() {
        return 4764952;
    }
}
