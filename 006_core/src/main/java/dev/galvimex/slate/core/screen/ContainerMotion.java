package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Locale;

import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Container-open motion.
 *
 * <p>When a slot container opens onto no previous screen, its frame is scaled
 * (pop) or lifted (slide) about the screen centre into rest over the configured
 * duration. Every other transition stays still.
 */
public final class ContainerMotion {

    /** Lower bound of the open-time range. */
    public static final int MIN_MS = 60;
    /** Upper bound of the open-time range. */
    public static final int MAX_MS = 300;
    /** Default open duration. */
    public static final int DEFAULT_MS = 110;

    /** The scale the pop style starts from. */
    private static final float POP_FROM = 0.92f;

    /** Pixels below the centre the slide style starts from. */
    private static final float SLIDE_FROM = 12f;

    /** How a container-open lifts into rest. */
    public enum Style {
        /** No motion. */
        OFF,
        /** Scaled up from a small one, at the centre. */
        POP,
        /** Lifted up from below, at full size. */
        SLIDE;

        /** Parses a config value, snapping anything unrecognised to the default. */
        public static Style parse(@Nullable String name) {
            if (name != null) {
                for (Style s : values()) {
                    if (s.name().equalsIgnoreCase(name.trim())) return s;
                }
            }
            // Null, blank or unknown values all map to POP.
            return POP;
        }

        /** The persisted form. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Test override: where in the animation to hold the open still, 0..1. Negative = off. */
    private static final float HOLD = holdAt();

    /** The screen whose open may animate, or {@code null} when none is armed. */
    @Nullable private static class_437 forScreen;
    private static Style style = Style.OFF;
    private static long startMs = -1L;
    private static int durationMs;
    /** Whether {@link #begin} has pushed the animation matrix this frame. */
    private static boolean pushed;

    /** The screen {@link #begin} pushed for, to match the {@link #end} to it. */
    @Nullable private static class_437 drawing;

    // The frame recorded by begin, reused by the scissor mapping.
    private static float scale = 1f;
    private static float shiftY;
    private static float centreX;
    private static float centreY;
    /** The eased progress, from 0 at the start to 1 at rest. */
    private static float eased = 1f;

    /** The matrix as the frame arrived, before the animation moved it. */
    private static final Matrix4f BEFORE = new Matrix4f();

    /** The matrix with the animation applied - what every panel draws against. */
    private static final Matrix4f MOVED = new Matrix4f();

    /** Whether a {@link #beginSide} is open around the current panel. */
    private static boolean side;
    /** That panel's remaining offset, in pixels. */
    private static float sideX, sideY;

    /** Scratch matrix for {@link #beginSide}. */
    private static final Matrix4f REST = new Matrix4f();

    private ContainerMotion() {}

    /** The test-only hold point, parsed once. */
    private static float holdAt() {
        try {
            String v = System.getProperty("slate.containerOpenAt");
            return v == null ? -1f : class_3532.method_15363(Float.parseFloat(v), 0f, 1f);
        } catch (RuntimeException e) {
            // A malformed property value turns the hold off instead of failing class loading.
            return -1f;
        }
    }

    /**
     * A screen is about to open or close; arm the motion if it is a slot container
     * opening onto nothing, and the config asks for one.
     */
    public static void onScreenChanged(@Nullable class_437 previous, @Nullable class_437 next) {
        if (next == previous) return;
        // Anything that replaces or closes a screen ends the open this was for.
        forScreen = null;
        // Only an open onto no screen animates; switching from one screen to another, or closing,
        // stays still.
        if (previous != null || !(next instanceof class_465)) return;
        Theme theme = Theme.current();
        Style wanted = Style.parse(Slate.config().containerOpen);
        // The configured duration is clamped to 60..300 ms before the theme scales it; a theme
        // returning 0 or less disables the motion.
        int ms = theme.ms(class_3532.method_15340(Slate.config().containerOpenMs, MIN_MS, MAX_MS));
        if (wanted == Style.OFF || ms <= 0) return;
        // The clock starts on the first begin() for this screen.
        forScreen = next;
        style = wanted;
        durationMs = ms;
        // Reset so the clock starts at the first drawn frame, not when the screen was set, which
        // would skip the opening frames.
        startMs = -1L;
    }

