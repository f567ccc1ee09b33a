/*
 * Supplies map waypoints and right-click map actions drawn from ServerState. init registers the
 * single instance with MapPoints and MapSpots and subscribes refresh to three ServerState events.
 * refresh rebuilds the list with make and calls MapPoints.changed only when the result differs
 * from the cached points, which points() hands out. Waypoint ids carry a name prefix or a fixed
 * value, and actions(MapPoint) parses that id back to look up the current home or warp by name, so
 * the id format and the lookups must stay in step. at(Spot) offers teleporting anywhere, but
 * offers home and warp creation only within a few blocks of the player.
 */
package dev.galvimex.slate.server.client.map;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.map.MapSpots;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.Warp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Server-owned waypoints on the map: your homes, the warps, the spawn and
 * your last death, read from {@link ServerState}, plus the actions offered
 * for them and for any spot on the map.
 */
public final class ServerMaps implements MapPoints.Provider, MapSpots.Provider {
    // Waypoint id prefixes and fixed ids.
    private static final String HOME = "home:";
    /**
     * Like HOME, this prefix is followed by the name; actions strips it with
     * substring(WARP.length()), so the id "warp:mine" looks up the warp named "mine".
     */
    private static final String WARP = "warp:";
    /**
     * These are fixed ids, so at most one spawn point and one death point are built, and actions
     * matches them with equals rather than startsWith.
     */
    private static final String SPAWN = "spawn:spawn";
    private static final String DEATH = "death:last";

    // How far (in blocks, per axis) you may stand from a spot before
    // "set home / create warp here" is offered.
    private static final int NEAR = 6;

    /**
     * The one instance registered with both providers; the static methods read and replace its
     * points field.
     */
    private static final ServerMaps INSTANCE = new ServerMaps();

    /**
     * Only read and written inside the synchronized init, so concurrent calls still register once.
     */
    private static boolean initialised;

    /**
     * Last list handed to the map. It starts empty and is replaced as a whole by refresh, which is
     * why points() can return it as it stands.
     */
    private List<MapPoint> points = List.of();

    private ServerMaps() {
    }

    /** Join the world map and start listening to server state. Idempotent. */
    public static synchronized void init() {
        // A repeat call stops here; registering the listeners again would make each event run
        // refresh more than once.
        if (initialised) {
            return;
        }
        initialised = true;
        MapPoints.register(INSTANCE);
        MapSpots.register(INSTANCE);
        ServerState.SELF_CHANGED.register(ServerMaps::refresh);
        ServerState.WARPS_CHANGED.register(ServerMaps::refresh);
        ServerState.HELLO_CHANGED.register(ServerMaps::refresh);
        // Builds the first list at once instead of waiting for a state event.
        refresh();
    }

    /** Rebuild the waypoints from the state we hold right now. */
    public static void refresh() {
        List<MapPoint> now = INSTANCE.make();
        // List.equals compares elements pairwise and in order with MapPoint.equals; when they
        // match, the map is not told to redraw.
        if (now.equals(INSTANCE.points)) {
            return; // nothing the map needs to redraw
        }
        INSTANCE.points = now;
        MapPoints.changed();
    }

    private List<MapPoint> make() {
        List<MapPoint> out = new ArrayList<>();
        // An empty list is returned, not skipped, so refresh still clears points that were shown
        // before the server state went away.
        if (!ServerState.available() || ServerState.newerServer()) {
            return out;
        }
        ServerClientConfig config = ServerClientConfig.get();
        SelfState self = ServerState.self();

        // Each category needs both the player's toggle and, except for death, the server feature.
        // The order of the blocks fixes the list order: homes, warps, spawn, then death.
        if (config.mapHomes && ServerState.feature("homes")) {
            for (Home h : self.homes) {
                out.add(point(HOME + h.name, "homes", class_2561.method_43470(h.name), h.place,
                        h.color, glyph(h.icon, Icon.HOME)));
            }
        }
        if (config.mapWarps && ServerState.feature("warps")) {
            for (Warp w : ServerState.warps().warps) {
                out.add(point(WARP + w.name, "warps", class_2561.method_43470(w.name), w.place,
                        w.color, glyph(w.icon, Icon.PIN)));
            }
        }
        // spawn may be null, which the next condition checks before point dereferences it.
        Place spawn = ServerState.warps().spawn;
        if (config.mapSpawn && spawn != null && ServerState.feature("spawn")) {
            out.add(point(SPAWN, "spawn", Txt.t("map.spawn"), spawn,
                    0x6FBF5E, Icon.WORLD));
        }
        // Death has no feature check, only the toggle and a recorded death place.
        if (config.mapDeath && self.death != null) {
            out.add(point(DEATH, "deaths", Txt.t("map.death"), self.death,
                    0xE06C4B, Icon.CLOSE));
        }
        return out;
    }

