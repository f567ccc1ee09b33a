package dev.galvimex.slate.menu.client.loading.scene;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL32C;

/**
 * config/slate/startup-window.json: the pack's own dressing for the start-up window. Every key is optional, and a file
 * that cannot be read only gives a warning and leaves the start-up window as Slate's own:
 *
 * <pre>
 * {
 *   "enabled": true,                  // false: the start-up window is Slate's own again
 *   "image": "startup/panel.jpg",     // the picture behind everything, cropped to fill the window
 *   "logo": "startup/logo.png",       // the logo art
 *   "logoHeight": 120,                // the tallest the logo is drawn, in pixels, from 8 to 160
 *   "background": "#0b2545",          // #RRGGBB or #AARRGGBB, any of the colours
 *   "panel": "#102a4c80",
 *   "border": "#2f4a76",
 *   "track": "#1c2f50",
 *   "text": "#eef5ff", "muted": "#a3b8d5", "dim": "#6b7f99",
 *   "accent": "",                     // "": the factory's own colour
 *   "title": "My Modpack",            // {mc} and {loader} are filled with the real numbers
 *   "subtitle": "Minecraft {mc}",
 *   "footer": "{loader}",
 *   "tips": ["shown while the game starts, one at a time"],
 *   "tipSeconds": 6,                  // how long each tip stays, at least 2
 *   "vignette": 0.35,                 // darkening at the edges, from 0 to 1
 *   "imageDim": 0                     // darkening over the whole picture, from 0 to 1
 * }
 * </pre>
 *
 * Relative picture paths are looked for in the game directory first and in config/slate/ otherwise.
 */
public final class PackWindow {

    /** The file read from config/slate/. */
    public static final String FILE = "startup-window.json";

    /** The largest file taken as a picture. */
    private static final long MAX_FILE = 32L * 1024 * 1024;
    /** The widest or tallest picture accepted, in pixels. */
    private static final int MAX_SIDE = 8192;
    /** The logo height where the pack gives none, in pixels. */
    private static final int DEFAULT_LOGO_HEIGHT = 40;
    /** The tallest logo height a pack may ask for, in pixels. */
    private static final int MAX_LOGO_HEIGHT = 160;

    public final int background;
    public final int panel;
    public final int border;
    public final int track;
    public final int text;
    public final int muted;
    public final int dim;
    /** 0 where the pack gave no accent: {@link #accent(int)} then keeps the caller's own colour. */
    public final int accent;
    public final String title;
    public final String subtitle;
    public final String footer;
    /** The pack's tips, stripped, without blank ones. */
    public final List<String> tips;
    public final float tipSeconds;
    public final float vignette;
    public final float imageDim;

    /** The tallest the logo is drawn, in pixels. */
    private final float logoHeight;
    private final Path imageFile;
    private final Path logoFile;
    private final Consumer<String> warn;

    private int imageTex;
    private int logoTex;
    private int imageW;
    private int imageH;
    private int logoW;
    private int logoH;
    private boolean imageTried;
    private boolean logoTried;

