package dev.galvimex.slate.earlywindow.scene;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL32C;

/**
 * A modpack's own start-up window, read from {@code config/slate/startup-window.json}.
 *
 * <p>Every palette key falls back to Slate's own colour, so a missing key
 * looks like Slate. The pack may also set a title, subtitle, footer, a
 * list of tips, a background picture and a logo.</p>
 *
 * <p>A relative picture path is looked up in the game directory first,
 * then in the slate directory. Pictures are loaded lazily and uploaded as
 * textures, capped at 32 MB per file and 8192 pixels a side. A missing or
 * unreadable picture is reported and then ignored.</p>
 */
public final class PackWindow {

    public static final String FILE = "startup-window.json";

    /** Largest accepted picture file, before decoding. */
    private static final long MAX_FILE = 32 * 1024 * 1024;

    /** Largest accepted decoded picture, in pixels a side. */
    private static final int MAX_SIDE = 8192;

    /** The default logo height, in gui units. */
    private static final int DEFAULT_LOGO_HEIGHT = 40;

    /** A pack cannot stretch its logo into the whole window. */
    private static final int MAX_LOGO_HEIGHT = 160;

    public final int background;
    public final int panel;
    public final int border;
    public final int track;
    public final int text;
    public final int muted;
    public final int dim;
    /** 0 means "unset": derive from the loader accent. */
    public final int accent;

    public final String title;
    public final String subtitle;
    public final String footer;

    /** Stripped lines, never blank. */
    public final List<String> tips;
    public final float tipSeconds;

    public final float vignette;
    public final float imageDim;
    /** Most the logo may grow in gui units; the picture's own height
     *  caps growth, the available width caps the row. */
    private final float logoHeight;

    /** The picture / logo files, or null to ignore the key. */
    private final java.nio.file.Path imageFile;
    private final java.nio.file.Path logoFile;

    private final Consumer<String> warn;

    // Uploaded lazily, on first use, for the lifetime of the window.
    private int imageTex;
    private int logoTex;
    private int imageW;
    private int imageH;
    private int logoW;
    private int logoH;
    private boolean imageTried;
    private boolean logoTried;

    private PackWindow(Map<String, Object> o,
                       java.nio.file.Path slateDir, java.nio.file.Path gameDir,
                       Consumer<String> warn) {
        this.warn = warn;
        background = colour(o, "background", 0xFF161615);
        panel = colour(o, "panel", 0xF0161615);
        border = colour(o, "border", 0xFF33332F);
        track = colour(o, "track", 0xFF1B1B1A);
        text = colour(o, "text", 0xFFECEAE4);
        muted = colour(o, "muted", 0xFFA19F97);
        dim = colour(o, "dim", 0xFF6E6C66);
        // Left at 0 unless the pack sets it; accent(int) treats 0 as unset, so a pack that asks
        // for the fully transparent colour 00000000 gets the fallback too.
        accent = colour(o, "accent", 0);

        title = Json.string(o.get("title"), "Minecraft");
        subtitle = Json.string(o.get("subtitle"), "Java Edition {mc}");
        footer = Json.string(o.get("footer"), "{loader}");

        List<String> lines = new ArrayList<>();
        for (Object t : Json.list(o.get("tips"))) {
            if (t instanceof String s && !s.isBlank()) {
                lines.add(s.strip());
            }
        }
        tips = List.copyOf(lines);
        // Anything under 2 seconds is raised to 2, so tips cannot flicker and the tip period stays
        // positive.
        tipSeconds = Math.max(2, Json.number(o.get("tipSeconds"), 6));

        vignette = clamp01(Json.number(o.get("vignette"), 0.35f));
        imageDim = clamp01(Json.number(o.get("imageDim"), 0));
        // Clamped to 8..160 gui units whatever the file says.
        logoHeight = Math.max(8, Math.min(MAX_LOGO_HEIGHT,
                Json.number(o.get("logoHeight"), DEFAULT_LOGO_HEIGHT)));

        imageFile = file(Json.string(o.get("image"), ""), slateDir, gameDir);
        logoFile = file(Json.string(o.get("logo"), ""), slateDir, gameDir);
    }