    private static MapPoint point(String id, String group, class_2561 label, Place place,
                                  int rgb, Icon icon) {
        // rgb & 0xFFFFFF keeps the low 24 bits, so 0xFF112233 becomes 0x112233. The last MapPoint
        // argument is always null here.
        return new MapPoint(id, group, label, place.dimension,
                place.x, place.y, place.z, rgb & 0xFFFFFF, icon, null);
    }

    private static Icon glyph(String mark, Icon fallback) {
        // When Ui.glyph gives null for the mark, the caller's fallback is used, which is HOME for
        // homes and PIN for warps.
        Icon icon = Ui.glyph(mark);
        return icon == null ? fallback : icon;
    }

    @Override
    public String id() {
        return "slate_server";
    }

    @Override
    public List<MapPoint> points() {
        return points;
    }

    @Override
    public class_2561 groupName(String group) {
        // The groups used in make have translated names; any other group is shown as its raw text.
        return switch (group) {
            case "homes" -> Txt.t("map.group.homes");
            case "warps" -> Txt.t("map.group.warps");
            case "spawn" -> Txt.t("map.group.spawn");
            case "deaths" -> Txt.t("map.group.deaths");
            default -> class_2561.method_43470(group);
        };
    }

    @Override
    public List<MapAction> actions(MapPoint point) {
        List<MapAction> out = new ArrayList<>();
        String id = point.id();

        // Each branch looks the home or warp up again by name in the current state, because the
        // point list can be older than the state until the next refresh.
        if (id.startsWith(HOME)) {
            String name = id.substring(HOME.length());
            Home home = home(name);
            if (home == null) {
                return out; // deleted since the map last refreshed
            }
            // Actions depend on permissions checked at click time, so a home without them yields
            // an empty list.
            if (ServerState.may(Nodes.HOME_USE)) {
                out.add(MapAction.of("teleport", Txt.t("map.teleport"),
                        Icon.ARROW_RIGHT, () -> ServerActions.homeGo(name, null)));
            }
            if (ServerState.may(Nodes.HOME_SET)) {
                out.add(MapAction.of("edit", Txt.t("home.edit"), Icon.EDIT,
                        () -> new Forms.HomeForm(home).show()));
                out.add(MapAction.danger("delete", Txt.t("form.delete"), Icon.TRASH,
                        () -> Forms.confirmDelete(Txt.t("home.delete.title", name),
                                Txt.t("home.delete.body"),
                                () -> ServerActions.homeDelete(name, null, null))));
            }
            return out;
        }

        if (id.startsWith(WARP)) {
            String name = id.substring(WARP.length());
            Warp warp = warp(name);
            if (warp == null) {
                return out;
            }
            if (ServerState.may(Nodes.WARP_USE)) {
                out.add(MapAction.of("teleport", Txt.t("map.teleport"),
                        Icon.ARROW_RIGHT, () -> ServerActions.warpGo(name)));
            }
            if (ServerState.may(Nodes.WARP_SET)) {
                out.add(MapAction.of("edit", Txt.t("warp.edit"), Icon.EDIT,
                        () -> new Forms.WarpForm(warp).show()));
                out.add(MapAction.danger("delete", Txt.t("form.delete"), Icon.TRASH,
                        () -> Forms.confirmDelete(Txt.t("warp.delete.title", name),
                                Txt.t("warp.delete.body"),
                                () -> ServerActions.warpDelete(name, null))));
            }
            return out;
        }

        if (id.equals(SPAWN)) {
            if (ServerState.may(Nodes.SPAWN_USE)) {
                out.add(MapAction.of("teleport", Txt.t("map.teleport"),
                        Icon.ARROW_RIGHT, ServerActions::spawnGo));
            }
            return out;
        }

        if (id.equals(DEATH)) {
            SelfState self = ServerState.self();
            // Going back is offered only when the stored back place is the death, back is
            // non-null, the back feature is on and both back permissions are held. The death
            // waypoint itself can be shown without any of these.
            if (self.backIsDeath && self.back != null
                    && ServerState.feature("back")
                    && ServerState.may(Nodes.BACK_USE)
                    && ServerState.may(Nodes.BACK_DEATH)) {
                out.add(MapAction.of("teleport", Txt.t("map.back"),
                        Icon.UNDO, ServerActions::back));
            }
            return out;
        }
        // Ids in any other format fall through with no actions.
        return out;
    }