    private PackWindow(Map<String, Object> o, Path slateDir, Path gameDir, Consumer<String> warn) {
        this.warn = warn;
        background = colour(o, "background", 0xFF161615);
        panel = colour(o, "panel", 0xF0161615);
        border = colour(o, "border", 0xFF33332F);
        track = colour(o, "track", 0xFF1B1B1A);
        text = colour(o, "text", 0xFFECEAE4);
        muted = colour(o, "muted", 0xFFA19F97);
        dim = colour(o, "dim", 0xFF6E6C66);
        // Zero is the "no accent" mark, so an accent written as #00000000 is the same as none.
        accent = colour(o, "accent", 0);

        title = Json.string(o.get("title"), "Minecraft");
        subtitle = Json.string(o.get("subtitle"), "Java Edition {mc}");
        footer = Json.string(o.get("footer"), "{loader}");

        List<String> lines = new ArrayList<>();
        for (Object t : Json.list(o.get("tips"))) {
            if (t instanceof String s && !s.isBlank()) lines.add(s.strip());
        }
        tips = List.copyOf(lines);
        // Anything under 2 s is raised to 2 s, so tips never cycle faster than that.
        tipSeconds = Math.max(2f, Json.number(o.get("tipSeconds"), 6f));
        vignette = clamp01(Json.number(o.get("vignette"), 0.35f));
        imageDim = clamp01(Json.number(o.get("imageDim"), 0f));
        // Limited to 8..160; the default of 40 applies where the key is missing.
        logoHeight = Math.max(8f, Math.min(MAX_LOGO_HEIGHT, Json.number(o.get("logoHeight"), DEFAULT_LOGO_HEIGHT)));

        imageFile = file(Json.string(o.get("image"), ""), slateDir, gameDir);
        logoFile = file(Json.string(o.get("logo"), ""), slateDir, gameDir);
    }

