package dev.galvimex.slate.core.compat.xaero;

import com.google.common.collect.Lists;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_437;

import xaero.common.HudMod;
import xaero.common.gui.GuiAddWaypoint;
import xaero.common.gui.GuiMinimapMain;
import xaero.common.gui.GuiWaypoints;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.set.WaypointSet;
import xaero.lib.client.gui.config.context.BuiltInEditConfigScreenContexts;
import xaero.lib.client.gui.widget.dropdown.DropDownWidget;
import xaero.lib.common.config.option.ConfigOption;
import xaero.lib.common.config.profile.ConfigProfile;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.GuiWorldMapSettings;

/**
 * Registers harness actions that open Xaero's minimap and world-map screens and adjust the
 * settings they are drawn with.
 *
 * <p>Some actions are not performed in place but queued and run a few ticks later, so that
 * they act on the screen that is open by then.
 */
final class XaeroHarness {
   private static Runnable later;
   private static int laterIn;

   private XaeroHarness() {
   }

   static void register(boolean minimap, boolean worldMap) {
      if (worldMap) {
         put("xaero:world_map", WorldMapScreens::map);
         put("xaero:world_map_settings", WorldMapScreens::settings);
         put("xaero:map_message", WorldMapScreens::message);
         // Pinned to the world map's own slot rather than following the global setting.
         put("xaero:style_world_map_vanilla", p -> style(p, "xaero:world_map", Style.VANILLA));
         put("xaero:style_world_map_slate", p -> style(p, "xaero:world_map", Style.SLATE));
      }
      if (minimap) {
         put("xaero:minimap_settings", MinimapScreens::settings);
         put("xaero:waypoints", MinimapScreens::waypoints);
         put("xaero:add_waypoint", MinimapScreens::addWaypoint);
         put("xaero:sample_waypoints", MinimapScreens::sampleWaypoints);
         // Minimap shape: 1 is round, 0 is square.
         put("xaero:shape_round", p -> MinimapScreens.option(p, 0, 1));
         put("xaero:shape_square", p -> MinimapScreens.option(p, 0, 0));
         put("xaero:north_locked", p -> MinimapScreens.option(p, 1, 1));
         put("xaero:north_free", p -> MinimapScreens.option(p, 1, 0));
         // Compass location: 2 is on the frame, 1 is inside it.
         put("xaero:compass_on_frame", p -> MinimapScreens.option(p, 2, 2));
         put("xaero:compass_inside", p -> MinimapScreens.option(p, 2, 1));
         // Pinned to the minimap's own slot rather than following the global setting.
         put("xaero:style_minimap_vanilla", p -> style(p, "xaero:minimap", Style.VANILLA));
         put("xaero:style_minimap_slate", p -> style(p, "xaero:minimap", Style.SLATE));
      }
      put("xaero:style_follow", p -> style(p, null, null));
      put("xaero:global_vanilla", p -> global(p, Style.VANILLA));
      put("xaero:global_slate", p -> global(p, Style.SLATE));
      put("xaero:translucent_on", p -> translucent(p, true));
      put("xaero:translucent_off", p -> translucent(p, false));
      put("xaero:accent_blue", p -> accent(p, 0xFF5E9BD9));
      put("xaero:accent_default", p -> accent(p, 0xFF8A1C1C));
      // Deferred, so they act on the screen that is open once the command has been handled.
      put("xaero:open_dropdown", p -> later(p, () -> LibraryWidgets.openDropdown(false)));
      put("xaero:open_dropdown_lowest", p -> later(p, () -> LibraryWidgets.openDropdown(true)));
      put("xaero:scroll_end", p -> later(p, XaeroHarness::scrollToEnd));

      // The tick handler is registered on every call, so register is expected to run once.
      SlateEvents.CLIENT_TICK_END.register(XaeroHarness::tick);
      Slate.LOGGER.info("[Slate] Xaero's screens are registered for the harness");

      // Lists what the restyle relies on in Xaero's classes that this install lacks; guarded
      // so a failure while looking through them only logs.
      try {
         Slate.LOGGER.info("[Slate] harness: of what the restyle holds on to in Xaero's classes, missing here: {}",
            XaeroPreflight.missing(minimap, worldMap));
      } catch (Throwable t) {
         Slate.LOGGER.warn("[Slate] harness: Xaero's classes could not be looked through: {}", t.toString());
      }
   }

