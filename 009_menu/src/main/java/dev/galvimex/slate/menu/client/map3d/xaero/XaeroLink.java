package dev.galvimex.slate.menu.client.map3d.xaero;

import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.Map3dScreen;
import dev.galvimex.slate.menu.client.map3d.MapLink;
import dev.galvimex.slate.menu.client.map3d.MapMark;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_746;

import xaero.common.HudMod;
import xaero.common.gui.GuiAddWaypoint;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.mods.SupportMods;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.radar.state.RadarList;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.set.WaypointSet;
import xaero.hud.minimap.world.MinimapWorld;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/**
 * Links the 3D map to Xaero's World Map and Minimap: it reads the Minimap's
 * waypoints and radar players, adds waypoints, and opens Xaero's flat map.
 *
 * <p>Waypoint and radar reading each switch themselves off after the first
 * failure, so a mismatched Xaero version costs one log line, not one per frame.
 */
public final class XaeroLink implements MapLink {
    private final boolean minimap;
    private final boolean radar;
    private boolean waypointsBroken;
    private boolean radarBroken;

    /** Each feature is on only if asked for and Xaero's Minimap is installed. */
    public XaeroLink(boolean minimap, boolean radar) {
        // Installation is checked once here, so later calls never reach Xaero's Minimap classes
        // when it is absent.
        this.minimap = minimap && XaeroStyle.minimapInstalled();
        this.radar = radar && XaeroStyle.minimapInstalled();
    }

