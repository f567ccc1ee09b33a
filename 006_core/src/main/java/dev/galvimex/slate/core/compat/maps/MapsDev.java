/*
 * Sets up a development harness for the maps integration, switched on by a system property. When
 * on, it registers named entries in CoreActions.SCREEN_FACTORIES that open a map, change pins and
 * places, or queue cursor and click steps. A client-tick listener runs the queued steps from
 * STEPS, one step every STEP ticks. In the "true" mode, a Places object also supplies made-up
 * points and spot actions. Places builds its points on the first tick that has a player and a
 * level, rebuilds them after CLIENT_LEFT_SERVER clears them, and reports every change through
 * MapPoints.changed(). Each call to init registers its listeners again.
 */
package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.map.MapSpots;
import dev.galvimex.slate.core.mixin.MouseHandlerAccessor;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Development harness for the maps integration: made-up places and points, and scripted <em>CoreActions</em> entries that open
 * maps, press through menus and run actions.
 *
 * <p>Off unless <code>-Dslate.maps.devPlaces</code> is <code>true</code> (harness and made-up places) or <code>harness</code>
 * (harness only). The made-up places are dropped when the client leaves the server.
 */
final class MapsDev {
  private static final String SWITCH = "slate.maps.devPlaces";
  private static final int STEP = 4; //<-- ticks between scripted steps

  private static final ArrayDeque<Runnable> STEPS = new ArrayDeque<>();
  private static int nextStepIn;

  static void init() {
    final var mode = System.getProperty(SWITCH, "");
    // The match ignores case. "true" turns on the harness and the places, "harness" turns on the
    // harness alone, and any other value, including the empty default, returns before anything is
    // registered.
    final boolean places = "true".equalsIgnoreCase(mode);
    if(!places && !"harness".equalsIgnoreCase(mode))
      return;

    // The object is built in both modes because the rename_base and add_camp entries act on it. In
    // "harness" mode it is not registered as a provider.
    final var made = new Places();
    if(places) {
      MapPoints.register(made);
      MapSpots.register(made);
      SlateEvents.CLIENT_LEFT_SERVER.register(made::clear); //<-- points made for one server have no business on the next
    }
    SlateEvents.CLIENT_TICK_END.register(() -> {
      if(places)
        made.tick();
      // The countdown only moves while steps are queued. After later sets it to 3, the first step
      // runs on the third tick, and each later step runs four ticks after the one before it.
      if(!STEPS.isEmpty() && --nextStepIn <= 0) {
        nextStepIn = STEP;
        try {
          // The queue was checked as non-empty just above, so poll does not return null here.
          STEPS.poll().run();
        } catch(final Throwable t) {
          STEPS.clear(); //<-- after a failed step the rest would act on the wrong screen
          Slate.LOGGER.warn("[Slate] maps harness: {}", t.toString());
        }
      }
    });
    harness(made);

    Slate.LOGGER.info("[Slate] the maps harness is registered{} ({}={})", places ? ", and made-up places stand in for a module's" : "", SWITCH, mode);
  }

