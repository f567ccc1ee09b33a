package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import org.jetbrains.annotations.Nullable;

/**
 * Whether Slate restyles JourneyMap's screens and its minimap, and which of JourneyMap's screens is open or being drawn.
 *
 * Each half follows its menu slot and is switched off for the rest of the run once something of it fails.
 */
public final class JourneyMapStyle {
    private static final String MOD = "journeymap";
    private static final String CLASSES = "journeymap.";

    /** The full-screen map. */
    private static final String MAP_SCREEN = "journeymap.client.ui.fullscreen.Fullscreen";
    /** Package of their settings screens. */
    private static final String OPTION_CLASSES = "journeymap.client.ui.option.";

    /** Bits for the two halves, as passed to {@link #failed}. */
    public static final int SCREENS = 1, MINIMAP = 2, BOTH = SCREENS | MINIMAP;

    /**
     * look() may run from more than one thread, so it is synchronized; installed stays false when
     * the loader check throws, and then every hook here stays off.
     */
    private static boolean looked, installed;
    /**
     * Only refresh() writes these; they start false, so nothing is styled before the first
     * refresh.
     */
    private static boolean screens, minimap;
    /** Halves switched off after a failure; they stay off for the rest of the run. */
    private static boolean screensBroken, minimapBroken;
    /** Moves whenever the theme or the styled halves change. Keys the cached JourneyMap theme. */
    private static int revision;
    /** How deep the minimap's drawing is nested right now. */
    private static int minimapDepth;
    /** The minimap has to be rebuilt before it next draws. */
    private static boolean minimapStale;

    /** One of their screens is being drawn. */
    private static boolean screenDrawing;
    /** The open screen was set up for the previous style. */
    private static boolean screenStale;
    /**
     * The last screen classified, compared by identity; seenOurs and seenOptions describe that
     * screen only.
     */
    private static net.minecraft.class_437 seenScreen;
    private static boolean seenOurs;
    private static boolean seenOptions;

    private JourneyMapStyle() {}

    /** Whether JourneyMap is loaded; asked once, then remembered. */
    public static boolean installed() { look(); return installed; }

    private static synchronized void look() {
        if (looked) return;
        try { installed = SlatePlatform.get().isModLoaded(MOD); }
        catch (Exception e) { Slate.LOGGER.warn("[Slate] could not ask whether JourneyMap is installed: {}", e.toString()); }
        looked = true; // A failed check is not asked again.
    }

    /** Hooks the menu slots and the theme up, if JourneyMap is there. */
    public static void init() {
        look();
        if (!installed) return;
        // The slot resolver and both listeners are hooked up only when JourneyMap is loaded;
        // otherwise none of this runs.
        dev.galvimex.slate.core.screen.slot.MenuSlots.resolveWith(JourneyMapStyle::slotOf);
        Theme.onChange(JourneyMapStyle::themeChanged);
        dev.galvimex.slate.core.screen.slot.MenuSlots.onChange(JourneyMapStyle::refresh);

        JourneyMapPreflight.run();
        // The first refresh sets the halves from the current slots; until then both are off.
        refresh();
        // Only with the slate.journeymap.harness system property set.
        if (Boolean.getBoolean("slate.journeymap.harness")) JourneyMapHarness.register();
    }

    // A new theme means the minimap has to be rebuilt before it next draws.
    private static void themeChanged() {
        // Moved even when refresh finds no change in the halves, so the cached JourneyMap theme
        // picks up the new palette.
        revision++;
        // An unstyled minimap draws their own theme, so a palette change does not touch it.
        if (minimap) minimapStale = true;
        refresh();
    }

    /** Works out again which halves are styled, from the menu slots; does nothing unless one of them changed. */
    private static void refresh() {
        // A half that has failed stays false whatever its slot says.
        boolean nowScreens = installed && !screensBroken && dev.galvimex.slate.core.screen.slot.MenuSlots.style("journeymap:fullscreen") == Style.SLATE;
        boolean nowMinimap = installed && !minimapBroken && dev.galvimex.slate.core.screen.slot.MenuSlots.style("journeymap:minimap") == Style.SLATE;
        if (nowScreens == screens && nowMinimap == minimap) return;
        // A change in either direction needs the minimap rebuilt; that happens at the next
        // minimapBegin, not here.
        if (nowMinimap != minimap) minimapStale = true;
        // An open screen of theirs was set up for the other style.
        if (nowScreens != screens && screenOpen()) screenStale = true;
        screens = nowScreens; minimap = nowMinimap;
        revision++;
        Reskin.invalidate();
    }

    /** Rebuilds the minimap for the current style before it draws again. */
    private static void rebuildMinimap() {
        minimapStale = false; // Not retried if the rebuild fails.
        try { JourneyMapTheme.rebuildMinimap(); }
        catch (Throwable t) { Slate.LOGGER.debug("[Slate] JourneyMap's minimap could not be rebuilt for the new style: {}", t.toString()); }
    }

    /** Sets a screen of theirs up again at its current size, for the current style. */
    private static void rebuildScreen(net.minecraft.class_437 s) {
        // Cleared before the call, so a rebuild that throws is not tried again on every frame.
        screenStale = false;
        try { s.method_25410(net.minecraft.class_310.method_1551(), s.field_22789, s.field_22790); }
        catch (Throwable t) { Slate.LOGGER.debug("[Slate] JourneyMap's screen could not be set up again for the new style: {}", t.toString()); }
    }

    /** Whether their screens are restyled. */
    public static boolean screens() { return screens; }
    /** Whether the minimap is restyled. */
    public static boolean minimap() { return minimap; }

