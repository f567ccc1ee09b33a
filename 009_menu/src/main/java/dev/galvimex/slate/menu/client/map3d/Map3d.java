package dev.galvimex.slate.menu.client.map3d;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.ScreenSwaps;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.jm.JmLink;
import dev.galvimex.slate.menu.client.map3d.land.ChunkHeights;
import dev.galvimex.slate.menu.client.map3d.model.LandRenderer;
import dev.galvimex.slate.menu.client.map3d.xaero.XaeroLink;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1144;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks the 3D map into Xaero's World Map and JourneyMap when a supported
 * version of either is installed: probes for the classes and members it
 * needs, swaps the mods' map screens for the 3D one, and adds a 2D/3D switch
 * to their flat map screens.
 */
public final class Map3d {
    private static final String XAERO_SCREEN = "xaero.map.gui.GuiMap";
    private static final String JOURNEYMAP_SCREEN = "journeymap.client.ui.fullscreen.Fullscreen";

    /**
     * The Xaero's World Map version {@link #XAERO} was written against, named
     * in the log when the probe finds something missing.
     */
    private static final String XAERO_VERSION = "1.44";

    /**
     * The JourneyMap version {@link #JOURNEYMAP} was written against, named in
     * the log when the probe finds something missing.
     */
    private static final String JOURNEYMAP_VERSION = "6.0";

    /**
     * The classes and members of Xaero's World Map the 3D map needs. With any
     * of them missing its map stays flat.
     */
    private static final String[][] XAERO = {
            {
                    "xaero/map/WorldMapSession",
                    "getCurrentSession", "getMapProcessor", "isUsable"
            },
            {
                    "xaero/map/MapProcessor",
                    "getMapWorld", "getMapSaveLoad", "getCurrentWorldId", "getCurrentDimId",
                    "getCurrentMWId", "getCurrentCaveLayer", "getGlobalVersion", "getDimensionIdForFolder"
            },
            {
                    "xaero/map/world/MapWorld",
                    "getCurrentDimension", "getCurrentDimensionId", "getDimension"
            },
            {
                    "xaero/map/world/MapDimension",
                    "getLayeredMapRegions", "getMainFolderPath", "getCurrentMultiworld"
            },
            {
                    "xaero/map/file/MapSaveLoad",
                    "getMWSubFolder", "getCaveLayerFolder"
            },
            {
                    "xaero/map/region/LayeredRegionManager",
                    "getLeaf"
            },
            {
                    "xaero/map/region/MapRegion",
                    "getChunk"
            },
            {
                    "xaero/map/region/MapTileChunk",
                    "getLeafTexture"
            },
            {
                    "xaero/map/region/texture/RegionTexture",
                    "getGlColorTexture", "getTextureVersion", "getHeight", "getTopHeight", "getBiome"
            },
            {
                    "xaero/map/region/texture/LeafRegionTexture"
            },
            {
                    "xaero/map/gui/GuiMap"
            },
    };

    /**
     * What reading and adding waypoints through Xaero's Minimap needs: the
     * current waypoint set, the waypoints, their colours and the screen that
     * adds one.
     */
    private static final String[][] XAERO_MINIMAP = {
            {
                    "xaero/hud/minimap/BuiltInHudModules",
                    "MINIMAP"
            },
            {
                    "xaero/hud/minimap/module/MinimapSession",
                    "getWorldManager", "getWorldState"
            },
            {
                    "xaero/hud/minimap/world/MinimapWorldManager",
                    "getCurrentWorld"
            },
            {
                    "xaero/hud/minimap/world/MinimapWorld",
                    "getCurrentWaypointSet", "getCurrentWaypointSetId", "getDimId"
            },
            {
                    "xaero/hud/minimap/waypoint/set/WaypointSet",
                    "getWaypoints", "add"
            },
            {
                    "xaero/common/minimap/waypoints/Waypoint",
                    "getX", "getY", "getZ", "getLocalizedName", "getInitials",
                    "getWaypointColor", "isDisabled", "isYIncluded"
            },
            {
                    "xaero/hud/minimap/waypoint/WaypointColor",
                    "getHex", "getRandom"
            },
            {
                    "xaero/common/gui/GuiAddWaypoint"
            },
            {
                    "xaero/common/HudMod",
                    "INSTANCE"
            },
    };

