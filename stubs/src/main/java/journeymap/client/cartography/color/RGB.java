// Stand-in for JourneyMap's RGB: its colour conversions, of which the project names the two with an alpha.
package journeymap.client.cartography.color;

/** Colour conversions. */
public final class RGB {
    private RGB() {}

    /** An "0xRRGGBB" colour with an alpha from 0 to 1, as 0xAARRGGBB. */
    public static int toArgb(int rgb, float alpha) {
        return alpha(alpha) << 24 | rgb & 0xFFFFFF;
    }

    /** An "0xRRGGBB" colour with an alpha from 0 to 1, as 0xAABBGGRR, the byte order vertex colours take. */
    public static int toArbg(int rgb, float alpha) {
        return alpha(alpha) << 24 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }

    private static int alpha(float alpha) {
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    }
}