    /**
     * Read the pack's descriptor, or null when there is none, it cannot
     * be read, or it switches itself off: an empty or broken file never
     * costs the player their window.
     */
    public static PackWindow read(java.nio.file.Path slateDir,
                                  java.nio.file.Path gameDir,
                                  Consumer<String> warn) {
        java.nio.file.Path file = slateDir.resolve(FILE);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A leading UTF-8 byte order mark would otherwise stop the JSON parser.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            Map<String, Object> o = Json.object(Json.parse(text));
            // Only a literal false switches it off; a missing key or any other value keeps the
            // window.
            if (Boolean.FALSE.equals(o.get("enabled"))) {
                return null;
            }
            return new PackWindow(o, slateDir, gameDir, warn);
        } catch (IOException | RuntimeException e) {
            warn.accept("config/slate/" + FILE + " could not be read, the start-up window"
                    + " is Slate's own: " + e.getMessage());
            return null;
        }
    }

    /** An absolute path is taken as is; a relative one is used in the
     *  game directory when a file exists there, else in the slate directory. */
    private static java.nio.file.Path file(
            String name, java.nio.file.Path slateDir, java.nio.file.Path gameDir) {
        if (name.isBlank()) {
            return null;
        }
        try {
            java.nio.file.Path p = java.nio.file.Path.of(name.strip());
            if (p.isAbsolute()) {
                return p;
            }
            java.nio.file.Path inGame = gameDir.resolve(p);
            // When the file is in neither place, the slate-directory path is still returned, and
            // the missing file is reported on first use.
            return Files.isRegularFile(inGame) ? inGame : slateDir.resolve(p);
        } catch (RuntimeException e) {
            return null; // an invalid path is the same as no path
        }
    }

    private static int colour(Map<String, Object> o, String key, int fallback) {
        // Accepts RRGGBB or AARRGGBB, with or without a '#'; any other length or non-hex text
        // keeps the fallback.
        String v = Json.string(o.get(key), "").strip().replace("#", "");
        try {
            if (v.length() == 6) {
                // Six digits get full opacity: "336699" becomes 0xFF336699.
                return 0xFF000000 | Integer.parseUnsignedInt(v, 16);
            }
            if (v.length() != 8) {
                return fallback;
            }
            // parseUnsignedInt lets eight digits with a high alpha, such as FF..., fit an int
            // without overflow.
            return Integer.parseUnsignedInt(v, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /** The pack's accent, or the caller's loader-derived fallback. */
    public int accent(int fallback) {
        return accent != 0 ? accent : fallback;
    }

    /** Replaces the documented placeholders. Unknown ones pass through,
     *  which keeps a typo visible instead of silently empty. */
    public static String fill(String line, String mc, String loader) {
        // The trailing strip means a line left empty by its placeholders comes out as "".
        return line.replace("{mc}", mc).replace("{loader}", loader).strip();
    }

    /**
     * The tip that belongs on screen at this moment, chosen from the
     * clock, or null when there are no tips.
     */
    public String tip(long nanos) {
        if (tips.isEmpty()) {
            return null;
        }
        // Integer nanoseconds per tip; with the 6 s default, 13.5e9 ns gives slot 2, so with 3
        // tips the third is shown. tipSeconds is at least 2, so the divisor is never zero.
        return tips.get((int) ((nanos / (long) (tipSeconds * 1_000_000_000f)) % tips.size()));
    }

    /** Fills the framebuffer: the background colour, then the picture when
     *  there is one (scaled to cover, under the dim), then the vignette. */
    public void drawBackground(Gfx gfx, float w, float h) {
        gfx.rect(0, 0, w, h, background); // the backdrop under the picture, and when it is missing
        if (image()) {
            // The larger ratio covers the whole window and crops the overflow, e.g. a 1000x500
            // picture in 800x600 scales by 1.2 to 1200x600 and is centred 200 px off the left.
            float s = Math.max(w / imageW, h / imageH);
            float dw = imageW * s;
            float dh = imageH * s;
            gfx.image(imageTex, (w - dw) / 2, (h - dh) / 2, dw, dh, 0, 0, 1, 1, -1);
            if (imageDim > 0) {
                // A black overlay with the dim as alpha: 0.5 rounds to 128, giving 0x80000000.
                gfx.rect(0, 0, w, h, Math.round(imageDim * 255) << 24);
            }
        }
        if (vignette > 0) {
            gfx.vignette(w, h, Math.round(vignette * 255) << 24);
        }
    }

    public boolean hasLogo() {
        return logo();
    }

    /** {width, height} of the logo, fitted to the height cap and maxW. */
    public float[] logoSize(float maxW) {
        // The logo never grows past its own pixel height; logoH is only set once logo() has loaded
        // it, so callers check hasLogo() first or this divides by zero.
        float lh = Math.min(logoHeight, logoH);
        float lw = logoW * lh / logoH;
        // Too wide for the row: both sides shrink by the same factor, keeping the aspect ratio.
        if (lw > maxW) {
            lh *= maxW / lw;
            lw = maxW;
        }
        return new float[] {lw, lh};
    }

    public void drawLogo(Gfx gfx, float x, float y, float w, float h) {
        if (logo()) {
            gfx.image(logoTex, x, y, w, h, 0, 0, 1, 1, -1);
        }
    }

    private boolean image() {
        // Tried once only: a failed load warns a single time instead of on every frame, and later
        // calls just report no picture.
        if (!imageTried) {
            imageTried = true;
            int[] made = texture(imageFile, "picture");
            if (made != null) {
                imageTex = made[0];
                imageW = made[1];
                imageH = made[2];
            }
        }
        return imageTex != 0;
    }

    private boolean logo() {
        if (!logoTried) {
            logoTried = true;
            int[] made = texture(logoFile, "logo");
            if (made != null) {
                logoTex = made[0];
                logoW = made[1];
                logoH = made[2];
            }
        }
        return logoTex != 0;
    }

    /** {gl name, width, height}, or null after warning about the cause. */
    private int[] texture(java.nio.file.Path file, String what) {
        if (file == null) {
            return null;
        }
        try {
            if (!Files.isRegularFile(file)) {
                throw new IOException("no such file");
            }
            // The size is checked before reading so an oversized file is never loaded into memory.
            if (Files.size(file) > MAX_FILE) {
                throw new IOException("larger than 32 MB");
            }
            Picture p = Picture.read(Files.readAllBytes(file));
            if (p == null) {
                throw new IOException(
                        "not a picture this window can read (PNG, JPEG, BMP, TGA)");
            }
            if (p.w() > MAX_SIDE || p.h() > MAX_SIDE) {
                throw new IOException("larger than " + MAX_SIDE + " pixels a side");
            }
            return new int[] {p.texture(), p.w(), p.h()};
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            warn.accept("the start-up window's " + what + " (" + file + ") is not shown: "
                    + e.getMessage());
            return null;
        }
    }

    /** Deletes the textures this window still holds. */
    public void dispose() {
        if (imageTex != 0) {
            GL32C.glDeleteTextures(imageTex);
        }
        if (logoTex != 0) {
            GL32C.glDeleteTextures(logoTex);
        }
        // Zeroed so a second dispose does not delete the names again; the tried flags stay set, so
        // nothing is reloaded afterwards.
        imageTex = 0;
        logoTex = 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "%s (picture %s, logo %s, %d tips)", FILE, imageFile, logoFile, tips.size());
    }
}