    /**
     * Works out where this frame sits in the animation and pushes the animated
     * matrix. Called from {@code render}.
     */
    public static void begin(class_437 screen, class_332 g) {
        // Only the armed screen animates, and only once per frame.
        if (pushed || forScreen != screen) return;
        long now = Clock.nowMs();
        if (startMs < 0L) startMs = now;
        // With a hold point set, t never reaches 1, so the animation stays frozen at that point.
        float t = HOLD >= 0f ? HOLD : (now - startMs) / (float) durationMs;
        if (t >= 1f) {
            // Done: stop animating this screen.
            forScreen = null;
            return;
        }

        float out = 1f - class_3532.method_15363(t, 0f, 1f);
        // Cubic ease-out: at t = 0.5, out = 0.5 and eased = 1 - 0.125 = 0.875.
        eased = 1f - out * out * out;
        // For pop at eased 0.875 the scale is 0.92 + 0.08 * 0.875 = 0.99.
        scale = style == Style.POP ? class_3532.method_16439(eased, POP_FROM, 1f) : 1f;
        shiftY = style == Style.SLIDE ? (1f - eased) * SLIDE_FROM : 0f;

        // The motion is about the screen centre.
        centreX = screen.field_22789 / 2f;
        centreY = screen.field_22790 / 2f;

        // Push the animated matrix for this frame's draw calls.
        BEFORE.set(g.method_51448().method_23760().method_23761());
        g.method_51448().method_22903();
        // Translate to the centre, scale, and translate back, so scaling is about the centre;
        // shiftY is added only on the way in, so the slide offset is not scaled.
        g.method_51448().method_46416(centreX, centreY + shiftY, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51448().method_46416(-centreX, -centreY, 0f);
        MOVED.set(g.method_51448().method_23760().method_23761());

        pushed = true;
        drawing = screen;
    }

    /** Pops the matrix pushed by {@link #begin}. */
    public static void end(class_437 screen, class_332 g) {
        if (!pushed || drawing != screen) return;
        // A panel left open here would carry its offset into every later frame.
        if (side) endSide(g);
        pushed = false;
        drawing = null;
        // Pops after endSide so the side panel's push comes off the stack first.
        g.method_51448().method_22909();
    }

    /**
     * Offsets the panel about to draw by {@code (dx, dy)} times the remaining
     * travel, in the frame from before the animation moved it. Close with
     * {@link #endSide}.
     */
    public static void beginSide(class_332 g, int dx, int dy, float travel) {
        // Requires an active begin and does not nest; a second call before endSide is ignored.
        if (!pushed || side) return;
        // A negative travel counts as 0; the offset shrinks to 0 as the animation eases into rest.
        float left = (1f - eased) * Math.max(0f, travel);
        sideX = dx * left;
        sideY = dy * left;

        // Undo this frame's animation to find what was applied on top of it, then
        // rebuild the matrix from the unanimated one plus the side offset.
        REST.set(MOVED).invert().mul(g.method_51448().method_23760().method_23761());
        g.method_51448().method_22903();
        g.method_51448().method_23760().method_23761().set(BEFORE).translate(sideX, sideY, 0f).mul(REST);
        side = true;
    }

    /** Ends {@link #beginSide}. No-op when none is open. */
    public static void endSide(class_332 g) {
        if (!side) return;
        side = false;
        g.method_51448().method_22909();
    }

    /** Whether a container is animating right now. */
    public static boolean active() {
        return pushed;
    }

    /** The backdrop's opacity: the eased progress while animating, 1 otherwise. */
    public static float backdropAlpha() {
        return pushed ? eased : 1f;
    }

    /**
     * Starts drawing the backdrop in the frame's matrix from before the animation
     * moved it. Pair with {@link #endBackdrop}.
     */
    public static void beginBackdrop(class_332 g) {
        if (!pushed) return;
        g.method_51448().method_22903();
        g.method_51448().method_23760().method_23761().set(BEFORE);
    }

    /** Ends {@link #beginBackdrop}. */
    public static void endBackdrop(class_332 g) {
        if (pushed) g.method_51448().method_22909();
    }

    /** A raw GUI x-coord mapped into the animated frame, for scissors. */
    public static int scissorX(int x) {
        if (!pushed) return x;
        // Inside a side panel only its offset applies, matching the matrix set in beginSide.
        return side ? Math.round(x + sideX) : Math.round(centreX + (x - centreX) * scale);
    }

    /** A raw GUI y-coord mapped into the animated frame, for scissors. */
    public static int scissorY(int y) {
        if (!pushed) return y;
        // Same mapping as the matrix: scaled about the centre, then lifted by shiftY.
        return side ? Math.round(y + sideY) : Math.round(centreY + shiftY + (y - centreY) * scale);
    }
}
