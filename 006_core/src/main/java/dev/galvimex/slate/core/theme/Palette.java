package dev.galvimex.slate.core.theme;

/**
 * The colours one look paints with, as opaque ARGB. Grounds run from {@code bg} (deepest) through
 * {@code bg2} and the surfaces (controls at rest, hovered, pressed or chosen); text comes in three
 * strengths; {@code accentInk} is the accent lifted so it reads as text on the dark grounds; {@code success} is the
 * green of things done.
 */
public record Palette(
        int accent,
        int accentHover,
        int accentInk,
        int bg,
        int bg2,
        int surface,
        int surfaceHover,
        int surfaceActive,
        int border,
        int borderStrong,
        int text,
        int textMuted,
        int textDim,
        int shadow,
        int warning,
        int danger,
        int success) {

    /** A named accent colour offered where a colour is picked (opaque ARGB). */
    public record AccentPreset(String name, int color) {}

    /** The accent colours offered by colour pickers, the default accent first. */
    public static final java.util.List<AccentPreset> ACCENTS = java.util.List.of(
            new AccentPreset("crimson", 0xFF8A1C1C),
            new AccentPreset("coral", 0xFFD97F5E),
            new AccentPreset("amber", 0xFFE0A33A),
            new AccentPreset("moss", 0xFF5FB86A),
            new AccentPreset("teal", 0xFF5CC8A8),
            new AccentPreset("sky", 0xFF6FA8DC),
            new AccentPreset("violet", 0xFF9B7BD4),
            new AccentPreset("rose", 0xFFD96A9B),
            new AccentPreset("slate", 0xFFAAAAAA));

    /** The dark Slate palette around {@code accent} (its alpha is ignored). */
    /** Text drawn on an accent fill (a primary button's label): black or white, whichever reads on the accent. */
    public int accentText() {
        // accentText is white or near-black depending on the accent's luminance against 0.55; the
        // accent's alpha plays no part.
        return Colors.readableOn(accent);
    }

    public static Palette dark(int accent) {
        // The accent's alpha byte is overwritten, so every palette built here is opaque.
        int a = 0xFF000000 | accent;
        return new Palette(
                a,
                Colors.brighten(a, 0.15f),
                ink(a),
                0xFF141518,
                0xFF1B1C20,
                0xFF24252A,
                0xFF2E3036,
                0xFF393B42,
                0xFF303238,
                0xFF4A4D55,
                0xFFE9E7E4,
                0xFFA8A6A2,
                0xFF6E6D6A,
                0xFF000000,
                0xFFE0A33A,
                0xFFD9534F,
                0xFF5FB86A);
    }

    /** Vanilla's own greys: white text, the pale-yellow highlight, gold warnings and red danger. */
    public static Palette vanilla() {
        return new Palette(
                0xFFFFFFA0,
                0xFFFFFFFF,
                0xFFFFFFA0,
                0xFF000000,
                0xFF101010,
                0xFF2B2B2B,
                0xFF3C3C3C,
                0xFF505050,
                0xFF555555,
                0xFFA0A0A0,
                0xFFFFFFFF,
                0xFFA0A0A0,
                0xFF707070,
                0xFF000000,
                0xFFFFAA00,
                0xFFFF5555,
                0xFF55FF55);
    }

    /** The accent lifted in steps until it reads on the dark grounds; a light accent is kept. */
    private static int ink(int accent) {
        // Each step closes 15% of the remaining gap to white and then rounds. Black stops after
        // four steps at 0xFF7A7A7A, with luminance about 0.48.
        int ink = accent;
        // At most eight steps of 15% toward white, so even black ends up a light grey.
        for (int i = 0; i < 8 && Colors.luminance(ink) < 0.45f; i++) {
            ink = Colors.brighten(ink, 0.15f);
        }
        return ink;
    }

    /** The veil laid over the world behind a screen: the deepest ground, mostly opaque. */
    public int overlay() {
        // Alpha 0xB0 is 176 of 255, about 69%. With the dark bg this gives 0xB0141518.
        return 0xB0000000 | (bg & 0xFFFFFF);
    }
}