    /**
     * The hooks in Xaero's Minimap the 3D minimap needs. With any of them
     * missing the minimap stays flat.
     */
    private static final String[][] XAERO_MINIMAP_3D = {
            {
                    "xaero/common/minimap/render/MinimapRenderer",
                    "renderMinimap", "renderChunks", "getZoom"
            },
            {
                    "xaero/common/minimap/render/MinimapRendererHelper",
                    "drawMyTexturedModalRectPre", "drawTexturedElipseInsideRectangle"
            },
            {
                    "xaero/hud/minimap/element/render/over/MinimapElementOverMapRendererHandler",
                    "prepareRender"
            },
            {
                    "xaero/common/graphics/ImprovedFramebuffer",
                    "bindRead"
            },
    };

    /** What asking Xaero's Minimap which players the map shows needs. */
    private static final String[][] XAERO_RADAR = {
            {
                    "xaero/common/HudMod",
                    "INSTANCE", "getSupportMods"
            },
            {
                    "xaero/common/mods/SupportMods",
                    "worldmap", "worldmapSupport"
            },
            {
                    "xaero/common/mods/SupportXaeroWorldmap",
                    "worldMapIsRenderingRadar"
            },
            {
                    "xaero/hud/minimap/BuiltInHudModules",
                    "MINIMAP"
            },
            {
                    "xaero/hud/module/HudModule",
                    "getCurrentSession"
            },
            {
                    "xaero/hud/minimap/module/MinimapSession",
                    "getRadarSession"
            },
            {
                    "xaero/hud/minimap/radar/RadarSession",
                    "getState"
            },
            {
                    "xaero/hud/minimap/radar/state/RadarState",
                    "getRadarLists"
            },
            {
                    "xaero/hud/minimap/radar/state/RadarList",
                    "getEntities"
            },
    };

    private static final String[][] JOURNEYMAP = {
            {
                    "journeymap/client/io/FileHandler",
                    "getJMWorldDir", "getDimPath"
            },
            {
                    "journeymap/client/ui/UIManager",
                    "INSTANCE", "open"
            },
            {
                    "journeymap/client/ui/fullscreen/Fullscreen"
            },
    };

    /**
     * What reading and adding JourneyMap waypoints needs: the client API, the
     * factory that builds a waypoint, and the waypoint's getters.
     */
    private static final String[][] JOURNEYMAP_WAYPOINTS = {
            {
                    "journeymap/api/client/impl/ClientAPI",
                    "INSTANCE", "getAllWaypoints", "addWaypoint"
            },
            {
                    "journeymap/api/v2/common/waypoint/WaypointFactory",
                    "createClientWaypoint"
            },
            {
                    "journeymap/api/v2/common/waypoint/Waypoint",
                    "getId", "getName", "getX", "getY", "getZ",
                    "getRed", "getGreen", "getBlue", "isEnabled"
            },
    };

    /** What asking JourneyMap which players its map shows needs. */
    private static final String[][] JOURNEYMAP_RADAR = {
            {
                    "journeymap/client/JourneymapClient",
                    "getInstance", "getFullMapProperties", "getCoreProperties"
            },
            {
                    "journeymap/client/feature/FeatureManager",
                    "getInstance", "isAllowed"
            },
            {
                    "journeymap/client/feature/Feature",
                    "RadarPlayers"
            },
            {
                    "journeymap/client/properties/FullMapProperties"
            },
            {
                    "journeymap/client/properties/InGameMapProperties",
                    "showPlayers"
            },
            {
                    "journeymap/client/properties/CoreProperties",
                    "hideSneakingEntities", "hideSpectators"
            },
            {
                    "journeymap/common/properties/config/BooleanField",
                    "get"
            },
            {
                    "journeymap/client/data/DataCache",
                    "INSTANCE", "getPlayers"
            },
            {
                    "journeymap/client/model/entity/EntityDTO",
                    "entityRef"
            },
    };

    private static boolean probed;
    /** True between a successful start and stop. */
    private static boolean running;
    /** True once the menu's slot resolver for 3D map screens is registered. */
    private static boolean resolving;