    /**
     * Linear search by exact, case-sensitive name; if two homes share a name, the first wins.
     */
    private static @Nullable Home home(String name) {
        for (Home h : ServerState.self().homes) {
            if (h.name.equals(name)) {
                return h;
            }
        }
        return null;
    }

    private static @Nullable Warp warp(String name) {
        for (Warp w : ServerState.warps().warps) {
            if (w.name.equals(name)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Right-clicking the map anywhere: while the server is available, offer
     * the actions it allows for that spot.
     */
    @Override
    public List<MapAction> at(MapSpots.Spot spot) {
        List<MapAction> out = new ArrayList<>();
        // Same guard as make: no actions at all without usable server state.
        if (!ServerState.available() || ServerState.newerServer()) {
            return out;
        }

        // Teleport-here is offered at any distance. Adding 0.5 to x and z aims at the block
        // centre, so x=10 becomes 10.5. y is passed as null when the spot has none.
        if (ServerState.may(Nodes.TP_POSITION)) {
            out.add(MapAction.of("teleport", Txt.t("map.teleport_here"),
                    Icon.ARROW_RIGHT, () -> ServerActions.tpPosition(spot.dimension(),
                    spot.x() + 0.5, spot.hasY() ? Double.valueOf(spot.y()) : null, spot.z() + 0.5)));
        }

        // The rest is only offered near where you stand.
        if (!near(spot)) {
            return out;
        }
        if (ServerState.feature("homes") && ServerState.may(Nodes.HOME_SET)) {
            // The button stays listed but is disabled once the home count reaches max. With max 3
            // and 3 homes, it shows the full message with 3.
            int max = ServerState.number(Nodes.HOMES_MAX);
            MapAction set = MapAction.of("home", Txt.t("home.set_here"), Icon.HOME,
                    () -> new Forms.HomeForm(null).show());
            out.add(ServerState.self().homes.size() >= max
                    ? set.disabled(Txt.t("home.full", max))
                    : set);
        }
        if (ServerState.feature("warps") && ServerState.may(Nodes.WARP_SET)) {
            out.add(MapAction.of("warp", Txt.t("warp.create_here"), Icon.PIN,
                    () -> new Forms.WarpForm(null).show()));
        }
        return out;
    }

    /**
     * Returns false when the player or field_1687 is null, or when the id string read from
     * field_1687 differs from spot.dimension(). Otherwise it checks x and z separately against
     * NEAR around the block centre and ignores height. Standing at x=100.0, spot x=105 (centre
     * 105.5) is 5.5 away and passes, while x=106 is 6.5 away and fails.
     */
    private static boolean near(MapSpots.Spot spot) {
        class_310 mc = class_310.method_1551();
        class_746 me = mc.field_1724;
        if (me == null || mc.field_1687 == null) {
            return false;
        }
        if (!mc.field_1687.method_27983().method_29177().toString().equals(spot.dimension())) {
            return false;
        }
        return Math.abs(me.method_23317() - (spot.x() + 0.5)) <= NEAR
                && Math.abs(me.method_23321() - (spot.z() + 0.5)) <= NEAR;
    }
}
