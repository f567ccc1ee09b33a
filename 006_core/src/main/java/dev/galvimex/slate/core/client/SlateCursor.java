package dev.galvimex.slate.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The pointer Slate hands to the window while a screen is up.
 *
 * <p>It draws an arrow in the scheme's own ink, and {@link Style#SYSTEM leaves the system pointer
 * alone} when the config asks for that.</p>
 */
public final class SlateCursor {

    /** Which pointer to show over a screen. */
    public enum Style {
        /** The system pointer, untouched. */
        SYSTEM,
        /** An arrow in Slate's own scheme, filled with its text colour. */
        SLATE,
        /** Slate's, painted in the theme's accent ink. */
        ACCENT;

        /** Reads a config value, ignoring case and surrounding space; anything unknown is {@link #SYSTEM}. */
        public static Style parse(@Nullable String value) {
            if (value != null) {
                for (Style style : values()) {
                    if (style.name().equalsIgnoreCase(value.trim())) return style;
                }
            }
            return SYSTEM;
        }

        /** Lowercase, for a file. */
        public String key() { return this.name().toLowerCase(Locale.ROOT); }

        /** What the config screen calls it. */
        public class_2561 title() { return class_2561.method_43471("slate.cursor." + this.key()); }
    }

    /** One cell per character, filled with {@code F}, edged with {@code O}, clear otherwise. The tip
     *  at the top left is the hotspot, where a click lands. */
    private static final String[] ARROW = {
        "O", "OO", "OFO", "OFFO", "OFFFO", "OFFFFO", "OFFFFFO", "OFFFFFFO",
        "OFFFFFFFO", "OFFFFFFFFO", "OFFFFFFFFFO", "OFFFFFFOOOOO", "OFFFOFFO",
        "OFFOOFFO", "OFO  OFFO", "OO   OFFO", "O     OFFO", "      OFFO", "       OO"
    };
    /**
     * ART_W matches the longest row of ARROW and sets the image width.
     */
    private static final int ART_W = 12;
    private static final int ART_H = ARROW.length;

    /** A faint shadow cast one cell down and right of the arrow. */
    private static final int SHADOW = 0x66000000;

    /** The pointer it made and what it was made for, so it is rebuilt only when that changes, and
     *  whether it is currently set on the window. */
    private static long cursor;
    private static String made = "";
    private static boolean set;

    private SlateCursor() {}

    /** Watches the screens that open and the palette that changes underneath them. */
    static void init() {
        SlateEvents.SCREEN_OPENED.register((Consumer<class_437>) SlateCursor::apply);
        SlateEvents.SCREEN_INIT_POST.register((Consumer<class_437>) SlateCursor::apply);
        Theme.onChange(() -> {
            // Theme changes may arrive off the render thread, where GLFW calls are not allowed, so
            // those are skipped.
            if (RenderSystem.isOnRenderThread()) apply(class_310.method_1551().field_1755);
        });
    }

    /** The pointer the config names — {@link Style#SYSTEM} until it says otherwise. */
    public static Style style() {
        return Style.parse(Slate.config().cursor);
    }

    /**
     * Shows what should be shown: Slate's pointer over every screen while the config asks for it, the
     * system's otherwise.
     */
    private static void apply(@Nullable class_437 screen) {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) return;

        var window = mc.method_22683().method_4490();
        Style style = style();

        // With no screen or the system style, the window goes back to the default pointer; the
        // made pointer is kept for reuse.
        if (style == Style.SYSTEM || screen == null) {
            if (set) {
                GLFW.glfwSetCursor(window, 0L);
                set = false;
            }
            return;
        }

        Palette palette = Theme.variant(dev.galvimex.slate.core.screen.slot.Style.SLATE).palette();
        int fill = style == Style.ACCENT ? palette.accentInk() : palette.text();
        int outline = palette.bg();
        // One art cell per two units of GUI scale, never below one pixel; at scale 3 the integer
        // division gives 1, at scale 4 it gives 2.
        int px = Math.max(1, (int) Math.round(mc.method_22683().method_4495()) / 2);
        String want = style + "/" + Integer.toHexString(fill) + "/" + Integer.toHexString(outline) + "/" + px;

        // The pointer is rebuilt only when style, either colour or cell size changes; a palette
        // change alone forces a new image through this key.
        if (cursor == 0L || !want.equals(made)) {
            long next = create(fill, outline, px);
            // If the window refuses the new pointer, the old one and its key stay as they were, so
            // the next call tries again.
            if (next == 0L) return;
            long old = cursor;
            cursor = next;
            made = want;
            // The new handle has not been given to the window yet, so it must be set below before
            // the old one is destroyed.
            set = false;
            if (old != 0L) GLFW.glfwDestroyCursor(old);
        }
        if (!set) {
            GLFW.glfwSetCursor(window, cursor);
            set = true;
        }
    }

    private static long create(int fill, int outline, int px) {
        // one cell of padding right and below, where the shadow falls
        int w = (ART_W + 1) * px;
        int h = (ART_H + 1) * px;
        // Four bytes per pixel in RGBA order, as GLFW expects; with px 2 that is 26 by 40 pixels.
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int ax = (x / px);
                    int ay = (y / px);
                    int argb = colour(ax, ay, fill, outline);
                    // A clear cell takes the shadow when the cell one up and left of it is
                    // painted, so the arrow casts one cell down and right; the extra padding row
                    // and column give that shadow room.
                    if (argb == 0 && colour(ax - 1, ay - 1, fill, outline) != 0) argb = SHADOW;
                    pixels.put((byte) Colors.red(argb)).put((byte) Colors.green(argb))
                        .put((byte) Colors.blue(argb)).put((byte) Colors.alpha(argb));
                }
            }
            pixels.flip();
            GLFWImage image = GLFWImage.malloc(stack);
            image.set(w, h, pixels);
            // The hotspot at 0,0 is the arrow's tip.
            long handle = GLFW.glfwCreateCursor(image, 0, 0);
            if (handle == 0L) Slate.LOGGER.warn("[Slate] the window could not take Slate's pointer: the system's stays");
            return handle;
        } finally {
            // The pixel buffer is freed here whether or not the pointer was created.
            MemoryUtil.memFree(pixels);
        }
    }

    private static int colour(int x, int y, int fill, int outline) {
        // Rows are shorter than ART_W, so anything past a row's end, or outside the art, counts as
        // clear.
        if (x < 0 || y < 0 || y >= ART_H || x >= ARROW[y].length()) return 0;
        return switch (ARROW[y].charAt(x)) {
            case 'F' -> Colors.withAlpha(fill, 0xFF);
            case 'O' -> Colors.withAlpha(outline, 0xFF);
            default -> 0;
        };
    }
}