    /** Whether Xaero's World Map passed the probe. */
    private static boolean xaero;
    /** Whether waypoints can be read and added through Xaero's Minimap. */
    private static boolean xaeroWaypoints;
    /** Whether Xaero's Minimap has the hooks the 3D minimap needs. */
    private static boolean xaeroMinimap3d;
    /** Whether Xaero's Minimap can be asked which players the map shows. */
    private static boolean xaeroRadar;
    /** Whether JourneyMap passed the probe. */
    private static boolean journeymap;
    /** Whether JourneyMap waypoints can be read and added. */
    private static boolean journeymapWaypoints;
    /** Whether JourneyMap can be asked which players its map shows. */
    private static boolean journeymapRadar;

    /** Set once the 3D minimap has been loaded; until then there is nothing to stop. */
    static volatile boolean minimapLoaded;

    @Nullable
    private static MapLink xaeroLink;

    @Nullable
    private static MapLink journeymapLink;

    /**
     * True from a flat map screen opening until no screen is open. While it
     * holds and a screen is up, the key does not swap in the 3D map.
     */
    private static boolean fromFlat;

    private static final Consumer<class_437> ON_FLAT_MAP = Map3d::onFlatMap;
    private static final Runnable EACH_TICK = Map3d::tick;
    private static final Runnable ON_JOIN = () -> class_310.method_1551().execute(Map3d::warm);
    private static final Runnable ON_LEAVE = Map3d::left;

    private Map3d() {
    }

    /**
     * Probes for the map mods and, when one is supported, registers the screen
     * swaps and the event handlers. Does nothing while already running.
     */
    static synchronized void start() {
        // Recorded before the running check and before the hop to the render thread, so the flag
        // holds even when this call returns early or has to wait for the render thread.
        Map3dSwitch.started = true;
        if (running) {
            return;
        }
        // Probing and registering happen on the render thread; run again
        // there if still switched on.
        if (!RenderSystem.isOnRenderThread()) {
            // The deferred run checks the switch again, because it may have been turned off before
            // the render thread gets to it. Without that check a late task could start the map
            // after it was switched off.
            class_310.method_1551().execute(() -> {
                if (Map3dSwitch.on()) {
                    start();
                }
            });
            return;
        }
        // The probe runs only once per game. When a later start finds neither mod, it returns here
        // again without logging anything.
        probe();
        if (!xaero && !journeymap) {
            return;
        }
        // Marked as running before anything is registered. That way minimapChanged at the end
        // already sees the map as running and can let the 3D minimap go live.
        running = true;
        // The slot resolver has no unregister in stop, so it is added only once across any number
        // of start/stop cycles. Adding it again on each start would stack duplicate resolvers.
        if (!resolving) {
            resolving = true;
            // Only 3D map screens give a slot here. Every other screen gets null, which leaves it
            // to any other resolver.
            MenuSlots.resolveWith(screen -> screen instanceof Map3dScreen map ? map.slot() : null);
        }
        if (xaero) {
            ScreenSwaps.registerByName(XAERO_SCREEN, flat -> swap("xaero:world_map"));
        }
        if (journeymap) {
            ScreenSwaps.registerByName(JOURNEYMAP_SCREEN, flat -> swap("journeymap:fullscreen"));
        }
        // The handlers are stored in fields, so stop can hand the same instances to unregister. A
        // fresh method reference each time would not match the one that was registered.
        SlateEvents.SCREEN_INIT_POST.register(ON_FLAT_MAP);
        SlateEvents.CLIENT_TICK_END.register(EACH_TICK);
        SlateEvents.CLIENT_JOINED_SERVER.register(ON_JOIN);
        SlateEvents.CLIENT_LEFT_SERVER.register(ON_LEAVE);
        // Called last so the minimap state is worked out from the flags that start has just
        // settled.
        minimapChanged();
    }

    /**
     * Works out whether the 3D minimap may run, and stops it when it may not.
     */
    static synchronized void minimapChanged() {
        // Every condition must hold: started, Xaero's World Map accepted, the minimap hooks
        // present, and the user setting on. Clearing any one of them stops a 3D minimap that is
        // already loaded.
        boolean live = running && xaero && xaeroMinimap3d && Map3dSwitch.minimapOn();
        Map3dSwitch.minimapLive = live;
        if (!live && minimapLoaded) {
            Minimap3d.stop();
        }
    }

    /**
     * The link for the slot, for the 3D minimap, or null while not running or
     * when there is none.
     */
    @Nullable
    static MapLink minimapLink(String slot) {
        // There is no synchronization here. The check and the lazy build in link can therefore run
        // on the minimap's caller thread.
        return running ? link(slot) : null;
    }