    /**
     * The pack's start-up window, or null where the window is Slate's own: no file, a file that turns it off, or one
     * that cannot be read.
     */
    public static PackWindow read(Path slateDir, Path gameDir, Consumer<String> warn) {
        Path file = slateDir.resolve(FILE);
        if (!Files.isRegularFile(file)) return null;
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A UTF-8 byte order mark survives the read as U+FEFF, so it is dropped before
            // parsing.
            if (!text.isEmpty() && text.charAt(0) == 0xFEFF) text = text.substring(1);
            Map<String, Object> o = Json.object(Json.parse(text));
            // Only a literal false turns the window off; a missing key or any other value keeps it
            // on.
            if (Boolean.FALSE.equals(o.get("enabled"))) return null;
            return new PackWindow(o, slateDir, gameDir, warn);
        } catch (IOException | RuntimeException e) {
            warn.accept("config/slate/" + FILE + " could not be read, the start-up window is Slate's own: " + e.getMessage());
            return null;
        }
    }

    /**
     * A path from the pack: an absolute one as written, else in the game directory where the file is there, else in
     * config/slate/. Null where nothing or no valid path is named.
     */
    private static java.nio.file.Path file(String name, java.nio.file.Path slateDir, java.nio.file.Path gameDir) {
        if (name.isBlank()) return null;
        try {
            // Path.of throws on names the file system rejects; those read as no path at all.
            java.nio.file.Path p = java.nio.file.Path.of(name.strip());
            if (p.isAbsolute()) return p;
            java.nio.file.Path inGame = gameDir.resolve(p);
            // The game directory wins only where the file is there; otherwise config/slate/ is
            // used even if nothing is there, and texture reports it.
            return Files.isRegularFile(inGame) ? inGame : slateDir.resolve(p);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A colour as a pack writes it: #RRGGBB, or with a leading alpha byte. Anything else keeps the window's own. */
    private static int colour(Map<String, Object> o, String key, int fallback) {
        // Every '#' is removed, not only a leading one; a value that is not a string reads as ""
        // and keeps the fallback.
        String v = Json.string(o.get(key), "").strip().replace("#", "");
        try {
            // Six digits get full alpha; eight are taken as given, so "#80FF0000" is red at about
            // half alpha.
            if (v.length() == 6) return 0xFF000000 | Integer.parseUnsignedInt(v, 16);
            if (v.length() == 8) return Integer.parseUnsignedInt(v, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
        return fallback;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** The pack's accent, or the given colour where it gave none. */
    public int accent(int fallback) {
        return accent != 0 ? accent : fallback;
    }

    /** Words with {mc} and {loader} replaced by the real versions. */
    public static String fill(String line, String mc, String loader) {
        return line.replace("{mc}", mc).replace("{loader}", loader).strip();
    }

    /** The tip being shown at this moment, or null: the tips in their order, each for tipSeconds. */
    public String tip(long nanos) {
        if (tips.isEmpty()) return null;
        // The period is truncated to whole nanoseconds, and tipSeconds is at least 2, so the
        // divisor is never zero. At 6 s and three tips, 13 s gives index 2 % 3 = 2.
        return tips.get((int) ((nanos / (long) (tipSeconds * 1_000_000_000f)) % tips.size()));
    }

    /** The whole background: the colour, the picture cropped to fill the window, its dimming, the vignette. */
    public void drawBackground(Gfx gfx, float w, float h) {
        gfx.rect(0, 0, w, h, background);
        if (image()) {
            // Scaled to cover the window and centred, cropping what does not fit, so proportions never bend.
            float s = Math.max(w / imageW, h / imageH);
            float dw = imageW * s, dh = imageH * s;
            gfx.image(imageTex, (w - dw) / 2, (h - dh) / 2, dw, dh, 0f, 0f, 1f, 1f, -1);
            if (imageDim > 0) {
                // The alpha is the only non-zero byte, so the overlay is black; imageDim 0.5 gives
                // alpha 128.
                gfx.rect(0, 0, w, h, Math.round(imageDim * 0xFF) << 24);
            }
        }
        if (vignette > 0) {
            gfx.vignette(w, h, Math.round(vignette * 0xFF) << 24);
        }
    }

    /** Whether the pack's logo could be loaded. */
    public boolean hasLogo() {
        return logo();
    }

    /** The logo's size on screen: no taller than logoHeight or its own height, no wider than maxW, in proportion. */
    public float[] logoSize(float maxW) {
        // The logo is never scaled up past its own height. This is read only after hasLogo is
        // true; otherwise logoH is 0.
        float h = Math.min(logoHeight, logoH);
        float w = logoW * h / logoH;
        if (w > maxW) {
            // Height shrinks by the same factor as width, which keeps the proportions.
            h *= maxW / w;
            w = maxW;
        }
        return new float[] {w, h};
    }

    /** The logo, where the pack sent one, at the given place and size. */
    public void drawLogo(Gfx gfx, float x, float y, float w, float h) {
        if (logo()) {
            gfx.image(logoTex, x, y, w, h, 0f, 0f, 1f, 1f, -1);
        }
    }

    /**
     * The texture is made on first use, so this must run on the thread that owns the GL context.
     * The load is tried once; a failure warns once and is not retried.
     */
    private boolean image() {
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

    /** A picture file as a texture, where it could be read: {texture, width, height}. Otherwise a warning and null. */
    private int[] texture(java.nio.file.Path file, String what) {
        if (file == null) return null;
        try {
            // Every refusal is an IOException so that it reaches the single warning below,
            // carrying its reason.
            if (!Files.isRegularFile(file)) throw new IOException("no such file");
            if (Files.size(file) > MAX_FILE) throw new IOException("larger than 32 MB");
            Picture p = Picture.read(Files.readAllBytes(file));
            if (p == null) throw new IOException("not a picture this window can read (PNG, JPEG, BMP, TGA)");
            if (p.w() > MAX_SIDE || p.h() > MAX_SIDE) throw new IOException("larger than " + MAX_SIDE + " pixels a side");
            return new int[] {p.texture(), p.w(), p.h()};
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            warn.accept("the start-up window's " + what + " (" + file + ") is not shown: " + e.getMessage());
            return null;
        }
    }

    /**
     * The texture is deleted only where one was made. Zeroing keeps a second call from deleting
     * again, and image and logo then report false because the Tried flags stay set.
     */
    public void dispose() {
        if (imageTex != 0) GL32C.glDeleteTextures(imageTex);
        if (logoTex != 0) GL32C.glDeleteTextures(logoTex);
        imageTex = 0;
        logoTex = 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s (picture %s, logo %s, %d tips)", FILE, imageFile, logoFile, tips.size());
    }
}
