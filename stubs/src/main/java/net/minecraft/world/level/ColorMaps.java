// Stand-in for Minecraft's grass and foliage colour-map textures (colormap/grass.png, foliage.png): the
// triangle map as a blend of its three corner colours (cold, hot and dry, hot and wet).
package net.minecraft.world.level;

final class ColorMaps {
    private ColorMaps() {
    }

    /** Blends the corners by how far temperature and (temperature-scaled) downfall go towards each. */
    static int blend(double temperature, double downfall, int cold, int dry, int wet) {
        double t = Math.max(0.0, Math.min(1.0, temperature));
        double d = Math.max(0.0, Math.min(t, downfall));
        double wCold = 1.0 - t;
        double wDry = t - d;
        double wWet = d;
        int r = (int) Math.round(wCold * (cold >> 16 & 255) + wDry * (dry >> 16 & 255) + wWet * (wet >> 16 & 255));
        int g = (int) Math.round(wCold * (cold >> 8 & 255) + wDry * (dry >> 8 & 255) + wWet * (wet >> 8 & 255));
        int b = (int) Math.round(wCold * (cold & 255) + wDry * (dry & 255) + wWet * (wet & 255));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