    /**
     * Takes off everything start registered and drops the links. Screens that
     * are already open stay open.
     */
    static synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared before minimapChanged, so that call sees the map as not running and stops a
        // loaded 3D minimap.
        running = false;
        minimapChanged();
        if (xaero) {
            ScreenSwaps.unregisterByName(XAERO_SCREEN);
        }
        if (journeymap) {
            ScreenSwaps.unregisterByName(JOURNEYMAP_SCREEN);
        }
        SlateEvents.SCREEN_INIT_POST.unregister(ON_FLAT_MAP);
        SlateEvents.CLIENT_TICK_END.unregister(EACH_TICK);
        SlateEvents.CLIENT_JOINED_SERVER.unregister(ON_JOIN);
        SlateEvents.CLIENT_LEFT_SERVER.unregister(ON_LEAVE);
        // Reset so a later start does not inherit a flat-map session from before the stop.
        fromFlat = false;
        journeymapLink = null;
        xaeroLink = null;
        // Only JourneyMap uses the height tracking that left writes out, so only then do the
        // heights need flushing on stop. Minimap3d may be stopped a second time here if it was
        // still loaded.
        if (journeymap) {
            left();
        }
    }

    /**
     * Shows a warning toast when neither map mod is supported.
     */
    static void sayIfUnsupported() {
        if (!xaero && !journeymap) {
            SlateToasts.show(class_2561.method_43471("slate_map3d.settings.unknown.title"),
                    class_2561.method_43471("slate_map3d.settings.unknown.body"), Icon.WARNING);
        }
    }

    private static void probe() {
        // All the probe flags stay as they were for the life of the game. If a mod changes,
        // nothing is probed again.
        if (probed) {
            return;
        }
        probed = true;
        try {
            if (XaeroStyle.worldMapInstalled()) {
                List<String> missing = ModProbe.missing(XAERO);
                if (missing.isEmpty()) {
                    // Waypoints, radar and the minimap hooks are probed only after the world map
                    // itself passes. Each of them can fail on its own without taking the map down.
                    xaero = true;
                    // Waypoints and the radar go through Xaero's Minimap.
                    xaeroWaypoints = XaeroStyle.minimapInstalled()
                            && ModProbe.missing(XAERO_MINIMAP).isEmpty();
                    // Passing the probe also needs the minimap mod to be installed. Otherwise the
                    // radar flag stays false and no warning is logged.
                    xaeroRadar = XaeroStyle.minimapInstalled()
                            && radar("Xaero's Minimap", ModProbe.missing(XAERO_RADAR));
                    // Without these hooks only the minimap stays flat.
                    if (XaeroStyle.minimapInstalled()) {
                        // Without the minimap mod this is never assigned, so xaeroMinimap3d keeps
                        // its default of false.
                        List<String> hooks = ModProbe.missing(XAERO_MINIMAP_3D);
                        xaeroMinimap3d = hooks.isEmpty();
                        if (!xaeroMinimap3d) {
                            SlateMenu.LOGGER.warn("[Slate Menu] Xaero's Minimap here is not the"
                                    + " version the 3D minimap was written against (26.4): there"
                                    + " is no {}. The minimap stays flat.", String.join(", ", hooks));
                        }
                    }
                } else {
                    // Logged only; the mod's map stays flat.
                    SlateMenu.LOGGER.warn("[Slate Menu] Xaero's World Map here is not the version"
                            + " the 3D map was written against ({}): there is no {}. Its map stays"
                            + " flat.", XAERO_VERSION, String.join(", ", missing));
                }
            }
            // JourneyMap is probed whatever the result for Xaero. Both can be supported at once,
            // each with its own slot.
            if (SlatePlatform.get().isModLoaded("journeymap")) {
                List<String> missing = ModProbe.missing(JOURNEYMAP);
                if (missing.isEmpty()) {
                    journeymap = true;
                    journeymapWaypoints = ModProbe.missing(JOURNEYMAP_WAYPOINTS).isEmpty();
                    journeymapRadar = radar("JourneyMap", ModProbe.missing(JOURNEYMAP_RADAR));
                } else {
                    // Logged only; the mod's map stays flat.
                    SlateMenu.LOGGER.warn("[Slate Menu] JourneyMap here is not the version the"
                            + " 3D map was written against ({}): there is no {}. Its map stays"
                            + " flat.", JOURNEYMAP_VERSION, String.join(", ", missing));
                }
            }
        } catch (RuntimeException e) {
            // Flags that were set before the failure stay set. For example, xaero may be true
            // while JourneyMap was never probed.
            SlateMenu.LOGGER.warn("[Slate Menu] the 3D map could not look for the map mods,"
                    + " and is left out: {}", e.toString());
        }
    }

    /**
     * Whether nothing the radar needs is missing; logs what is otherwise.
     */
    private static boolean radar(String mod, List<String> missing) {
        // An empty list means every radar class and member was found.
        if (missing.isEmpty()) {
            return true;
        }
        SlateMenu.LOGGER.warn("[Slate Menu] {} here cannot be asked which players its map shows"
                + " (there is no {}): the 3D map shows no other players.", mod, String.join(", ", missing));
        return false;
    }

    /**
     * Builds the land's program on joining, ahead of the first 3D frame.
     */
    private static void warm() {
        try {
            // This runs through execute on the client thread, because preparing the program needs
            // the render context. A failure only means the first 3D frame builds it instead.
            LandRenderer.prepare();
        } catch (RuntimeException e) {
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: the land's program was not built ahead: {}", e.toString());
        }
    }

    /**
     * Each tick: lets the heights follow JourneyMap's current world, and
     * clears {@link #fromFlat} once no screen is open.
     */
    private static void tick() {
        if (journeymap) {
            // The world is passed as a supplier, so JourneyMap is asked only when ChunkHeights
            // wants it. journeymapWorld turns a failure into null.
            ChunkHeights.tick(Map3d::journeymapWorld);
        }
        // fromFlat lasts until a tick sees no screen at all. Going from the flat map straight to
        // another screen keeps it set.
        if (fromFlat && class_310.method_1551().field_1755 == null) {
            fromFlat = false;
        }
    }

    /**
     * JourneyMap's current world, or null when it cannot be asked.
     */
    @Nullable
    private static String journeymapWorld() {
        try {
            return JmLink.world();
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** On leaving a server: stops the 3D minimap and writes the heights out. */
    private static void left() {
        // Stopped only if it was ever loaded. Before that there is no minimap state to tear down.
        if (minimapLoaded) {
            Minimap3d.stop();
        }
        try {
            ChunkHeights.leave();
        } catch (RuntimeException e) {
            SlateMenu.LOGGER.debug("[Slate Menu] 3D map: the heights were not written: {}", e.toString());
        }
    }

    /**
     * The link for the slot, built on first ask, or null when the matching
     * mod was not found or is not usable (or could not be shown, in which case
     * its screen swap is taken off and its own map screen opens).
     */
    @Nullable
    private static MapLink link(String slot) {
        try {
            // The slot name is matched first and then the flag, so a slot for a mod that failed
            // its probe gives null.
            if ("xaero:world_map".equals(slot) && xaero) {
                // A mod that is installed but not usable right now gives null without dropping the
                // cached link. A later ask can still succeed.
                if (!XaeroLink.usable()) {
                    return null;
                }
                // Built once and then reused until stop drops it. The waypoint and radar flags are
                // fixed when it is built.
                if (xaeroLink == null) {
                    xaeroLink = new XaeroLink(xaeroWaypoints, xaeroRadar);
                }
                return xaeroLink;
            }
            // Any slot other than the two known ones ends here with null.
            if (!"journeymap:fullscreen".equals(slot) || !journeymap) {
                return null;
            }
            if (!JmLink.usable()) {
                return null;
            }
            if (journeymapLink == null) {
                journeymapLink = new JmLink(journeymapWaypoints, journeymapRadar);
            }
            return journeymapLink;
        } catch (LinkageError e) {
            // The mod does not match after all: stop swapping its screen and
            // leave it its flat map.
            boolean wasXaero = "xaero:world_map".equals(slot);
            if (wasXaero) {
                xaero = false;
            } else {
                journeymap = false;
            }
            // Only the screen swap is removed. The event handlers stay registered, and onFlatMap
            // no longer matches the disabled mod.
            ScreenSwaps.unregisterByName(wasXaero ? XAERO_SCREEN : JOURNEYMAP_SCREEN);
            SlateMenu.LOGGER.warn("[Slate Menu] {} cannot be shown in 3D after all, its map stays"
                    + " flat: {}", wasXaero ? "Xaero's World Map" : "JourneyMap", e.toString());
            return null;
        }
    }

    /**
     * The registered swap: the 3D screen in place of the mod's map screen, or
     * null to keep the mod's own.
     */
    @Nullable
    private static class_437 swap(String slot) {
        // When the key is set to open the flat map, the swap keeps the mod's own screen.
        if (!running || !Map3dSwitch.keyOpens3d()) {
            return null;
        }
        // No swap while a flat map opened this session is still followed by
        // an open screen.
        if (fromFlat && class_310.method_1551().field_1755 != null) {
            return null;
        }

        MapLink link = link(slot);
        if (link == null) {
            return null;
        }
        try {
            // A constructor that fails falls back to the mod's screen rather than closing the map
            // altogether.
            return new Map3dScreen(link);
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] the 3D map could not open, the mod's own does: {}",
                    e.toString());
            return null;
        }
    }

    /** Opens the 3D map for the slot now; false, after a warning toast, when it cannot. */
    private static boolean to3d(String slot) {
        MapLink link = link(slot);
        if (link == null) {
            // Both failure paths show the same toast, so the user sees one message whether the
            // link or the screen failed.
            SlateToasts.show(class_2561.method_43471("slate_map3d.unavailable"), null, Icon.WARNING);
            return false;
        }
        try {
            class_310.method_1551().method_1507(new Map3dScreen(link));
            return true;
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] the 3D map could not open: {}", e.toString());
            SlateToasts.show(class_2561.method_43471("slate_map3d.unavailable"), null, Icon.WARNING);
            return false;
        }
    }

    /** Opens the mod's own flat map, without it being swapped for the 3D one. */
    static void toFlat(MapLink link) {
        // runUnswapped keeps the swap from turning the flat map straight back into the 3D one.
        ScreenSwaps.runUnswapped(link::openFlat);
    }

    /** Adds the 2D/3D switch to a supported mod's flat map screen. */
    private static void onFlatMap(class_437 screen) {
        if (!running) {
            return;
        }
        String name = screen.getClass().getName();
        // Matched by exact class name, so subclasses of the mods' screens get no switch. A mod
        // that is turned off is ignored even if its screen name matches.
        String slot = xaero && XAERO_SCREEN.equals(name) ? "xaero:world_map"
                : journeymap && JOURNEYMAP_SCREEN.equals(name) ? "journeymap:fullscreen"
                : null;
        if (slot == null) {
            return;
        }
        // Set even when the screen cannot take widgets. The swap rule depends on the flat map
        // opening, not on the switch being shown.
        fromFlat = true;
        // This is a mixin accessor. Without it there is no way to add the switch.
        if (!(screen instanceof LayoutApplier.ScreenAccess access)) {
            return;
        }
        // The callback needs the control it belongs to, but the control does not exist yet while
        // the callback is written. The reference is filled in right after creation.
        AtomicReference<SlateSegmented<Boolean>> made = new AtomicReference<>();
        SlateSegmented<Boolean> half = viewSwitch(false, on -> {
            // Only switching to 3D does anything. Picking 2D on a flat map leaves it as it is.
            if (on && !to3d(slot) && made.get() != null) {
                // Nothing to open: flip back to 2D; to3d has said why.
                made.get().setValue(false);
            }
        });
        // The hover tip is drawn by FlatSwitch itself, so the control's own tip is turned off.
        half.optionTip(null);
        made.set(half);
        if ("journeymap:fullscreen".equals(slot)) {
            // These are the screen-specific offsets from the right edge. For a 400-wide JourneyMap
            // screen and the 58-wide control, x = 400 - 58 - 6 = 336.
            half.method_46421(screen.field_22789 - half.method_25368() - 6);
            half.method_46419(30);
        } else {
            half.method_46421(screen.field_22789 - half.method_25368() - 40);
            half.method_46419(7);
        }
        access.slate$add(new FlatSwitch(half));
    }

    /**
     * The 2D/3D segmented control, with its labels and hover tips.
     */
    static SlateSegmented<Boolean> viewSwitch(boolean threeD, Consumer<Boolean> onChange) {
        // Zero position and 58 wide, with false meaning 2D and true meaning 3D, in that order.
        // Callers set the position themselves.
        SlateSegmented<Boolean> s = new SlateSegmented<>(0, 0, 58, List.of(false, true), threeD,
                on -> class_2561.method_43471(on ? "slate_map3d.view.3d" : "slate_map3d.view.2d"),
                onChange);
        s.optionTip(on -> class_2561.method_43471(on
                ? "slate_map3d.view.3d.tip" : "slate_map3d.view.2d.tip"));
        return s;
    }

    /**
     * The segmented control wrapped as a button a flat map screen can hold.
     * It takes input only while it is being drawn.
     */
    private static final class FlatSwitch extends class_4185 {
        private final SlateSegmented<Boolean> half;
        private long drawnMs;

        /**
         * The button takes the control's bounds as they are at this point. If the control moves
         * later, the button does not follow.
         */
        FlatSwitch(SlateSegmented<Boolean> half) {
            super(half.method_46426(), half.method_46427(), half.method_25368(), half.method_25364(),
                    class_2561.method_43471("slate_map3d.view.3d.tip"), button -> {
                    }, class_4185.field_40754);
            this.half = half;
        }

        /** Whether it was drawn within the last 250 ms while running. */
        private boolean shown() {
            // There is a 250 ms window after the last draw. A screen that stops drawing the
            // switch, or a stop, takes away its input without removing the widget.
            return running && class_156.method_658() - drawnMs < 250L;
        }

        @Override
        protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
            // After stop the switch is no longer drawn, so shown soon goes false and the widget
            // goes inert.
            if (!running) {
                return;
            }
            drawnMs = class_156.method_658();
            half.method_25394(g, mouseX, mouseY, partialTick);
            if (!half.method_25405(mouseX, mouseY)) {
                return;
            }
            // The tip for the half under the cursor, beside the control.
            boolean threeD = mouseX >= half.method_46426() + half.method_25368() / 2;
            SlateTooltips.requestAt(List.of(class_2561.method_43471(
                            threeD ? "slate_map3d.view.3d.tip" : "slate_map3d.view.2d.tip")),
                    half.method_46426() + half.method_25368() + 6,
                    half.method_46427() + half.method_25364() + 4);
        }

        // No press sound of its own; narration comes from the control.
        @Override
        public void method_25354(class_1144 sounds) {
        }

        @Override
        public void method_47399(class_6382 out) {
            // Narration is passed on to the control, so it describes the chosen view rather than
            // the fixed button message.
            half.method_37020(out);
        }

        // Input goes to the control only while it is shown.

        @Override
        public boolean method_25402(double x, double y, int button) {
            return shown() && half.method_25402(x, y, button);
        }

        @Override
        public boolean method_25406(double x, double y, int button) {
            return shown() && half.method_25406(x, y, button);
        }

        @Override
        public boolean method_25404(int key, int scan, int modifiers) {
            return shown() && half.method_25404(key, scan, modifiers);
        }

        @Override
        public boolean method_25405(double x, double y) {
            return shown() && half.method_25405(x, y);
        }

        @Override
        public void method_25365(boolean focused) {
            // Focus is passed on, so the control's own focus styling and keys follow the button's.
            super.method_25365(focused);
            half.method_25365(focused);
        }

        /** Focus navigation reaches it only while it is shown. */
        @Override
        @Nullable
        public class_8016 method_48205(class_8023 event) {
            return shown() ? super.method_48205(event) : null;
        }
    }

    /** Registers the screen factories used for testing and captures. */
    static synchronized void harness() {
        // Probing here does not depend on start, so the harness works even when the map was never
        // switched on.
        probe();
        // The real map when one is usable, otherwise the sample.
        put("slate_menu:map3d", parent -> {
            MapLink link = link("xaero:world_map");
            if (link == null) {
                link = link("journeymap:fullscreen");
            }
            // The sample stands in when no real link is available, so this factory always yields a
            // 3D screen.
            return new Map3dScreen(link != null ? link : new SampleLink());
        });
        // The sample works on a machine that has no map mod.
        put("slate_menu:map3d_sample", parent -> new Map3dScreen(new SampleLink()));
        // The sample, and an open 3D map, in each camera pose.
        for (String pose : new String[]{"far", "top", "near", "coast", "peaks", "claim"}) {
            put("slate_menu:map3d_sample_" + pose,
                    parent -> new Map3dScreen(new SampleLink()).pose(pose));
        }
        // These factories only change the pose of a 3D map that is already open. Any other parent
        // is returned unchanged.
        for (String pose : new String[]{"far", "top", "near", "coast", "peaks", "claim"}) {
            put("map3d:pose_" + pose,
                    parent -> parent instanceof Map3dScreen map ? map.pose(pose) : parent);
        }
        put("map3d:style_vanilla", parent -> style(parent, Style.VANILLA));
        put("map3d:style_slate", parent -> style(parent, Style.SLATE));
        put("map3d:grid_on", parent -> {
            Map3dSwitch.config().grid = true;
            return parent;
        });
        put("map3d:grid_off", parent -> {
            Map3dSwitch.config().grid = false;
            return parent;
        });
        // The settings hub, when the settings are offered and Slate Config is
        // here to host it.
        put("map3d:settings", parent -> Map3dSwitch.offered() && SlatePlatform.get().isModLoaded("slate_config")
                ? Map3dSettingsTab.hub(parent) : parent);
        put("map3d:on", parent -> {
            Map3dSwitch.apply(true);
            return parent;
        });
        put("map3d:off", parent -> {
            Map3dSwitch.apply(false);
            return parent;
        });
        // The 3D minimap forced on or off.
        put("map3d:minimap_on", parent -> {
            Map3dSwitch.config().minimap = true;
            // The config field is changed directly, so liveness has to be worked out again by
            // hand.
            minimapChanged();
            return parent;
        });
        put("map3d:minimap_off", parent -> {
            Map3dSwitch.config().minimap = false;
            minimapChanged();
            return parent;
        });
        put("map3d:key_3d", parent -> {
            Map3dSwitch.config().keyOpens3d = true;
            return parent;
        });
        put("map3d:key_flat", parent -> {
            Map3dSwitch.config().keyOpens3d = false;
            return parent;
        });
        // The mod's flat map screen, opened through its link.
        put("map3d:key", parent -> {
            MapLink link = link("xaero:world_map");
            if (link == null) {
                link = link("journeymap:fullscreen");
            }
            return key(parent, link);
        });
        put("map3d:key_xaero", parent -> key(parent, link("xaero:world_map")));
        put("map3d:key_journeymap", parent -> key(parent, link("journeymap:fullscreen")));
        put("map3d:xaero", parent -> threeD(parent, link("xaero:world_map")));
        put("map3d:journeymap", parent -> threeD(parent, link("journeymap:fullscreen")));
    }

    /**
     * Opens the flat map through its link, the way the key would, and returns
     * the screen it put up; the parent when there is no link.
     */
    private static class_437 key(class_437 parent, @Nullable MapLink link) {
        if (link == null) {
            return parent;
        }
        // The current screen is closed first, so the flat map opens with nothing above it and the
        // swap check sees a clean state.
        class_310.method_1551().method_1507(null);
        // Cleared so a fromFlat left over from an earlier screen cannot hold back the swap for
        // this open.
        fromFlat = false;
        link.openFlat();
        // Whatever openFlat put up is returned. If the key opens 3D, the swap may have replaced it
        // with the 3D screen.
        return class_310.method_1551().field_1755;
    }

    private static class_437 threeD(class_437 parent, @Nullable MapLink link) {
        return link == null ? parent : new Map3dScreen(link);
    }

    private static class_437 style(class_437 parent, Style style) {
        Slate.config().setStyle(style);
        // The slot and skin caches are refreshed so the new style shows without reopening the
        // screen.
        MenuSlots.refresh();
        Reskin.invalidate();
        return parent;
    }

    private static void put(String id, Function<class_437, class_437> factory) {
        // Every factory is wrapped, so an error from a mod class leaves the current screen up
        // instead of crashing the action.
        CoreActions.SCREEN_FACTORIES.put(id, (Function<class_437, class_437>) parent -> {
            try {
                return factory.apply(parent);
            } catch (LinkageError | RuntimeException e) {
                // A failing factory leaves the parent up.
                SlateMenu.LOGGER.warn("[Slate Menu] 3D map: {} could not be opened: {}", id, e.toString());
                return parent;
            }
        });
    }
}