   /** Sets the accent colour and reloads the theme. */
   private static class_437 accent(class_437 parent, int argb) {
      Slate.config().accent = Colors.toHex(argb);
      Theme.reload();
      return parent;
   }

   /**
    * Pins the given slot to a style. With no slot, the pins on Xaero's minimap and world-map
    * slots are removed so that both follow the global style again.
    */
   private static class_437 style(class_437 parent, String slot, Style style) {
      CoreConfig config = Slate.config();
      // A null slot is how the follow action asks for both Xaero pins to be removed; the style
      // argument is then ignored.
      if (slot == null) {
         // With no per-screen overrides at all there is nothing to remove, but the menus are still
         // refreshed below.
         if (config.screens != null) {
            config.screens.remove("xaero:minimap");
            config.screens.remove("xaero:world_map");
         }
      } else {
         config.overrideOrCreate(slot).style = style.name();
      }
      MenuSlots.refresh();
      return parent;
   }

   private static class_437 global(class_437 parent, Style style) {
      Slate.config().setStyle(style);
      MenuSlots.refresh();
      // Changing the global style also invalidates the reskin, which the per-slot and translucency
      // changes do not.
      Reskin.invalidate();
      return parent;
   }

   private static class_437 translucent(class_437 parent, boolean on) {
      Slate.config().translucentPanels = on;
      MenuSlots.refresh();
      return parent;
   }

   // ---- the deferred opens ----

   /**
    * Queues the action to run three ticks from now, replacing any action still waiting.
    */
   private static class_437 later(class_437 parent, Runnable action) {
      // Only one action waits at a time: queuing another before the first has run replaces it and
      // restarts the three-tick count.
      later = action;
      laterIn = 3;
      return parent;
   }

   private static void tick() {
      // The pre-decrement counts this tick, so with laterIn set to 3 the action runs on the third
      // tick after it was queued; nothing is counted down while no action is waiting.
      if (later == null || --laterIn > 0) {
         return;
      }
      Runnable action = later;
      // Cleared before running, so an action that throws is dropped rather than retried every
      // tick, and an action that queues another is not overwritten afterwards.
      later = null;
      try {
         action.run();
      } catch (Throwable t) {
         Slate.LOGGER.warn("[Slate] harness: {}", t.toString());
      }
   }

   private static void scrollToEnd() {
      class_437 screen = class_310.method_1551().field_1755;
      if (screen != null) {
         scrollToEnd(screen.method_25396());
      }
   }

   /**
    * Carries every scroll panel to the far end of its range, in this list and in every
    * container nested in it.
    */
   private static void scrollToEnd(List<? extends class_364> children) {
      for (class_364 child : children) {
         if (child instanceof SlateScrollPanel panel) {
            // Far past whatever the range is; the panel clamps it to its end.
            panel.scrollTo(Double.MAX_VALUE);
         }
         // A panel that is also a container is both scrolled and searched, so panels inside panels
         // reach their end too.
         if (child instanceof class_4069 container) {
            scrollToEnd(container.method_25396());
         }
      }
   }