    /** Whether their restyled screens are also reached by Reskin: its scope or one of its deny entries can leave them out. */
    public static boolean screensReached() {
        if (!screens) return false;
        dev.galvimex.slate.core.config.CoreConfig c = Slate.config();
        // A null scope counts as reached; "none" matches in any case.
        if (c.reskinScope != null && c.reskinScope.equalsIgnoreCase("NONE")) return false;
        String[] deny = c.reskinDenylist;
        // Null and empty entries are skipped, because startsWith("") is true for every name.
        if (deny != null) for (String d : deny)
            if (d != null && !d.isEmpty() && MAP_SCREEN.startsWith(d)) return false; // Deny entries are class name prefixes.
        return true;
    }

    /** One of their screens is open and restyled, and Reskin is dark. */
    public static boolean screenDark() { return screens && screenOpen() && Reskin.dark(); }

    /** Whether the open screen is one of theirs; the answer is worked out once per screen. */
    private static boolean screenOpen() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_437 s = mc == null ? null : mc.field_1755;
        if (s == null) return false;
        // A new screen object is classified again even if its class is the same.
        if (s != seenScreen) {
            String cls = s.getClass().getName();
            // OPTION_CLASSES starts with CLASSES, so seenOptions is never true without seenOurs.
            seenScreen = s; seenOurs = cls.startsWith(CLASSES); seenOptions = cls.startsWith(OPTION_CLASSES);
        }
        return seenOurs;
    }

    /** Whether the open screen is one of their settings screens. */
    public static boolean optionsOpen() { return screenOpen() && seenOptions; }

    /** Whether what is drawn now is Slate's to paint: inside the minimap the minimap half decides, otherwise an open
     * screen of theirs does, and with none open the minimap half again. */
    public static boolean paints() { return minimapDepth > 0 ? minimap : (screenOpen() ? screenDark() : minimap); }
    /** Inside the minimap's drawing, with the minimap restyled. */
    public static boolean paintsMinimap() { return minimapDepth > 0 && minimap; }
    /** While one of their screens is being drawn, outside the minimap, with the screens restyled and dark. */
    public static boolean paintsScreen() { return screenDrawing && minimapDepth == 0 && screenDark(); }

    /** As a screen starts drawing: a stale screen of theirs is set up again first. */
    public static void screenBegin(net.minecraft.class_437 s) {
        // Checked from the class of s itself, not the cached answer, because s need not be the
        // open screen.
        boolean theirs = s.getClass().getName().startsWith(CLASSES);
        if (theirs && screenStale) rebuildScreen(s);
        screenDrawing = theirs;
    }
    public static void screenEnd() { screenDrawing = false; }

    public static void minimapBegin() {
        // A depth this high was left behind by draws that never ended.
        if (minimapDepth > 4) minimapDepth = 0;
        // Rebuilt only at the outermost begin, never in the middle of a nested draw.
        if (minimapDepth == 0 && minimapStale) rebuildMinimap();
        minimapDepth++;
    }
    /**
     * Never below zero: an end without a begin is ignored.
     */
    public static void minimapEnd() { if (minimapDepth > 0) minimapDepth--; }

    /** Moves whenever the theme or the styled halves change. */
    public static int revision() { return revision; }

    /** The palette of Slate's own style. */
    public static Palette palette() { return Theme.variant(Style.SLATE).palette(); }
    /** The corner radius of Slate's own style. */
    public static int radius() { return Theme.variant(Style.SLATE).radius(); }
    /** A panel colour of Slate's own style, from the given one. */
    public static int panel(int argb) { return Theme.variant(Style.SLATE).panel(argb); }

    /** Switches the given halves off for the rest of the run and logs why. */
    public static void failed(int which, String what, Throwable t) {
        int off = takeOff(which);
        if (off == 0) return; // Those halves were already off.
        Slate.LOGGER.warn("[Slate] JourneyMap's {} its own look: {} failed: {}", keeps(off), what, t.toString());
        // refresh() reads the broken flags, so the half goes off and the revision moves.
        refresh();
    }

    /** Switches the given halves off without logging. */
    static void lacking(int part) { if (takeOff(part) != 0) refresh(); }

    private static int takeOff(int which) {
        // Only halves that were asked for and are not broken yet; with which = BOTH and screens
        // already broken, off is MINIMAP (2).
        int off = ((which & SCREENS) != 0 && !screensBroken ? SCREENS : 0)
                | ((which & MINIMAP) != 0 && !minimapBroken ? MINIMAP : 0);
        screensBroken |= (off & SCREENS) != 0;
        minimapBroken |= (off & MINIMAP) != 0;
        return off;
    }

    static String keeps(int off) {
        // Only called with off not 0; 3 gives "screens and minimap keep", 1 "screens keep", 2
        // "minimap keeps".
        return (off & BOTH) == BOTH ? "screens and minimap keep" : ((off & SCREENS) != 0 ? "screens keep" : "minimap keeps");
    }

    /** Whether a class belongs to JourneyMap. */
    public static boolean owns(String cls) {
        // Reads installed without look(), so this is false until something has called installed()
        // or init().
        return installed && cls.startsWith(CLASSES);
    }

    /** Whether a screen of theirs is restyled. */
    public static boolean restyles(net.minecraft.class_437 screen) { return screens; }

    /** The menu slot a screen of theirs falls under; null for any other screen. */
    @Nullable
    private static String slotOf(net.minecraft.class_437 screen) {
        // Every JourneyMap screen, settings screens included, falls under the fullscreen slot.
        return screen.getClass().getName().startsWith(CLASSES) ? "journeymap:fullscreen" : null;
    }
}
