package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The painted background behind the menus when no world is loaded, and the
 * tint veil over it.
 *
 * <p>Slate draws nothing from this class itself: a {@link Painter} registers via
 * {@link #painter}. With no painter registered, or one throwing, or the kind set
 * to {@link Kind#OFF}, the menus keep their classic fills.
 */
public final class MenuBackdrop {

    /** The veil's top gradient stop. */
    private static final int VEIL_TOP = 0x07080B;

    /** The veil's bottom gradient stop. */
    private static final int VEIL_BOTTOM = 0x191715;
    /**
     * Out of 255, so the veil is nearly opaque.
     */
    private static final int VEIL_ALPHA = 240;

    /** The vignette's strength. */
    private static final float VEIL_VIGNETTE = 0.45f;

    /** The painter, once one registers. */
    @Nullable private static volatile Painter painter;

    /** Set after a failure so a broken scene costs one log line, not one per frame. */
    private static volatile boolean failed;

    /**
     * How many suspensions are open. A count rather than a flag so nested calls
     * unwind correctly; while it is raised every menu keeps its classic fills.
     */
    private static int suspended;

    // =========================================================================
    // Kinds
    // =========================================================================

    /** Which backdrop the menus paint. */
    public enum Kind {
        /** The sky scene. */
        SKY("sky"),
        /** The title scene. */
        TITLE("title"),
        /** No painted region: menus keep their classic fill. */
        OFF("off");

        private final String id;

        Kind(final String id) {
            this.id = id;
        }

        /** The persisted form. */
        public String id() {
            return id;
        }

        /** The translated name of this option. */
        public class_2561 title() {
            return class_2561.method_43471("slate.menu_background." + id);
        }

        /** Parses the persisted form, snapping anything unknown to the default. */
        public static Kind of(@Nullable String id) {
            if (id != null) {
                String key = id.trim().toLowerCase(Locale.ROOT);
                for (Kind k : values()) {
                    if (k.id.equals(key)) return k;
                }
            }
            // Null, blank or unknown values map to SKY.
            return SKY;
        }
    }

    // =========================================================================
    // The painter seam
    // =========================================================================

    /**
     * Paints a backdrop over the whole GUI, in the GUI's own coordinates. Return
     * {@code false} to decline, which leaves the menu on its classic fill.
     */
    @FunctionalInterface
    public interface Painter {
        /**
         * @param kind          which backdrop is wanted
         * @param g             the frame
         * @param width         backdrop width in GUI pixels
         * @param height        backdrop height in GUI pixels
         * @param partialTick   the frame's interpolation, for animated scenes
         * @return whether a backdrop was drawn
         */
        boolean paint(Kind kind, class_332 g, int width, int height, float partialTick);
    }

    /** Registers (or, given {@code null}, removes) the painter Slate draws from. */
    public static void painter(@Nullable Painter p) {
        painter = p;
    }

    /** Switches the painted menu backgrounds off until a matching {@link #resume}. */
    public static void suspend() {
        // Not synchronized or volatile, so suspend and resume are expected on the render thread.
        suspended++;
    }

    /** Ends a matching {@link #suspend}. */
    public static void resume() {
        // Extra resume calls stop at zero, so the count never goes negative.
        if (suspended > 0) suspended--;
    }

    // =========================================================================
    // Queries
    // =========================================================================

    /** The configured kind. */
    public static Kind kind() {
        return Kind.of(Slate.config().menuBackground);
    }

    /**
     * Whether this frame should paint a backdrop at all: there must be a painter,
     * it must not have faulted or be suspended, the kind must not be off, and no
     * world may be loaded.
     */
    public static boolean active() {
        // Checked first so the world and screen lookups are skipped when no painter can draw.
        if (painter == null || failed || suspended > 0 || kind() == Kind.OFF) return false;
        class_310 mc = class_310.method_1551();
        // field_1687 non-null means a world is loaded; a world behind the menu replaces the
        // backdrop.
        return mc.field_1687 == null && !Reskin.leftToOther(mc.field_1755);
    }

    /** Whether the backdrop is active and of the given kind. */
    public static boolean active(Kind kind) {
        return active() && kind() == kind;
    }

    /** Whether something is drawn behind the GUI: a loaded world or the painted backdrop. */
    public static boolean worldBehind() {
        // Also true when a world is loaded but no painter is registered.
        return class_310.method_1551().field_1687 != null || active();
    }

    // =========================================================================
    // The veil
    // =========================================================================

    /** Whether the veil is worth drawing: over the painted backdrop, and not the vanilla look. */
    public static boolean veiled() {
        return active() && !Theme.current().isVanilla();
    }

    /** Draws the veil: a vertical gradient over the region and a vignette around it. */
    public static void drawVeil(class_332 g, int x, int y, int w, int h) {
        SlateDraw.vgradient(g, x, y, w, h,
                Colors.withAlpha(VEIL_TOP, VEIL_ALPHA), Colors.withAlpha(VEIL_BOTTOM, VEIL_ALPHA));
        SlateDraw.vignette(g, x, y, w, h, VEIL_VIGNETTE);
    }

    /**
     * Returns a fixed translucent colour halfway between the veil's stops; the
     * argument is ignored.
     *
     * @param overWorld the floor colour, unused
     */
    @Deprecated
    public static int veil(int overWorld) {
        // The same stops and alpha as VEIL_TOP, VEIL_BOTTOM and VEIL_ALPHA, blended at 0.5.
        return Colors.withAlpha(Colors.lerp(0xFF07080B, 0xFF191715, 0.5f), 240);
    }

    // =========================================================================
    // The dispatch
    // =========================================================================

    /**
     * Paints the configured backdrop, if a painter is registered and wants the
     * region. Returns whether anything was drawn.
     */
    public static boolean paint(class_332 g, int width, int height, float partialTick) {
        Painter p = painter;
        // Mirrors active() except the world and screen checks, which callers make before
        // dispatching.
        if (p == null || failed || suspended > 0) return false;
        Kind kind = kind();
        // The painter is never asked to paint OFF.
        if (kind == Kind.OFF) return false;
        try {
            return p.paint(kind, g, width, height, partialTick);
        } catch (RuntimeException | LinkageError e) {
            // A broken scene must not take the menu with it: log once and leave
            // every screen on its classic fill.
            failed = true;
            Slate.LOGGER.error("[Slate] the scene behind the menus failed; "
                    + "menus draw their own backgrounds for the rest of the session", e);
            return false;
        }
    }

    private MenuBackdrop() {}
}
