package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.function.Function;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;
import journeymap.client.JourneymapClient;
import journeymap.client.properties.MiniMapProperties;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.dialog.AutoMapPopup;
import journeymap.client.ui.dialog.DeleteMapPopup;
import journeymap.client.ui.dialog.about.AboutScreen;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.minimap.MiniMap;
import journeymap.client.ui.minimap.Shape;
import journeymap.client.ui.option.ClientOptionsManager;
import journeymap.client.ui.waypointmanager.WaypointManager;
import journeymap.client.ui.waypointmanager.group.EditGroupPopup;
import journeymap.client.ui.waypointmanager.waypoint.WaypointEditor;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Opens JourneyMap's own screens on demand and flips Slate's styles live, so the restyle can be looked
 * at. Whatever fails to open is logged and leaves the parent screen in place.
 */
final class JourneyMapHarness {

    private JourneyMapHarness() {}

    /** An action to run a few ticks from now, and how many ticks are left; set by {@link #later}. */
    private static Runnable later;
    private static int laterIn;
    /**
     * Set once the first sample try gets past its null checks, so waypoints are laid at most once
     * per run, even if that try finds existing waypoints.
     */
    private static boolean sampled;

    /**
     * Fills Slate's screen factories with JourneyMap ids. Every factory returns the parent or a
     * new screen, so an id that only acts leaves the current screen open.
     */
    static void register() {
        put("journeymap:fullscreen", parent -> new Fullscreen());
        put("journeymap:options", parent -> new ClientOptionsManager(parent, false));
        put("journeymap:waypoints", parent -> new WaypointManager(parent));
        put("journeymap:about", parent -> new AboutScreen(parent));
        // Popups open a few ticks later, once the asking screen is out of the way.
        put("journeymap:waypoint_editor", parent -> later(parent, () -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                new WaypointEditor(true, mc.field_1724.method_24515()).display();
            }
        }));
        put("journeymap:delete_map", parent -> later(parent, () -> new DeleteMapPopup().display()));
        put("journeymap:automap", parent -> later(parent, () -> new AutoMapPopup().display()));
        put("journeymap:grid", parent -> later(parent, () -> UIManager.INSTANCE.openGridEditor()));
        put("journeymap:group_editor", parent -> later(parent, () -> new EditGroupPopup(class_2561.method_43471("jm.waypoint.group.edit.label")).display()));
        put("journeymap:sample_waypoints", JourneyMapHarness::sampleWaypoints);

        // The minimap's frame in each live shape: set the active properties and the displayed ones together, so the drawn shape changes now.
        put("journeymap:shape_square", parent -> shape(parent, Shape.Square));
        put("journeymap:shape_circle", parent -> shape(parent, Shape.Circle));
        put("journeymap:shape_wide", parent -> shape(parent, Shape.Rectangle_Horizontal));
        put("journeymap:shape_tall", parent -> shape(parent, Shape.Rectangle_Vertical));

        // Per-screen styles, flipped live while looking.
        put("journeymap:style_screens_vanilla", parent -> style(parent, "journeymap:fullscreen", Style.VANILLA));
        put("journeymap:style_screens_slate", parent -> style(parent, "journeymap:fullscreen", Style.SLATE));
        put("journeymap:style_minimap_vanilla", parent -> style(parent, "journeymap:minimap", Style.VANILLA));
        put("journeymap:style_minimap_slate", parent -> style(parent, "journeymap:minimap", Style.SLATE));
        put("journeymap:style_follow", parent -> style(parent, null, null));
        put("journeymap:global_vanilla", parent -> global(parent, Style.VANILLA));
        put("journeymap:global_slate", parent -> global(parent, Style.SLATE));
        // ARGB accents, applied live.
        put("journeymap:accent_blue", parent -> accent(parent, 0xFF5E9BD9));
        put("journeymap:accent_default", parent -> accent(parent, 0xFF8A1C1C));

        // The tick hook drives {@link #later}; without it, popup actions would never run.
        SlateEvents.CLIENT_TICK_END.register(JourneyMapHarness::tick);
        Slate.LOGGER.info("[Slate] JourneyMap's screens are registered for the harness");
        try {
            // The preflight reads class files, not classes, so it can run here without loading
            // JourneyMap; a failure is only logged.
            Slate.LOGGER.info("[Slate] harness: of what the restyle holds on to in JourneyMap's classes, missing here: {}", JourneyMapPreflight.missing());
        } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] harness: JourneyMap's classes could not be looked through: {}", t.toString());
        }
    }

    /** Sets the minimap's shape, live, to look at each one. */
    private static class_437 shape(class_437 parent, Shape shape) {
        // Assumes the minimap already exists; a null here throws, and {@link #put} turns that into
        // a logged warning.
        MiniMap minimap = UIManager.INSTANCE.getMiniMap();
        // The displayed map's properties, when there are any, and the active ones, then a reset so the frame is drawn in the new shape.
        MiniMapProperties drawn = minimap.getCurrentMinimapProperties();
        if (drawn != null) {
            drawn.shape.set(shape);
        }
        JourneymapClient.getInstance().getActiveMiniMapProperties().shape.set(shape);
        // Without the reset, the new shape is stored but the frame keeps its old geometry until
        // the minimap rebuilds on its own.
        minimap.reset();
        return parent;
    }

    /** Lays a handful of waypoints on the map, once per run, so the map draws something and the restyle can be seen over it. */
    private static class_437 sampleWaypoints(class_437 parent) {
        class_310 mc = class_310.method_1551();
        // No player or level means no spot to lay waypoints from, and a second call is a no-op.
        if (mc.field_1724 == null || mc.field_1687 == null || sampled) {
            return parent;
        }
        sampled = true;

        // A world that already has waypoints is left alone.
        if (!ClientAPI.INSTANCE.getAllWaypoints().isEmpty()) {
            return parent;
        }

        class_2338 at = mc.field_1724.method_24515();
        // Offsets are relative to the player's block, e.g. Home sits 6 east, 1 up and 18 south of
        // where the player stands.
        waypoint(mc, at.method_10069(6, 1, 18), "Home", 0x55FF55);
        waypoint(mc, at.method_10069(-14, 4, 26), "Mine", 0xFFAA00);
        waypoint(mc, at.method_10069(30, 8, 44), "Village", 0x55FFFF);
        return parent;
    }

    private static void waypoint(class_310 mc, class_2338 pos, String name, int rgb) {
        // Uses the current level's dimension; callers have checked that the level is not null.
        Waypoint waypoint = WaypointFactory.createClientWaypoint("journeymap", pos, name, mc.field_1687.method_27983(), true);
        waypoint.setColor(rgb);
        ClientAPI.INSTANCE.addWaypoint("journeymap", waypoint);
    }

    /** Re-themes to the given accent, live, to look at each. */
    private static class_437 accent(class_437 parent, int argb) {
        // The accent is stored as hex text in the config, and the theme reload is what makes the
        // new colour show.
        Slate.config().accent = Colors.toHex(argb);
        Theme.reload();
        return parent;
    }

    /** Flips a slot's style live. A null slot clears JourneyMap's overrides so the global style shows instead. */
    private static class_437 style(class_437 parent, String slot, Style style) {
        CoreConfig config = Slate.config();
        // Follow mode drops both JourneyMap overrides, so the screens and minimap fall back to the
        // global style.
        if (slot == null) {
            if (config.screens != null) {
                config.screens.remove("journeymap:fullscreen");
                config.screens.remove("journeymap:minimap");
            }
        } else {
            // A non-null slot must come with a non-null style, or name() throws, which {@link
            // #put} logs.
            config.overrideOrCreate(slot).style = style.name();
        }
        MenuSlots.refresh();
        return parent;
    }

    /** Flips the global default style live. */
    private static class_437 global(class_437 parent, Style style) {
        Slate.config().setStyle(style);
        MenuSlots.refresh();
        // Unlike per-slot flips, a global change also invalidates reskinned screens so they redraw
        // in the new style.
        Reskin.invalidate();
        return parent;
    }

    /** Runs the action after a few ticks, so the screen that asked for it is out of the way first. */
    private static class_437 later(class_437 parent, Runnable action) {
        // Only one pending action is kept: a second request before it fires replaces the first and
        // restarts the count at 3.
        later = action;
        laterIn = 3;
        return parent;
    }

    private static void tick() {
        // With laterIn at 3 the action runs on the third tick after the request.
        if (later != null && --laterIn <= 0) {
            Runnable action = later;
            // Cleared before running, so an action that throws or schedules another is not run
            // twice.
            later = null;
            try {
                action.run();
            } catch (Throwable t) {
                Slate.LOGGER.warn("[Slate] harness: {}", t.toString());
            }
        }
    }

    private static void put(String id, Function<class_437, class_437> factory) {
        // Every factory is wrapped, so an exception from JourneyMap's code is logged and the
        // parent screen stays.
        CoreActions.SCREEN_FACTORIES.put(id, parent -> {
            try {
                return factory.apply(parent);
            } catch (Throwable t) {
                Slate.LOGGER.warn("[Slate] harness: {} could not be opened: {}", id, t.toString());
                return parent;
            }
        });
    }
}
