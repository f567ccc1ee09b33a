package dev.galvimex.slate.core.theme;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Colour maths on packed ARGB ints ({@code 0xAARRGGBB}): channel reads, alpha edits, blends,
 * lightness and the hex form the config stores.
 */
public final class Colors {

    /** The alpha channel, 0..255. */
    public static int alpha(int argb) { return argb >>> 24; }

    /** The red channel, 0..255. */
    public static int red(int argb) { return (argb >> 16) & 0xFF; }

    /** The green channel, 0..255. */
    public static int green(int argb) { return (argb >> 8) & 0xFF; }

    /** The blue channel, 0..255. */
    public static int blue(int argb) { return argb & 0xFF; }

    /** Packs four channels; each is clamped to 0..255 first. */
    public static int argb(int a, int r, int g, int b) {
        // Clamping keeps an out-of-range value from spilling into the next channel; red 300
        // unclamped would set a bit of alpha.
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** The same colour with its alpha replaced by {@code alpha} (0..255, clamped). */
    public static int withAlpha(int argb, int alpha) {
        // The mask keeps only red, green and blue, so the old alpha is dropped completely.
        return (clamp(alpha) << 24) | (argb & 0xFFFFFF);
    }

    /** The same colour with its alpha multiplied by {@code factor} (0..1, clamped). */
    public static int scaleAlpha(int argb, float factor) {
        // Rounded, so 0xFF at 0.5 gives 128.
        return withAlpha(argb, Math.round(alpha(argb) * unit(factor)));
    }

    /** Every channel, alpha included, moved {@code t} (0..1) of the way from {@code from} to {@code to}. */
    public static int lerp(int from, int to, float t) {
        float k = unit(t);
        // Each channel is rounded separately, so a halfway lerp from black to white gives
        // 0xFF808080 (127.5 rounds to 128).
        return argb(mixChannel(alpha(from), alpha(to), k), mixChannel(red(from), red(to), k),
                mixChannel(green(from), green(to), k), mixChannel(blue(from), blue(to), k));
    }

    /** {@code t} (0..1) of {@code other} mixed into {@code base}'s colour; {@code base}'s alpha is kept. */
    public static int mix(int base, int other, float t) {
        // The blend is computed with alpha included and the base alpha is then put back, so
        // other's alpha never matters.
        return withAlpha(lerp(base, other, t), alpha(base));
    }

    /**
     * Lighter toward white for a positive {@code amount}, darker toward black for a negative one;
     * 0.25 closes a quarter of the gap. Alpha is kept.
     */
    public static int brighten(int argb, float amount) {
        // Amounts past ±1 are clamped. brighten(0xFF000000, 0.25) gives 0xFF404040, since 255 ×
        // 0.25 = 63.75 rounds to 64.
        float k = Math.max(-1f, Math.min(1f, amount));
        int target = k >= 0f ? 0xFFFFFFFF : 0xFF000000;
        return mix(argb, target, Math.abs(k));
    }

    /** The colour's red, green and blue times {@code factor} (each held to 0..255); alpha is kept. */
    public static int scale(int argb, float factor) {
        // A negative factor gives black and a large one saturates at 255. Alpha is never scaled.
        return argb(alpha(argb), Math.min(255, Math.max(0, Math.round(red(argb) * factor))),
                Math.min(255, Math.max(0, Math.round(green(argb) * factor))),
                Math.min(255, Math.max(0, Math.round(blue(argb) * factor))));
    }

    /** Perceived lightness, 0 (black) to 1 (white), from the weighted channels; alpha is ignored. */
    public static float luminance(int argb) {
        // The weights sum to 1, so opaque white gives 1 and black gives 0.
        return (0.2126f * red(argb) + 0.7152f * green(argb) + 0.0722f * blue(argb)) / 255f;
    }

    /** Opaque ink that reads on {@code fill}: near-black on light fills, white on dark ones. */
    public static int readableOn(int fill) {
        // The threshold is 0.55; a mid grey of 0xFF808080 (about 0.50) gets white ink.
        return luminance(fill) > 0.55f ? 0xFF141414 : 0xFFFFFFFF;
    }

    /**
     * {@code ink} when it stands out from {@code ground} by at least {@code ratio} (the contrast ratio of their
     * lightness, 1 to 21), else {@code ink} moved step by step toward white or black, whichever ground it
     * reads better on, until it does.
     */
    public static int legibleOn(int ink, int ground, double ratio) {
        // Whichever of white or black contrasts more with the ground is the direction ink moves.
        int target = contrast(0xFFFFFFFF, ground) >= contrast(0xFF000000, ground) ? 0xFFFFFFFF : 0xFF000000;
        int out = ink;
        // Ten steps of a tenth each end on the target itself.
        for (int i = 1; i <= 10 && contrast(out, ground) < ratio; i++) {
            // Each step mixes from the original ink, not from the last step. Ink already meeting
            // the ratio is returned unchanged; if even the target falls short, the target is
            // returned.
            out = withAlpha(mix(ink, target, i / 10f), alpha(ink));
        }
        return out;
    }

    /**
     * The result runs from 1 for equal lightness to 21 for black against white, (1 + 0.05) / (0 +
     * 0.05). It is the same with the arguments swapped.
     */
    public static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

        /** {@code #RRGGBB} for an opaque colour, {@code #AARRGGBB} otherwise; {@link #fromHex} reads both. */
    public static String toHex(int argb) {
        // Output is always upper-case with a leading "#", and fromHex reads it back to the same
        // int.
        return alpha(argb) == 0xFF
                ? String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", argb);
    }

    /**
     * Reads {@code RRGGBB} (made opaque) or {@code AARRGGBB}, with or without a leading {@code #}
     * or {@code 0x}; anything else gives {@code fallback}.
     */
    public static int fromHex(@Nullable String hex, int fallback) {
        if (hex == null) return fallback;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        try {
            // Six digits fit in an int. Eight need a long because "FF000000" overflows an int.
            if (s.length() == 6) return 0xFF000000 | Integer.parseInt(s, 16);
            if (s.length() == 8) return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            // Not hex digits: fall through to the fallback.
        }
        return fallback;
    }

    private static int mixChannel(int a, int b, float t) {
        // With t in 0..1 the result stays between a and b, so it stays in 0..255.
        return Math.round(a + (b - a) * t);
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    private static float unit(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private Colors() {}
}
