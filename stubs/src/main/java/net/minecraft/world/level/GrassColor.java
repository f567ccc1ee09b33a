// Stand-in for Minecraft's GrassColor: grass tint by temperature and downfall, read from the grass
// colour map. Until a colour map is given the tint is blended from the map's three corner colours.
package net.minecraft.world.level;

public final class GrassColor {
    private static int[] pixels = new int[0];

    private GrassColor() {
    }

    public static void init(int[] colorMap) {
        pixels = colorMap;
    }

    public static int get(double temperature, double downfall) {
        downfall *= temperature;
        int i = (int) ((1.0 - temperature) * 255.0);
        int j = (int) ((1.0 - downfall) * 255.0);
        int k = j << 8 | i;
        // Before init Minecraft answers 0; this stub blends corners.
        if (pixels.length == 0) {
            return ColorMaps.blend(temperature, downfall, 0x80B497, 0xBFB755, 0x47CD33);
        }
        return k >= pixels.length ? -65281 : pixels[k];
    }

    public static int getDefaultColor() {
        return get(0.5, 1.0);
    }
}
