package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3304;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_4013;

import org.jetbrains.annotations.Nullable;

/**
 * The on-screen info overlay: entry point and frame pump.
 *
 * <p>The block is scaled to fit the window from the user's size preference and the live
 * GUI scale, and is re-measured on a fixed cadence so a GUI-scale or layout change settles
 * on its own. The whole block slides and fades in/out, and docks against a corner.
 *
 * <p>The readings are spread over a few fixed intervals so the HUD costs little on a
 * normal frame.
 */
public final class InfoHud {

    /** Toggle the HUD on or off (rebindable, unbound by default). */
    public static final class_304 TOGGLE_KEY = new class_304(
            "key.slate_infohud.toggle", class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(), "key.categories.slate");

    /** Toggle between the full and compact modes. */
    public static final class_304 MODE_KEY = new class_304(
            "key.slate_infohud.mode", class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(), "key.categories.slate");

    /** How far the block slides in from its corner, in its own pixels (scaled by the fit factor). */
    private static final float SLIDE = 6f;

    /** At or below this asked size, the block is also kept to a share of the window height. */
    private static final double USUAL_SCALE = 0.76;

    private static boolean initialised;
    private static boolean failed;
    /** Whether the resource-reload listener has been attached. */
    private static boolean listening;
    /** Whether the overlay ran a frame recently (gates turning it off). */
    private static boolean running;
    /** Whether the game's own HUD was hidden on the last frame (so "show" can snap in). */
    private static boolean hudHidden;
    /** Whether the connected world changed, so per-world state can be dropped. */
    private static volatile boolean worldChanged;

    /** When each reading was last taken, in ms. */
    private static long placeAtMs;
    private static long worldAtMs;
    private static long slowAtMs;
    private static long layoutAtMs;
    private static long measuredAtMs;
    private static long lastFrameNanos;
    /** Flips on every world batch; passed on to the game readings. */
    private static boolean frameRateTurn;

    /** The revision this layout was measured for; a change re-measures at once. */
    private static int seenRevision = -1;
    @Nullable private static Theme seenTheme;
    @Nullable private static InfoHudConfig.Mode seenMode;

    private static final Smooth ALPHA = new Smooth();
    private static final Smooth EDGE_X = new Smooth();
    private static final Smooth EDGE_Y = new Smooth();
    static final Smooth RAM_BAR = new Smooth();
    static final Smooth RAM_GHOST = new Smooth();
    static final Smooth VRAM_BAR = new Smooth();

    /** The screen boxes the overlay must keep clear of. */
    private static final Rects TAKEN = new Rects();
    /** The resolved left/top slot, filled by {@link HudPlacement}. */
    private static final int[] SPOT = new int[2];

    // Where the block last sat, so placement can keep it there.
    private static int lastSpotX = -1;
    private static int lastSpotY = -1;
    private static InfoHudConfig.Corner corner = InfoHudConfig.Corner.TOP_LEFT;
    /** The draw size of one of the overlay's own pixels, in GUI units. */
    private static float unit = 1f;

    private static boolean painting;
    @Nullable private static InfoHudConfig config;

    private static final Runnable PAINT = InfoHud::paintGuarded;

    static {
        ALPHA.snap(0f);
    }

    private InfoHud() {
    }

