package dev.galvimex.slate.core.compat.xaero;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's framed panel drawn where Xaero's Minimap and World Map draw theirs.
 *
 * <p>Correct even when it can do nothing: when neither map is installed every question answers
 * "leave it alone" and no Xaero class is ever linked.
 */
public final class XaeroStyle {

    // Asked by mod id, never by class: the mod ids the minimap ships under.
    private static final String[] MINIMAP_MODS = {
            "xaerominimap", "xaerominimapfair", "xaerobetterpvp", "xaerobetterpvpfair"};
    private static final String WORLD_MAP_MOD = "xaeroworldmap";

    // Their own class packages, from which a screen's owner is read by name. What is not theirs
    // is not touched.
    private static final String CLASSES = "xaero.";
    private static final String WORLD_MAP_CLASSES = "xaero.map.";
    // Neither map: their shared library, answered by the map whose screen opened last.
    private static final String LIBRARY_CLASSES = "xaero.lib.";

    private static boolean looked;
    private static boolean minimapInstalled;
    private static boolean worldMapInstalled;

    // Cached answers, recomputed when the theme or the slots change.
    private static boolean minimap;
    private static boolean worldMap;

    public static final int MINIMAP = 1;
    public static final int WORLD_MAP = 2;
    public static final int BOTH = 3;

    // Once a look fails it is never retried: that map keeps its own look.
    private static boolean minimapBroken;
    private static boolean worldMapBroken;
    private static boolean frameWarned;

    // A map's own screen answers for itself; the library does not, and answers by the map
    // opened last.
    private static String lastSlot = "xaero:minimap";

    private XaeroStyle() {}

    /** Whether any of the minimap mods is loaded, asked by mod id so no Xaero class is linked. */
    public static boolean minimapInstalled() {
        look();
        return minimapInstalled;
    }

    public static boolean worldMapInstalled() {
        look();
        return worldMapInstalled;
    }

    private static synchronized void look() {
        if (looked) return;
        try {
            SlatePlatform platform = SlatePlatform.get();
            // The result is OR'd across the ids, so any one of them marks the minimap installed.
            for (String id : MINIMAP_MODS) minimapInstalled |= platform.isModLoaded(id);
            worldMapInstalled = platform.isModLoaded(WORLD_MAP_MOD);
        } catch (Exception e) {
            // Warned once: `looked` is set either way, so this is not asked again.
            Slate.LOGGER.warn("[Slate] could not ask whether Xaero's maps are installed: {}", e.toString());
        }
        // This is set even after a failure, so both flags stay false and the rest of the class
        // treats the maps as absent.
        looked = true;
    }

    /**
     * Listens for a change to either look. When neither map is installed nothing is registered
     * and nothing asks Xaero.
     */
    public static void init() {
        look();
        // No listeners or resolver are registered and no preflight runs, so no Xaero class is ever
        // touched.
        if (!minimapInstalled && !worldMapInstalled) return;
        MenuSlots.resolveWith(XaeroStyle::slotOf);
        Theme.onChange(XaeroStyle::refresh);
        MenuSlots.onChange(XaeroStyle::refresh);
        refresh();
        XaeroPreflight.run(minimapInstalled, worldMapInstalled);
        // Only when the system property slate.xaero.harness is set.
        if (Boolean.getBoolean("slate.xaero.harness")) XaeroHarness.register(minimapInstalled, worldMapInstalled);
    }

    private static void refresh() {
        // A map is restyled only if it is installed, has not failed, and its slot is set to
        // Slate's style.
        boolean mini = minimapInstalled && !minimapBroken && MenuSlots.style("xaero:minimap") == Style.SLATE;
        boolean world = worldMapInstalled && !worldMapBroken && MenuSlots.style("xaero:world_map") == Style.SLATE;
        // Reskin.invalidate runs only when one of the answers actually changes, so repeated theme
        // or slot events cost nothing.
        if (mini == minimap && world == worldMap) return;
        minimap = mini;
        worldMap = world;
        Reskin.invalidate();
    }

    public static boolean minimap() {
        return minimap;
    }

    public static boolean worldMap() {
        return worldMap;
    }

    // Slate's own look, whatever the global style is.

    public static Palette palette() {
        return Theme.variant(Style.SLATE).palette();
    }

    public static int radius() {
        return Theme.variant(Style.SLATE).radius();
    }

    public static int panel(int color) {
        return Theme.variant(Style.SLATE).panel(color);
    }

    /**
     * Gives up on one or both looks for good after a failure, with a single warning.
     */
    public static void failed(int which, String what, Throwable failure) {
        // Each map is counted only the first time it fails. A repeated failure returns here, so
        // the warning is logged once per map.
        boolean mini = (which & MINIMAP) != 0 && !minimapBroken;
        boolean world = (which & WORLD_MAP) != 0 && !worldMapBroken;
        if (!mini && !world) return;
        minimapBroken |= mini;
        worldMapBroken |= world;
        Slate.LOGGER.warn("[Slate] Xaero's {} its own look: {} failed: {}",
                mini && world ? "maps keep" : mini ? "Minimap keeps" : "World Map keeps",
                what, failure.toString());
        refresh();
    }

    /**
     * A minimap version whose map drawing is not recognised keeps the frame it always had, and
     * this is reported once a session rather than per frame.
     */
    public static void frameUnknown() {
        if (frameWarned) return;
        frameWarned = true;
        Slate.LOGGER.warn("[Slate] Xaero's Minimap keeps its own frame: this version of it draws its map in a way Slate does not know");
    }

    /** Whether a class is Xaero's, while either map is installed. */
    public static boolean owns(String className) {
        // Always false when neither map is installed, whatever the class name.
        return (minimapInstalled || worldMapInstalled) && className.startsWith(CLASSES);
    }

    /** No Xaero class is ever linked: that is what keeps this safe to call. */
    public static boolean restyles(class_437 screen) {
        String slot = slotOf(screen);
        if (slot == null) return false;
        // Any slot other than the world map's, which is the minimap's, answers with the minimap
        // flag.
        return "xaero:world_map".equals(slot) ? worldMap : minimap;
    }

    // A World Map screen belongs to the world map's slot, any other Xaero screen to the
    // minimap's. A library screen takes the slot kept from the last one. A screen that is
    // neither is not claimed at all.

    @Nullable
    private static String slotOf(class_437 screen) {
        String name = screen.getClass().getName();
        if (!name.startsWith(CLASSES)) return null;
        // Must be checked before the world-map prefix: library screens do not update lastSlot;
        // they reuse whichever map's screen was seen last.
        if (name.startsWith(LIBRARY_CLASSES)) return installed(lastSlot);
        // This has a side effect: every map screen classified here records its slot for later
        // library screens.
        lastSlot = name.startsWith(WORLD_MAP_CLASSES) ? "xaero:world_map" : "xaero:minimap";
        return installed(lastSlot);
    }

    /** The other slot if the one asked is not installed, or null when neither is. */
    @Nullable
    private static String installed(String slot) {
        if ("xaero:world_map".equals(slot)) {
            // A slot that is asked for but not installed falls over to the other map, so a library
            // screen is still claimed with only one map present.
            return worldMapInstalled ? slot : minimapInstalled ? "xaero:minimap" : null;
        }
        return minimapInstalled ? slot : worldMapInstalled ? "xaero:world_map" : null;
    }
}