    /** Whether Xaero's World Map has a usable session with a current dimension. */
    public static boolean usable() {
        try {
            WorldMapSession session = WorldMapSession.getCurrentSession();
            // Every link in the chain is checked because dimension() dereferences the same chain
            // without checks; callers should only use this link while this returns true.
            return session != null && session.isUsable()
                && session.getMapProcessor().getMapWorld() != null
                && session.getMapProcessor().getMapWorld().getCurrentDimension() != null;
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    @Override public String slot() { return "xaero:world_map"; }

    @Override public LandSource source() { return new XaeroLand(); }

    @Override public String dimension() {
        return WorldMapSession.getCurrentSession().getMapProcessor().getMapWorld()
            .getCurrentDimensionId().method_29177().toString();
    }

    @Override public List<MapMark> waypoints(String dimension) {
        if (!minimap || waypointsBroken) {
            return List.of();
        }
        try {
            return Minimap.waypoints(dimension);
        } catch (LinkageError | RuntimeException e) {
            // Switched off after the first failure, so this is logged once.
            waypointsBroken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: Xaero's waypoints cannot be read, and are left out: {}", e.toString());
            return List.of();
        }
    }

    @Override public boolean canAddWaypoint() {
        // Adding stays off once waypoint reading has failed, since both go through the same
        // Minimap classes.
        return minimap && !waypointsBroken;
    }

    @Override public void addWaypoint(Map3dScreen from, String dimension, int x, int y, int z) {
        if (!canAddWaypoint()) {
            return;
        }
        try {
            Minimap.add(from, x, y, z);
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: Xaero's Minimap would not take a waypoint: {}", e.toString());
        }
    }

    @Override public Collection<? extends class_1297> shown(class_746 me) {
        if (!radar || radarBroken) {
            return List.of();
        }
        try {
            return Radar.players(me);
        } catch (LinkageError | RuntimeException e) {
            // Switched off after the first failure, so this is logged once.
            radarBroken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: Xaero's radar cannot be asked which players it shows, and none are shown: {}",
                e.toString());
            return List.of();
        }
    }

    private static final class Radar {
        static Collection<? extends class_1297> players(class_746 me) {
            // Only while Xaero's World Map is rendering the Minimap's radar.
            SupportMods mods = HudMod.INSTANCE == null ? null : HudMod.INSTANCE.getSupportMods();
            if (mods == null || !mods.worldmap() || mods.worldmapSupport == null
                    || !mods.worldmapSupport.worldMapIsRenderingRadar()) {
                return List.of();
            }
            // The double cast goes through Object because the module's session type is not
            // declared as MinimapSession; a different type here throws and switches the radar off.
            MinimapSession session = (MinimapSession) (Object) BuiltInHudModules.MINIMAP.getCurrentSession();
            if (session == null) {
                return List.of();
            }
            // A set, because one player can appear in several radar lists and must be returned
            // once.
            Set<class_1297> out = new HashSet<>();
            for (RadarList list : session.getRadarSession().getState().getRadarLists()) {
                for (class_1297 e : list.getEntities()) {
                    // Other players only; the local player and non-players are left out.
                    if (e instanceof class_1657 && e != me) {
                        out.add(e);
                    }
                }
            }
            return out;
        }
    }

    @Override
    public void openFlat() {
        // Opens Xaero's map, or closes the screen when there is no session or camera.
        class_310 mc = class_310.method_1551();
        try {
            WorldMapSession session = WorldMapSession.getCurrentSession();
            class_1297 camera = mc.method_1560();
            if (session == null || camera == null) {
                // Clearing the screen returns the player to the game instead of leaving the 3D map
                // open with nothing to show.
                mc.method_1507(null);
                return;
            }
            mc.method_1507(new GuiMap(null, null, session.getMapProcessor(), camera));
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: Xaero's own map could not be opened: {}", e.toString());
            mc.method_1507(null);
        }
    }

    @Override
    public boolean mapKey(int key, int scanCode) {
        // Matched by Xaero's key name, so a rebound key still works.
        for (class_304 mapping : class_310.method_1551().field_1690.field_1839) {
            if ("gui.xaero_open_map".equals(mapping.method_1431())) {
                // Only the first mapping with that name is tested; false means the key is not
                // Xaero's map key.
                return mapping.method_1417(key, scanCode);
            }
        }
        return false;
    }

    private static final class Minimap {
        static List<MapMark> waypoints(String dimension) {
            List<MapMark> out = new ArrayList<>();
            MinimapSession session = (MinimapSession) (Object) BuiltInHudModules.MINIMAP.getCurrentSession();
            if (session == null) {
                return out;
            }
            MinimapWorld world = session.getWorldManager().getCurrentWorld();
            if (world == null || world.getDimId() == null
                    || !world.getDimId().method_29177().toString().equals(dimension)) {
                return out;
            }
            // Only the Minimap's current waypoint set is shown.
            WaypointSet set = world.getCurrentWaypointSet();
            if (set == null) {
                return out;
            }
            int n = 0;
            for (Waypoint w : set.getWaypoints()) {
                n++;
                if (w.isDisabled()) {
                    // The counter runs before the disabled check, so a waypoint's id depends on
                    // its position in the whole set; disabling one leaves the ids of the others
                    // unchanged, but adding or removing one shifts every later id.
                    continue; // Skipped, but still counted so the ids of the others stay put.
                }
                WaypointColor color = w.getWaypointColor();
                String name = w.getLocalizedName();
                // The id joins the position with x and z, for example the third waypoint at x 120,
                // z -45 gets "3:120:-45", so two waypoints at one spot still differ.
                out.add(MapMark.waypoint(n + ":" + w.getX() + ":" + w.getZ(),
                    name == null ? "" : name, w.getInitials(),
                    w.getX(), w.getY(), w.getZ(), w.isYIncluded(),
                    color == null ? 0xFFFFFF : (color.getHex() & 0xFFFFFF)));
            }
            return out;
        }

        // Opens Xaero's add-waypoint screen; if that fails, writes the
        // waypoint straight into the current set and shows a toast.
        static void add(Map3dScreen from, int x, int y, int z) {
            MinimapSession session = (MinimapSession) (Object) BuiltInHudModules.MINIMAP.getCurrentSession();
            if (session == null) {
                return;
            }
            MinimapWorld world = session.getWorldManager().getCurrentWorld();
            if (world == null) {
                return;
            }
            try {
                // The 3D map screen is passed as both parent and escape screen, so closing Xaero's
                // dialog returns to it.
                class_310.method_1551().method_1507(new GuiAddWaypoint(HudMod.INSTANCE,
                    session, from, from, new ArrayList<>(),
                    session.getWorldState().getCurrentWorldPath().getRoot(),
                    world, world.getCurrentWaypointSetId(), true, true, x, y, z, 1.0, world));
            } catch (LinkageError | RuntimeException e) {
                WaypointSet set = world.getCurrentWaypointSet();
                if (set == null) {
                    // The original error is rethrown so addWaypoint logs it; without a current set
                    // there is nowhere for the fallback to write.
                    throw e; // There is nothing to save to either.
                }
                String name = class_2561.method_43469("slate_map3d.waypoint.name", new Object[]{x, z}).getString();
                // The initial is the first character of the translated name, upper-cased with the
                // root locale so the result does not depend on the player's language; an empty
                // name gives empty initials.
                set.add(new Waypoint(x, y, z, name, name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.ROOT),
                    WaypointColor.getRandom()));
                SlateToasts.show(class_2561.method_43471("slate_map3d.waypoint.added"), class_2561.method_43470(name), Icon.PIN);
            }
        }
    }
}