    /** Register the keybinds, the config, the render hooks, and the diagnostics. */
    public static synchronized void init() {
        // Synchronised and flagged, so a second call registers nothing twice.
        if (initialised) {
            return;
        }
        initialised = true;
        InfoHudConfig.file();
        SlateKeys.register(TOGGLE_KEY);
        SlateKeys.register(MODE_KEY);
        SlateEvents.CLIENT_TICK_END.register(InfoHud::tick);
        SlateEvents.HUD_RENDER.register(InfoHud::render);
        // A new world has new readings, so everything accumulated or cached against the
        // last one is forgotten.
        SlateEvents.CLIENT_JOINED_SERVER.register(() -> worldChanged = true);
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> worldChanged = true);
        InfoHudSettings.init();
        InfoHudHarness.init();
    }

    /** Switch the overlay between on and off. */
    public static void toggle() {
        InfoHudConfig cfg = InfoHudConfig.get();
        cfg.enabled = !cfg.enabled;
        InfoHudConfig.save();
    }

    /** Switch between the full and compact modes. */
    public static void cycleMode() {
        InfoHudConfig cfg = InfoHudConfig.get();
        cfg.mode = (cfg.mode() == InfoHudConfig.Mode.FULL ? InfoHudConfig.Mode.COMPACT
                : InfoHudConfig.Mode.FULL).name();
        InfoHudConfig.save();
    }

    /** Client tick: handle the keybinds, then drive the latency probe and the tick readings. */
    private static void tick() {
        class_310 mc = class_310.method_1551();
        // Every queued press is taken, so several presses in one tick all toggle.
        while (TOGGLE_KEY.method_1436()) {
            toggle();
        }
        while (MODE_KEY.method_1436()) {
            cycleMode();
        }
        InfoHudConfig cfg = InfoHudConfig.get();
        // Disabled or broken: the probe is stopped and nothing else runs.
        if (!cfg.enabled || failed) {
            LatencyProbe.want(false);
            return;
        }
        // While the game HUD is hidden or there is no world, the frame timing is interrupted.
        if (mc.field_1690.field_1842 || mc.field_1687 == null) {
            FrameTimes.interrupt();
        }
        // The probe only runs while latency is shown and the overlay is visible.
        LatencyProbe.want(cfg.latency && !mc.field_1690.field_1842 && wanted(mc, cfg));
        LatencyProbe.tick();
        HudReadings.tick(mc, cfg);
    }

    /** Whether the overlay has anything to draw onto: enabled, in a world, with the debug screen closed. */
    private static boolean wanted(class_310 mc, InfoHudConfig cfg) {
        return cfg.enabled && mc.field_1724 != null && mc.field_1687 != null && !mc.method_53526().method_53536();
    }

    private static void render(class_332 g, float partialTick) {
        if (failed) {
            return;
        }
        InfoHudConfig cfg = InfoHudConfig.get();
        // The overlay keeps drawing after it is disabled until the fade-out reaches near zero.
        if (!cfg.enabled && ALPHA.value <= 0.01f) {
            // Faded fully out: interrupt the frame timing once, then go idle.
            if (running) {
                running = false;
                FrameTimes.interrupt();
                ALPHA.snap(0f);
            }
            return;
        }
        try {
            long began = InfoHudHarness.PROFILE ? InfoHudHarness.began() : 0L;
            frame(g, class_310.method_1551(), cfg);
            if (InfoHudHarness.PROFILE) {
                InfoHudHarness.ended(began);
            }
        } catch (RuntimeException e) {
            // Any runtime failure stops the overlay for the rest of the session; both tick and
            // render check this flag.
            failed = true;
            SlateMenu.LOGGER.error("[Slate Menu] drawing the info overlay failed; it is off for this session", e);
        }
    }

    private static void frame(class_332 g, class_310 mc, InfoHudConfig cfg) {
        long nanos = System.nanoTime();
        long millis = class_156.method_658();
        running = true;

        if (worldChanged) {
            // The flag is set from join and leave events and handled here on the render frame.
            worldChanged = false;
            FrameTimes.reset();
            LatencyProbe.reset();
            HudReadings.forget();
            lastSpotX = -1;
            lastSpotY = -1;
        }

        // Follow the game HUD: while it is hidden, draw nothing.
        if (mc.field_1690.field_1842) {
            // The flag is read on the next shown frame, so the overlay appears or disappears at
            // once instead of fading.
            hudHidden = true;
            return;
        }

        // Only a frame with the overlay enabled is recorded.
        if (cfg.enabled) {
            FrameTimes.frame(nanos);
        }

        // The first frame assumes about 16 ms, and a long gap is capped at 100 ms so a stall does
        // not jump every ease to its end in one step.
        float dt = lastFrameNanos == 0L ? 16f : Math.min(100f, (nanos - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = nanos;
        Theme theme = Theme.variant(Theme.globalStyle());
        float motion = theme.motion();
        // Exponential easing toward the target, independent of frame rate: with motion 1 and dt 16
        // ms, quick moves about 20% of the remaining distance and easy about 9.5%. Motion at or
        // below zero makes every ease snap.
        float quick = motion <= 0f ? 1f : 1f - (float) Math.exp(-dt / (70f * motion));
        float easy = motion <= 0f ? 1f : 1f - (float) Math.exp(-dt / (160f * motion));

        // Show / hide, and a snap instead of a crossfade when the size flips.
        boolean shown = wanted(mc, cfg);
        InfoHudConfig.Mode mode = cfg.mode();
        // Only a real flip counts; the first frame has no previous mode, so it never forces a
        // snap.
        boolean otherSize = seenMode != null && seenMode != mode;
        seenMode = mode;
        if (hudHidden) {
            hudHidden = false;
            // Coming back from a hidden game HUD, the block appears or disappears at once instead
            // of fading.
            ALPHA.snap(shown ? 1f : 0f);
        } else if (otherSize && motion > 0f) {
            // Restarting the fade from zero hides the block while it jumps between the two sizes.
            ALPHA.snap(0f);
        }
        ALPHA.to(shown ? 1f : 0f);
        float alpha = ALPHA.step(quick);
        // Below this alpha nothing is visible, so the rest of the frame, including layout, is
        // skipped.
        if (alpha <= 0.01f || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        class_327 font = mc.field_1772;
        config = cfg;

        // Drop the baked text after every resource reload.
        if (!listening) {
            // Set before attaching so the listener is added at most once, even when the resource
            // manager cannot take one.
            listening = true;
            if (mc.method_1478() instanceof class_3304 reloadable) {
                reloadable.method_14477((class_4013) manager -> BakedText.reloaded());
            }
        }

        // A config revision, a theme change or a mode flip zeroes every reading timestamp, so all
        // readings and the layout are retaken on this same frame.
        boolean changed = seenRevision != InfoHudConfig.revision() || seenTheme != theme || otherSize;
        if (changed) {
            seenRevision = InfoHudConfig.revision();
            seenTheme = theme;
            layoutAtMs = 0L;
            slowAtMs = 0L;
            worldAtMs = 0L;
            placeAtMs = 0L;
        }
        if (millis - placeAtMs >= 100L) {
            placeAtMs = millis;
            HudReadings.place(mc, font, cfg);
        }
        if (millis - worldAtMs >= 250L) {
            worldAtMs = millis;
            frameRateTurn = !frameRateTurn;
            HudReadings.world(mc, font, cfg);
            // The frame-rate reading is asked to refresh on every other world batch, so about
            // every 500 ms, or at once after a change.
            HudReadings.game(mc, font, cfg, nanos, millis, frameRateTurn || changed);
        }
        if (millis - slowAtMs >= 1000L) {
            slowAtMs = millis;
            HudReadings.slow(mc, font, cfg, nanos, millis);
        }
        // Every two seconds, re-measure the glyphs and drop the baked strings.
        if (millis - measuredAtMs >= 2000L) {
            measuredAtMs = millis;
            Seg.remeasure(font);
            BakedText.invalidate();
        }

        // The scale the game draws at, read live so a GUI-scale change lands on the same
        // pixels.
        class_1041 window = mc.method_22683();
        double guiScale = Math.max(1.0, window.method_4495());
        int sw = g.method_51421();
        int sh = g.method_51443();

        // A 1.1 s pulse for the look to breathe with; still when motion is off.
        float pulse = motion <= 0f ? 0f
                : 0.5f + 0.5f * class_3532.method_15374((millis % 1100L) / 1100f * (float) (Math.PI * 2));
        HudLook.begin(theme, cfg, font, alpha, cfg.corner().right, pulse);

        // The fit is re-measured at most four times a second and the edges eased onto it.
        if (millis - layoutAtMs >= 250L) {
            layoutAtMs = millis;
            layout(mc, cfg, window, guiScale, sw, sh, millis, changed);
        }

        // Ease the memory bars toward the latest readings.
        RAM_BAR.to(HudReadings.ramUsed);
        RAM_GHOST.to(HudReadings.ramAllocated);
        VRAM_BAR.to(HudReadings.vramUsed);
        RAM_BAR.step(easy);
        RAM_GHOST.step(easy);
        VRAM_BAR.step(easy);

        // Advance the look's own easing.
        HudLook.step(cfg, quick, easy);

        int width = HudLook.width();
        int height = HudLook.height();
        float edgeX = EDGE_X.step(easy);
        float edgeY = EDGE_Y.step(easy);

        // A block only a few pixels across has nothing to show, so it is not drawn.
        if (width <= 4 || height <= 4) {
            return;
        }
        // At alpha 1 the slide is zero; at alpha 0 it is 6 overlay pixels, for example 6 * 1.5 = 9
        // GUI units when unit is 1.5.
        float slide = (1f - alpha) * SLIDE * unit;
        // The slide pulls the block out toward its own screen edge as it fades.
        float x = corner.right ? edgeX - width * unit + slide : edgeX - slide;
        float y = corner.bottom ? edgeY - height * unit : edgeY;

        // The origin is snapped to whole real pixels.
        HudCanvas.begin(g, font, (float) (Math.round(x * guiScale) / guiScale),
                (float) (Math.round(y * guiScale) / guiScale), unit);
        // Only while this flag is set does the deferred paint draw; a paint run outside this frame
        // returns without drawing.
        painting = true;
        try {
            batch(g);
        } finally {
            painting = false;
            HudCanvas.end();
        }
    }

    /**
     * Queue the whole block as a deferred draw, with profiling markers around it.
     */
    private static void batch(class_332 g) {
        if (InfoHudHarness.PROFILE) {
            InfoHudHarness.part(0);
        }
        // The block is queued for later drawing, so the paint reads the config saved in a static
        // field rather than a local.
        g.method_51741(PAINT);
        if (InfoHudHarness.PROFILE) {
            InfoHudHarness.part(3);
        }
    }

    /**
     * Fit the block to the window and the neighbouring boxes, and settle it into its slot.
     */
    private static void layout(class_310 mc, InfoHudConfig cfg, class_1041 window, double guiScale,
            int sw, int sh, long millis, boolean changed) {
        // The scale the user asked for, in real pixels, so it reads the same at any GUI scale.
        int wanted = (int) Math.max(1, Math.round(class_3532.method_15350(cfg.scale, 0.5, 2.0) * guiScale));
        // Measuring gets a width budget of 40% of the window width, in overlay pixels.
        HudLook.measure(cfg, (int) (window.method_4489() * 0.4 / wanted), changed);
        int w = HudLook.targetWidth;
        int h = HudLook.targetHeight;
        int pixels = wanted;
        if (cfg.scale <= USUAL_SCALE) {
            // At the usual size, shrink until it takes at most 40% of the window height.
            for (; pixels > 2 && h * pixels > window.method_4506() * 0.4; pixels--) {
            }
        }
        // Never wider than 60% or taller than 72% of the window.
        for (; pixels > 1 && (w * pixels > window.method_4489() * 0.6 || h * pixels > window.method_4506() * 0.72);
                pixels--) {
        }

        // Step the size down from the largest until the placer finds a free slot.
        InfoHudConfig.Corner chosen = cfg.corner();
        HudNeighbours.collect(TAKEN, mc, sw, sh, millis);
        // Another corner makes the remembered slot meaningless, so placement starts fresh.
        if (chosen != corner) {
            lastSpotX = -1;
            lastSpotY = -1;
        }
        // The smallest size tried: half the GUI scale, rounded up.
        int largest = pixels;
        // For example, GUI scale 3 gives ceil(1.5) = 2; least never exceeds largest, so the loop
        // runs at least once.
        int least = Math.min(largest, Math.max(1, class_3532.method_15384(guiScale / 2)));
        int gw = 0;
        int gh = 0;
        boolean free = false;
        // The loop's final decrement runs even after a free slot is found, but unit, gw and gh
        // were set before it and still belong to the size that fit.
        for (pixels = largest; pixels >= least && !free; pixels--) {
            unit = (float) (pixels / guiScale);
            gw = class_3532.method_15386(w * unit);
            gh = class_3532.method_15386(h * unit);
            free = HudPlacement.solve(chosen, gw, gh, sw, sh, TAKEN, lastSpotX, lastSpotY, SPOT);
        }
        // When least equals largest, that single size was already tried and placed, so it is kept.
        if (!free && least < largest) {
            // No size left fits a free slot whole, so take the largest one and let the
            // placer settle it as best it can.
            unit = (float) (largest / guiScale);
            gw = class_3532.method_15386(w * unit);
            gh = class_3532.method_15386(h * unit);
            HudPlacement.solve(chosen, gw, gh, sw, sh, TAKEN, lastSpotX, lastSpotY, SPOT);
        }
        // A corner on the right or bottom is tracked by its far edge, so a change in size grows
        // the block away from the screen edge.
        float edgeX = chosen.right ? (float) (SPOT[0] + gw) : SPOT[0];
        float edgeY = chosen.bottom ? (float) (SPOT[1] + gh) : SPOT[1];

        // It eases from where it was, unless the settings changed or it moved to another
        // side of the screen.
        if (changed || chosen.right != corner.right || chosen.bottom != corner.bottom) {
            EDGE_X.snap(edgeX);
            EDGE_Y.snap(edgeY);
        }
        corner = chosen;
        lastSpotX = SPOT[0];
        lastSpotY = SPOT[1];
        EDGE_X.to(edgeX);
        EDGE_Y.to(edgeY);
    }

    /** The deferred paint; a failure turns the overlay off for the session. */
    private static void paintGuarded() {
        try {
            InfoHudConfig cfg = config;
            // The paint can run after the frame that queued it has ended; it then draws nothing.
            if (!painting || cfg == null) {
                return;
            }
            if (InfoHudHarness.PROFILE) {
                InfoHudHarness.part(1);
            }
            HudLook.paint(cfg);
            if (InfoHudHarness.PROFILE) {
                InfoHudHarness.part(2);
            }
        } catch (RuntimeException e) {
            failed = true;
            SlateMenu.LOGGER.error("[Slate Menu] drawing the info overlay failed; it is off for this session", e);
        }
    }
}