   private static void put(String id, Function<class_437, class_437> factory) {
      // Any throwable from building the screen is logged and the parent is returned, so a harness
      // action never leaves the caller without a screen.
      CoreActions.SCREEN_FACTORIES.put(id, parent -> {
         try {
            return factory.apply(parent);
         } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] harness: {} could not be opened: {}", id, t.toString());
            return parent;
         }
      });
   }

   /**
    * Opens a dropdown on the current screen as a click would.
    */
   private static final class LibraryWidgets {
      /** {@code lowest} picks the dropdown placed furthest down; otherwise the first one is opened. */
      static void openDropdown(boolean lowest) {
         class_437 screen = class_310.method_1551().field_1755;
         if (screen == null) {
            return;
         }
         DropDownWidget found = null;
         // Only the screen's direct children are looked at; a dropdown nested inside a container
         // is not found.
         for (class_364 child : screen.method_25396()) {
            if (!(child instanceof DropDownWidget dropdown)) {
               continue;
            }
            // Without lowest the first dropdown found is taken and the loop stops at once; with
            // lowest the whole list is walked and a later dropdown replaces the current pick only
            // when its y is strictly greater, so on a tie the earlier one is kept.
            if (found == null || (lowest && dropdown.method_46427() > found.method_46427())) {
               found = dropdown;
            }
            if (!lowest) {
               break;
            }
         }
         if (found != null) {
            found.setClosed(false);
         }
      }
   }

   private static final class WorldMapScreens {
      static class_437 map(class_437 parent) {
         class_310 mc = class_310.method_1551();
         WorldMapSession session = WorldMapSession.getCurrentSession();
         class_1297 camera = mc.method_1560();
         // Without a world-map session or a camera entity there is nothing to draw, so the current
         // screen is kept.
         if (session == null || camera == null) {
            return parent;
         }
         // Both null arguments are passed as they stand; the map is opened with no parent, so
         // closing it does not return to the screen the action was called from.
         return new GuiMap(null, null, session.getMapProcessor(), camera);
      }

      static class_437 settings(class_437 parent) {
         return new GuiWorldMapSettings(parent, BuiltInEditConfigScreenContexts.CLIENT);
      }

      static class_437 message(class_437 parent) {
         WorldMapSession session = WorldMapSession.getCurrentSession();
         if (session == null) {
            return parent;
         }
         // Two messages, so the message box has more than one queued.
         session.getMapProcessor().getMessageBox().addMessage(class_2561.method_43470("The map was exported as a picture"));
         session.getMapProcessor().getMessageBox().addMessage(class_2561.method_43470("Cave mode is off"));
         return parent;
      }

   }

   private static final class MinimapScreens {
      static class_437 settings(class_437 parent) {
         return new GuiMinimapMain(HudMod.INSTANCE, parent, null, true, BuiltInEditConfigScreenContexts.CLIENT);
      }

      /**
       * The waypoint list of the current minimap session, or the parent when there is none.
       */
      static class_437 waypoints(class_437 parent) {
         MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
         return session == null ? parent : new GuiWaypoints(HudMod.INSTANCE, session, parent, null);
      }

      static class_437 addWaypoint(class_437 parent) {
         MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
         if (session == null) {
            return parent;
         }
         // The fresh empty list and the current world's root path and world are what the add
         // screen is opened with.
         return new GuiAddWaypoint(HudMod.INSTANCE, session, parent, Lists.newArrayList(),
            session.getWorldState().getCurrentWorldPath().getRoot(), session.getWorldManager().getCurrentWorld(), true);
      }

      /** Sets one of the options behind the shape (0), north-locked (1) and compass (other)
       *  buttons on the minimap settings screen in the current profile. */
      static class_437 option(class_437 parent, int which, int value) {
         ConfigProfile profile = HudMod.INSTANCE.getHudConfigs()
            .getClientConfigManager().getCurrentProfile();
         switch (which) {
            // The casts drop the options' type parameters so the int and boolean values can be
            // passed through one set call.
            case 0 -> profile.set((ConfigOption) MinimapProfiledConfigOptions.SHAPE, value);
            // Any non-zero value means north-locked.
            case 1 -> profile.set((ConfigOption) MinimapProfiledConfigOptions.NORTH_LOCKED, value != 0);
            // Any value of which other than 0 or 1 sets the compass location.
            default -> profile.set((ConfigOption) MinimapProfiledConfigOptions.COMPASS_LOCATION, value);
         }
         return parent;
      }

      private static boolean sampled;

      /**
       * Plants a few waypoints at fixed offsets from the player in the current waypoint set,
       * once per run and only when the set is empty.
       */
      static class_437 sampleWaypoints(class_437 parent) {
         class_310 mc = class_310.method_1551();
         MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
         // No player or no session leaves the flag unset, so a later call can still plant the
         // waypoints once both exist.
         if (session == null || mc.field_1724 == null || sampled) {
            return parent;
         }
         WaypointSet set = session.getWorldManager().getCurrentWorld().getCurrentWaypointSet();
         if (set == null) {
            return parent;
         }
         // Marked as sampled as soon as a set exists, even when it already holds waypoints, so the
         // waypoints are planted at most once per run and a later call never adds to a set that
         // has since been filled.
         sampled = true;
         if (!set.isEmpty()) {
            return parent;
         }
         int x = mc.field_1724.method_31477();
         int y = mc.field_1724.method_31478();
         int z = mc.field_1724.method_31479();
         // Offsets are fixed relative to the player's block position; a player at 100, 64, -20
         // gets Home at 106, 65, -2.
         set.add(new Waypoint(x + 6, y + 1, z + 18, "Home", "H", WaypointColor.GREEN));
         set.add(new Waypoint(x - 14, y + 4, z + 26, "Mine", "M", WaypointColor.GOLD));
         set.add(new Waypoint(x + 30, y + 8, z + 44, "Village", "V", WaypointColor.AQUA));
         return parent;
      }
   }
}