  private static void harness(final Places places) {
    // The map entries open the bridge's map screen when there is one, and otherwise keep the
    // current screen.
    put("slate_maps:xaero_map", p -> map("xaeroworldmap", p));
    put("slate_maps:journeymap_map", p -> map("journeymap", p));
    // If there is no screen, nothing happens. If the class has no public zoomIn, getMethod throws,
    // and put logs the failure and keeps the parent screen.
    put("slate_maps:zoom_in", p -> {
      if(p != null)
        p.getClass().getMethod("zoomIn").invoke(p); //<-- reflected: the map screen's class is not known here
      return p;
    });
    // later returns the current screen unchanged, so the places menu opens on the first queued
    // step, three ticks later.
    put("slate_maps:places_menu", p -> later(p, MapMenus::places));

    put("slate_maps:hide_warps", p -> {
      MapPins.setShown("warps", false);
      return p;
    });
    put("slate_maps:show_all", p -> {
      // Every group that MapPins lists is shown again, including "warps" after hide_warps.
      for(final var group : MapPins.groups())
        MapPins.setShown(group, true);
      return p;
    });
    put("slate_maps:rename_base", p -> {
      places.rename("home:base", word("place.camp"));
      return p;
    });
    put("slate_maps:add_camp", p -> {
      // The lookout goes 26 blocks west, 4 up and 18 north of the player's block. Running this
      // entry again replaces the place rather than adding a second one.
      places.addNear("home:lookout", "homes", word("place.lookout"), -26, 4, -18, 0xD9805E);
      return p;
    });

    put("slate_maps:state", p -> {
      Slate.LOGGER.info("[Slate] maps: {}", MapsCompat.describe());
      final var mc = class_310.method_1551();
      if(mc.field_1724 != null && mc.field_1687 != null) {
        final var dim = mc.field_1687.method_27983().method_29177().toString();
        // These two values are logged as the chunk coordinates and passed, with the dimension id,
        // to MapAreas.at.
        final int cx = mc.field_1724.method_31476().field_9181, cz = mc.field_1724.method_31476().field_9180;
        Slate.LOGGER.info("[Slate] maps: land at chunk {}, {} is {} (revision {})", cx, cz, MapAreas.at(dim, cx, cz), MapAreas.revision(dim));
      }
      return p;
    });

    // Each listed action gets its own entry, such as "slate_maps:spot/claim". The enhanced-for
    // variable is effectively final, so each lambda captures its own action.
    for(final var action : SPOT_ACTIONS)
      put("slate_maps:spot/" + action, p -> later(p, () -> spot(action)));
    for(final var pin : PIN_ACTIONS)
      put("slate_maps:pin/" + pin, p -> later(p, () -> pin(pin)));

    put("slate_maps:popup_type", p -> {
      for(final char ch : word("place.camp").toCharArray())
        Popups.charTyped(ch, 0); //<-- the path a player's keystrokes take
      return p;
    });
    put("slate_maps:popup_enter", p -> {
      Popups.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
      return p;
    });

    // This script presses the right button at 38%/36% of the window and moves to 58.5%/64% before
    // releasing. Each of the four steps runs four ticks after the one before it.
    put("slate_maps:select",
        p -> later(p, () -> pointer(0.38, 0.36), () -> press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true), () -> pointer(0.585, 0.64),
            () -> press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false)));
    // The press and release share one step, so the popup opens within a single tick. The cursor is
    // then aimed at row 5, and moved lets the screen's hover follow it.
    put("slate_maps:popup_here", p ->
        later(p, () -> pointer(0.3, 0.3), () -> { press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true); press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false); },
            () -> popupRow(0.3, 0.3, 5), MapsDev::moved));
    put("slate_maps:popup_places", p ->
        later(p, () -> pointer(0.3, 0.3), () -> { press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true); press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false); },
            () -> popupRow(0.3, 0.3, 6), MapsDev::moved));
    // This script works like popup_here, but it aims at row 2 of the pin popup and then
    // left-clicks to choose that row.
    put("slate_maps:popup_pin_second", p ->
        later(p, () -> pointer(0.5, 0.47), () -> { press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true); press(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false); },
            () -> popupPinRow(0.5, 0.47, 2), MapsDev::moved,
            () -> { press(GLFW.GLFW_MOUSE_BUTTON_LEFT, true); press(GLFW.GLFW_MOUSE_BUTTON_LEFT, false); }));
  }

  /**
   * Aims the cursor at a row of the pin popup opened at the given screen fractions, in window pixels; the popup's unit is 3 on
   * windows at least 1000 pixels high, 2 below.
   */
  private static void popupPinRow(final double fx, final double fy, final int row) {
    final var mc = class_310.method_1551();
    // At a window height of 1080, unit is 3, so row 2 lands 3 × (8.3 + 12.3) = 61.8 pixels below
    // the click and 81 pixels to its right. At a height of 720, unit is 2.
    final int unit = mc.method_22683().method_4507() >= 1000 ? 3 : 2;
    final var mouse = (MouseHandlerAccessor) mc.field_1729;
    mouse.slate$setXpos(fx * mc.method_22683().method_4480() + unit * 27);
    mouse.slate$setYpos(fy * mc.method_22683().method_4507() + unit * (8.3 + 12.3 * (row - 1)));
  }

  /** Aims the cursor at a row of the popup opened at the given screen fractions. */
  private static void popupRow(final double fx, final double fy, final int row) {
    final var mc = class_310.method_1551();
    final int unit = mc.method_22683().method_4507() >= 1000 ? 3 : 2;
    final var mouse = (MouseHandlerAccessor) mc.field_1729;
    mouse.slate$setXpos(fx * mc.method_22683().method_4480() + unit * 40);
    // Row 5 at unit 2 lands 2 × (9 + 48) = 114 pixels below the click point. With fy 0.3 on a
    // 720-pixel window, that puts the cursor at y = 216 + 114 = 330.
    mouse.slate$setYpos(fy * mc.method_22683().method_4507() + unit * (9 + 12 * (row - 1)));
  }

  /** Tells the open screen where the cursor now is, in scaled units, so hover follows it. */
  private static void moved() {
    final var mc = class_310.method_1551();
    if(mc.field_1755 == null)
      return;
    // The window-pixel position is scaled by the ratio of scaled size to window size. For example,
    // 960 × 480 / 1920 gives 240. The divisor is kept at least 1, so a zero size does not divide
    // by zero.
    mc.field_1755.method_16014(mc.field_1729.method_1603() * mc.method_22683().method_4486() / Math.max(1, mc.method_22683().method_4480()),
        mc.field_1729.method_1604() * mc.method_22683().method_4502() / Math.max(1, mc.method_22683().method_4507()));
  }

  /** Aims the cursor by fraction of the window. */
  private static void pointer(final double fx, final double fy) {
    final var mc = class_310.method_1551();
    final var mouse = (MouseHandlerAccessor) mc.field_1729;
    // Only the stored position changes here. The screen hears of it through press or moved.
    mouse.slate$setXpos(fx * mc.method_22683().method_4480());
    mouse.slate$setYpos(fy * mc.method_22683().method_4507());
  }

  /** Presses or releases a mouse button on the open screen at the cursor, converted to scaled units. */
  private static void press(final int button, final boolean down) {
    final var mc = class_310.method_1551();
    if(mc.field_1755 == null) //<-- no screen, nothing to click
      return;
    // This uses the same pixel-to-scaled conversion as moved, with the divisor kept at least 1.
    final double sx = mc.field_1729.method_1603() * mc.method_22683().method_4486() / Math.max(1, mc.method_22683().method_4480());
    final double sy = mc.field_1729.method_1604() * mc.method_22683().method_4502() / Math.max(1, mc.method_22683().method_4507());
    if(down)
      mc.field_1755.method_25402(sx, sy, button);
    else
      mc.field_1755.method_25406(sx, sy, button);
  }

  private static String word(final String key) {
    // The key is prefixed with "slate.maps.dev.", so "place.camp" looks up
    // "slate.maps.dev.place.camp".
    return class_2561.method_43471("slate.maps.dev." + key).getString();
  }

  @FunctionalInterface
  private interface Entry { class_437 open(class_437 parent) throws Exception; }

  /**
   * Every entry is wrapped so that any Throwable from the factory, errors included, is caught. The
   * wrapper then returns the parent screen.
   */
  private static void put(final String id, final Entry factory) {
    CoreActions.SCREEN_FACTORIES.put(id, parent -> {
      try {
        return factory.open(parent);
      } catch(final Throwable t) { //<-- a failed entry leaves the current screen in place
        Slate.LOGGER.warn("[Slate] maps harness: {} failed: {}", id, t.toString());
        return parent;
      }
    });
  }

  /** Replaces the queued steps with these, run a few ticks apart, and keeps the current screen. */
  private static class_437 later(final class_437 parent, final Runnable... steps) {
    // Clearing first means a new scripted entry cancels whatever steps an earlier one left in the
    // queue.
    STEPS.clear();
    STEPS.addAll(List.of(steps));
    nextStepIn = STEP - 1; //<-- the first step comes one tick sooner than the gap between the rest
    return parent;
  }

  private static class_437 map(final String id, final class_437 parent) {
    final var bridge = MapsCompat.bridge(id);
    // The current screen is kept when no bridge has this id or the bridge gives no map screen.
    final var screen = bridge == null ? null : bridge.mapScreen();
    return screen != null ? screen : parent;
  }

  /**
   * Only harness reads these lists, and it runs when init is called, after class initialization.
   * So declaring them below their use is fine.
   */
  private static final List<String> SPOT_ACTIONS = List.of("claim", "unclaim", "force_load", "team_home", "team_waypoint", "team_ping", "dev_home", "dev_warp", "dev_teleport");
  private static final List<String> PIN_ACTIONS = List.of("home:base/rename", "home:base/delete", "home:mine/teleport", "warp:arena/teleport", "team:home/teleport", "team:home/delete");

  /** Runs the spot action with this id at the player's block, without a known Y. */
  private static void spot(final String action) {
    final var mc = class_310.method_1551();
    if(mc.field_1724 == null || mc.field_1687 == null)
      return;
    // The X and Z come from the player's block, and Integer.MIN_VALUE goes in the Y slot.
    final var spot = MapMenus.spot(mc.field_1687.method_27983().method_29177().toString(), mc.field_1724.method_31477(), Integer.MIN_VALUE, mc.field_1724.method_31479());
    for(final var a : MapMenus.at(spot, null)) {
      if(!a.id().equals(action))
        continue;
      Slate.LOGGER.info("[Slate] maps harness: {} at {} ({})", action, spot, a.enabled() ? "runs" : "greyed out");
      // The first action whose id matches is run whether or not it is enabled. The log line before
      // it records which.
      MapMenus.run(a);
      return;
    }
    Slate.LOGGER.info("[Slate] maps harness: nothing offers {} at {}", action, spot);
  }

  /** Runs a pin's action, named as "pin id/action id". */
  private static void pin(final String named) {
    // "team:home/teleport" splits into the pin "team:home" and the action "teleport". Every
    // PIN_ACTIONS entry has a slash. A name without one would make substring throw, which the tick
    // handler catches before clearing the queue.
    final int slash = named.lastIndexOf('/'); //<-- pin ids contain ':' but no '/': "home:base/teleport"
    final var pin = MapPins.byId(named.substring(0, slash));
    if(pin == null) {
      Slate.LOGGER.info("[Slate] maps harness: no pin {}", named.substring(0, slash));
      return;
    }
    for(final var a : MapPoints.actions(pin.point())) {
      if(!a.id().equals(named.substring(slash + 1)))
        continue;
      Slate.LOGGER.info("[Slate] maps harness: {} ({})", named, a.enabled() ? "runs" : "greyed out");
      MapMenus.run(a);
      return;
    }
    Slate.LOGGER.info("[Slate] maps harness: {} has no such action", named);
  }

  /**
   * Made-up places around where the player first stands, with teleport, rename and delete actions, plus home, warp and teleport
   * actions at any spot.
   */
  private static final class Places implements MapPoints.Provider, MapSpots.Provider {
    /**
     * The list is replaced whole with an unmodifiable copy, never changed in place, so the list
     * points() returns does not change after it is handed out.
     */
    private List<MapPoint> points = List.of();
    private boolean made; //<-- reset when the client leaves the server
    private int nextName = 1; //<-- numbers the ids of places made from a spot

    @Override
    public String id() {
      return "slate_dev";
    }

    @Override
    public List<MapPoint> points() {
      return points;
    }

    void tick() {
      final var mc = class_310.method_1551();
      final var player = mc.field_1724;
      // made is set before the points are built, so they are built once per server. Until a player
      // and a level exist, each tick just returns.
      if(made || player == null || mc.field_1687 == null)
        return;
      made = true;
      final var here = mc.field_1687.method_27983().method_29177().toString();
      // With the player at (100, 64, -20), "home:mine" goes to (66, 46, 2). The nether home goes
      // to x = 100 / 8 + 6 = 18 and z = -20 / 8 - 4 = -6, because int division truncates toward
      // zero and gives -2.
      final int x = player.method_31477(), y = player.method_31478(), z = player.method_31479();
      final var out = new ArrayList<MapPoint>();
      out.add(point("home:base", "homes", class_2561.method_43471("slate.maps.dev.place.base"), here, x, y, z, 0x5CC8A8, null));
      out.add(point("home:mine", "homes", class_2561.method_43471("slate.maps.dev.place.mine"), here, x - 34, y - 18, z + 22, 0xE0A458, Icon.BLOCK));
      out.add(point("warp:market", "warps", class_2561.method_43471("slate.maps.dev.place.market"), here, x + 48, y, z - 30, 0x5BA8E0, null));
      out.add(point("warp:arena", "warps", class_2561.method_43471("slate.maps.dev.place.arena"), here, x - 60, y + 6, z - 44, 0xB57EDC, Icon.SWORD));
      out.add(point("spawn:spawn", "spawn", class_2561.method_43471("slate.maps.dev.place.spawn"), here, x + 72, y, z + 16, 0xE8E4D8, null));
      out.add(point("death:last", "deaths", class_2561.method_43471("slate.maps.dev.place.death"), here, x + 20, y, z + 38, 0xE5484D, null));
      out.add(point("home:nether", "homes", class_2561.method_43471("slate.maps.dev.place.nether"), "minecraft:the_nether", x / 8 + 6, 70, z / 8 - 4, 0xD9805E, null));
      set(out);
    }

    void clear() {
      made = false;
      // When there are no points, set is skipped, so no change is reported for nothing.
      if(!points.isEmpty())
        set(List.of());
    }

    private void set(final List<MapPoint> next) {
      // The copy is what points() hands out, and MapPoints.changed() is called after every
      // replacement.
      points = List.copyOf(next);
      MapPoints.changed();
    }

    private static MapPoint point(final String id, final String group, final class_2561 label, final String dim, final int x, final int y, final int z, final int rgb, @Nullable final Icon icon) {
      // Adding 0.5 centers X and Z on the block, while Y stays at the block's base. The final
      // argument, the owner, is left null.
      return new MapPoint(id, group, label, dim, x + 0.5, y, z + 0.5, rgb, icon, null);
    }

    @Override
    public List<MapAction> actions(final MapPoint point) {
      final var out = new ArrayList<MapAction>();
      final var teleport = MapAction.of("teleport", class_2561.method_43471("slate.maps.dev.teleport"), Icon.SEND, () -> teleport(point.dimension(), point.x(), point.y(), point.z()));
      out.add("warp:arena".equals(point.id()) ? teleport.disabled(class_2561.method_43471("slate.maps.dev.closed")) : teleport); //<-- one greyed-out action, with its reason
      // Only homes and warps get rename. Every group except spawn gets delete, so spawn offers
      // teleport alone and the death point offers teleport and delete.
      if("homes".equals(point.group()) || "warps".equals(point.group())) {
        out.add(MapAction.of("rename", class_2561.method_43471("slate.maps.dev.rename"), Icon.EDIT, () ->
            SlateModal.prompt(class_2561.method_43471("slate.maps.dev.rename.title"), null, point.label().getString(), name -> rename(point.id(), name))));
      }
      if(!"spawn".equals(point.group()))
        out.add(MapAction.danger("delete", class_2561.method_43471("slate.maps.dev.delete"), Icon.TRASH, () ->
            SlateModal.confirmDanger(class_2561.method_43471("slate.maps.dev.delete.title"), class_2561.method_43469("slate.maps.dev.delete.body", point.label()),
                class_2561.method_43471("slate.maps.dev.delete"), () -> remove(point.id()))));
      return out;
    }

    void rename(final String id, final String name) {
      // A null or blank name changes nothing. Otherwise every point with this id gets a label
      // built from the trimmed text, and all its other fields are kept.
      final var to = name == null ? "" : name.trim();
      if(to.isEmpty())
        return;
      final var out = new ArrayList<>(points);
      for(int i = 0; i < out.size(); i++) {
        final var p = out.get(i);
        if(p.id().equals(id))
          out.set(i, new MapPoint(p.id(), p.group(), class_2561.method_43470(to), p.dimension(), p.x(), p.y(), p.z(), p.rgb(), p.icon(), p.owner()));
      }
      set(out);
    }

    private void remove(final String id) {
      final var out = new ArrayList<>(points);
      // Every point with this id is dropped. An unknown id still calls set and reports a change.
      out.removeIf(p -> p.id().equals(id));
      set(out);
    }

    /** Adds a place offset from the player's block. */
    void addNear(final String id, final String group, final String name, final int dx, final int dy, final int dz, final int rgb) {
      final var mc = class_310.method_1551();
      if(mc.field_1724 == null || mc.field_1687 == null)
        return;
      add(id, group, name, mc.field_1687.method_27983().method_29177().toString(), mc.field_1724.method_31477() + dx,
          mc.field_1724.method_31478() + dy, mc.field_1724.method_31479() + dz, rgb);
    }

    private void add(final String id, final String group, final String name, final String dim, final int x, final int y, final int z, final int rgb) {
      final var out = new ArrayList<>(points);
      out.removeIf(p -> p.id().equals(id)); //<-- setting the same place down twice replaces it
      out.add(point(id, group, class_2561.method_43470(name), dim, x, y, z, rgb, null));
      set(out);
    }

    private static void teleport(final String dim, final double x, final double y, final double z) {
      final var mc = class_310.method_1551();
      if(mc.field_1724 == null || mc.method_1562() == null)
        return;
      // Locale.ROOT keeps '.' as the decimal mark. For example, "execute in minecraft:overworld
      // run tp @s 66.5 46.0 2.5" is sent as a command.
      mc.method_1562().method_45730(String.format(Locale.ROOT, "execute in %s run tp @s %.1f %.1f %.1f", dim, x, y, z));
      mc.method_1507(null);
    }

    @Override
    public List<MapAction> at(final MapSpots.Spot spot) {
      final var mc = class_310.method_1551();
      if(mc.field_1724 == null)
        return List.of();
      final int y = spot.hasY() ? spot.y() : mc.field_1724.method_31478(); //<-- the player's height where the spot has no Y
      final var out = new ArrayList<MapAction>();
      out.add(MapAction.of("dev_home", class_2561.method_43471("slate.maps.dev.home_here"), Icon.HOME, () ->
          SlateModal.prompt(class_2561.method_43471("slate.maps.dev.home_here"), class_2561.method_43471("slate.maps.dev.name"), "",
              name -> add("home:made" + nextName++, "homes", name.isBlank() ? word("place.home") : name.trim(), spot.dimension(), spot.x(), y, spot.z(), 0x5CC8A8))));
      out.add(MapAction.of("dev_warp", class_2561.method_43471("slate.maps.dev.warp_here"), Icon.COMPASS, () ->
          SlateModal.prompt(class_2561.method_43471("slate.maps.dev.warp_here"), class_2561.method_43471("slate.maps.dev.name"), "",
              name -> add("warp:made" + nextName++, "warps", name.isBlank() ? word("place.warp") : name.trim(), spot.dimension(), spot.x(), y, spot.z(), 0x5BA8E0))));
      final var teleport = MapAction.of("dev_teleport", class_2561.method_43471("slate.maps.dev.teleport_here"), Icon.SEND, () ->
          teleport(spot.dimension(), spot.x() + 0.5, y, spot.z() + 0.5));
      out.add(spot.hasY() ? teleport : teleport.disabled(class_2561.method_43471("slate.maps.dev.no_ground"))); //<-- without a known ground height teleporting is greyed out
      return out;
    }
  }

  private MapsDev() {
  }
}
