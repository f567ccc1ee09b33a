package dev.galvimex.slate.core.compat.maps.journeymap;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.compat.maps.MapPins;
import dev.galvimex.slate.core.compat.maps.MapsCompat;
import dev.galvimex.slate.core.compat.maps.PinImages;
import dev.galvimex.slate.core.compat.maps.PlaceBridge;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.map.MapSpots;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.event.FullscreenEventRegistry;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Puts Slate's places on JourneyMap's own map, and keeps them there.
 *
 * Each place is a marker drawn with Slate's pin picture. At rest it shows its
 * name; while the mouse is over it on the fullscreen map it is lit and shows the
 * place's full description.
 */
public final class JourneyMapPlaces implements PlaceBridge {
    private static final String MOD_ID = "slate_maps";
    /**
     * ZOOM_BLOCK is never used here.
     */
    private static final int ZOOM_BLOCK = 512;
    /** Minimum zoom at which a resting marker shows its label. */
    private static final int NAMED_FROM = 256;
    /** Opacity of the label's backdrop. */
    private static final float PLATE = 0.85f;
    /**
     * A menu opening more than two seconds after the right click is not taken to be about the
     * clicked block.
     */
    private static final long CLICK_MS = 2000;

    private final IClientAPI api;
    private final Map<String, class_5321<class_1937>> keys = new HashMap<>();
    /**
     * Volatile because the mapping event may come from another thread than the tick that reads it.
     */
    private volatile boolean restarted;
    private volatile boolean off;
    private boolean menuBroken;
    private boolean complained;
    /** Display pixels per point of a marker, chosen from the window's width. */
    private int unit;
    /** Bumped on every mouse event over a marker, to tell which came last. */
    private long events;

    /** Where the right button last went down on the fullscreen map, in which dimension, and when. */
    private @Nullable class_2338 clicked;
    private @Nullable class_5321<class_1937> clickedIn;
    private long clickedAt;

    /** What was chosen from a menu, to be done once the menu has closed. */
    private final List<MapAction> chosen = new ArrayList<>();
    /**
     * Ticks left before the chosen actions run.
     */
    private int chosenIn;

    /**
     * One of Slate's places, on JourneyMap's map.
     */
    private final class Marker implements IOverlayListener {
        final MapPins.Pin pin;
        final MapPoint made;
        final MarkerOverlay overlay;
        final MapImage rest;
        final MapImage lit;
        final TextProperties text;
        /** What is on screen now, so a tick finding nothing to change does not show it again. */
        String label;
        boolean shownLit;
        /** The event count when the mouse was last over this mark, and when it last left it. */
        long over;
        long out;

        Marker(MapPins.Pin pin, MarkerOverlay overlay, MapImage rest, MapImage lit, TextProperties text) {
            this.pin = pin;
            this.made = pin.point();
            this.overlay = overlay;
            this.rest = rest;
            this.lit = lit;
            this.text = text;
            this.label = pin.name();
        }

        @Override
        public void onMouseMove(UIState state, Point2D.Double mouse, class_2338 at) {
            // Each event takes the next number, so comparing over and out tells whether the mouse
            // is still on the marker; no clock is needed.
            over = ++events;
        }

        @Override
        public void onMouseOut(UIState state, Point2D.Double mouse, class_2338 at) {
            out = ++events;
        }

        @Override
        public void onDeactivate(UIState state) {
            out = ++events;
        }

        @Override
        public boolean onMouseClick(UIState state, Point2D.Double mouse, class_2338 at, int button, boolean doubleClick) {
            // False only for a right click on a place that is still current.
            return button != 1 || off || MapPins.byId(pin.id) != pin;
        }

        @Override
        public void onOverlayMenuPopup(UIState state, Point2D.Double mouse, class_2338 at, ModPopupMenu menu) {
            // A stale pin, replaced in MapPins since this marker was made, adds nothing to the
            // menu.
            if (off || MapPins.byId(pin.id) != pin) {
                return;
            }
            for (MapAction action : MapPoints.actions(pin.point())) {
                menu.addMenuItem(MapMenus.plain(action), where -> choose(action));
            }
            for (MapAction action : MapMenus.hideActions(pin)) {
                menu.addMenuItem(MapMenus.plain(action), where -> choose(action));
            }
        }
    }

    /** Keyed by identity. */
    private final Map<MapPins.Pin, Marker> markers = new IdentityHashMap<>();

    JourneyMapPlaces(IClientAPI api) {
        this.api = api;
    }

    @Override
    public String id() {
        return "journeymap";
    }

    // ---- attach ----

    @Override
    public boolean attach() {
        // Marker upkeep needs only the mapping event; the menu events are tried on their own so
        // their failure leaves markers working.
        ClientEventRegistry.MAPPING_EVENT.subscribe(MOD_ID, this::onMapping);
        try {
            FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.subscribe(MOD_ID, this::onClick);
            FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.subscribe(MOD_ID, this::onPopup);
        } catch (Throwable t) {
            // The markers do not depend on these.
            Slate.LOGGER.warn("[Slate] JourneyMap has changed since this version was made; Slate adds nothing to its pop-up menu ({})", t.toString());
        }
        return true;
    }

    private void onMapping(MappingEvent event) {
        if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
            restarted = true;
        }
    }

    // ---- the pop-up menu ----

    /** Remembers where the right button last went down, for the menu that follows. */
    private void onClick(FullscreenMapEvent.ClickEvent event) {
        if (off || event.getStage() != FullscreenMapEvent.Stage.PRE || event.getButton() != 1) {
            return;
        }
        clicked = event.getLocation();
        clickedIn = event.getLevel();
        clickedAt = System.currentTimeMillis();
    }

    private void onPopup(PopupMenuEvent.FullscreenPopupMenuEvent event) {
        // Any failure here turns Slate's additions to the menu off for good.
        if (off || menuBroken) {
            return;
        }
        try {
            MapSpots.Spot spot = clickedSpot();
            ModPopupMenu menu = event.getPopupMenu();
            // A null menu or a spot not found adds no here submenu, but the method still goes on
            // to the null check below.
            List<MapAction> here = spot == null || menu == null ? List.of() : MapMenus.at(spot, null);
            if (!here.isEmpty()) {
                ModPopupMenu sub = menu.createSubItemList(MapMenus.hereLabel().getString());
                for (MapAction action : here) {
                    sub.addMenuItem(MapMenus.plain(action), where -> choose(action));
                }
            }
            if (menu == null || !MapPins.any()) {
                return;
            }
            ModPopupMenu groups = menu.createSubItemList(MapMenus.placesLabel().getString());
            for (String group : MapPins.groups()) {
                boolean shown = MapPins.shown(group);
                String words = class_2561.method_43469(
                        shown ? "slate.maps.places.on" : "slate.maps.places.off",
                        new Object[]{MapPins.groupName(group)}).getString();
                // Each entry captures the state it was built with, so choosing it flips that
                // state.
                groups.addMenuItem(words, where -> MapPins.setShown(group, !shown));
            }
            for (MapPins.Hidden one : MapPins.hiddenPlaces()) {
                groups.addMenuItem(class_2561.method_43469("slate.maps.places.show_one", new Object[]{one.name()}).getString(),
                        where -> MapPins.setPlaceShown(one.id(), true));
            }
            if (MapsCompat.drawsInWorld()) {
                boolean on = MapPins.inWorld();
                String words = class_2561.method_43469(
                        on ? "slate.maps.places.on" : "slate.maps.places.switched_off",
                        new Object[]{class_2561.method_43471("slate.maps.places.in_world")}).getString();
                groups.addMenuItem(words, where -> MapPins.setInWorld(!on));
            }
        } catch (Throwable t) {
            menuBroken = true;
            Slate.LOGGER.warn("[Slate] JourneyMap has changed since this version was made; Slate adds nothing to its pop-up menu ({})", t.toString());
        }
    }

    /** The block that was last right-clicked, if recent enough to be what the menu is about. */
    private @Nullable MapSpots.Spot clickedSpot() {
        class_2338 at = clicked;
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (at == null || level == null || System.currentTimeMillis() - clickedAt > CLICK_MS) {
            return null;
        }
        String dimension = (clickedIn != null ? clickedIn : level.method_27983()).method_29177().toString();
        // A height just above sea level or just above the player's feet is taken as unknown.
        boolean guess = at.method_10264() == level.method_8615() + 1
                || (mc.field_1724 != null && at.method_10264() == class_3532.method_15357(mc.field_1724.method_23318()) + 1);
        int y = guess ? Integer.MIN_VALUE : at.method_10264();
        return MapMenus.spot(dimension, at.method_10263(), y, at.method_10260());
    }

    @Override public void pinsChanged() {
        if (!off) sync();
    }

    // ---- the tick ----

    /**
     * Remember what was chosen from the menu, and run it a couple of ticks later,
     * once the menu has closed.
     */
    private void choose(MapAction action) {
        chosen.add(action);
        chosenIn = 2;
    }

    @Override
    public void tick() {
        if (off) {
            return;
        }

        // Waiting two ticks runs the actions once the menu has closed, not while it is still
        // handling the click; several choices in that time run together, in order.
        if (!chosen.isEmpty() && --chosenIn <= 0) {
            List<MapAction> run = List.copyOf(chosen);
            chosen.clear();
            for (MapAction action : run) {
                MapMenus.run(action);
            }
        }

        // After JourneyMap restarts mapping, show again any marker it no longer has.
        if (restarted) {
            restarted = false;
            for (Marker marker : markers.values()) {
                if (!api.exists(marker.overlay)) {
                    show(marker);
                }
            }
        }

        if (markers.isEmpty()) {
            return;
        }

        // The unit is read at sync time; when the window width crosses 1600 the images are the
        // wrong size and every marker is built again.
        if (unit != unit()) {
            // The marker size changed with the window; rebuild every marker.
            for (Marker marker : markers.values()) {
                api.remove(marker.overlay);
            }
            markers.clear();
            sync();
        }

        UIState full = api.getUIState(Context.UI.Fullscreen);
        boolean looking = full != null && full.active;
        for (Marker marker : markers.values()) {
            boolean changed = false;

            // Without the fullscreen map open, no marker stays lit.
            if (!looking && marker.over > marker.out) {
                marker.out = ++events;
            }
            boolean lit = looking && marker.over > marker.out;
            if (lit != marker.shownLit) {
                marker.shownLit = lit;
                marker.overlay.setIcon(lit ? marker.lit : marker.rest);
                // A lit marker shows its text at any zoom; a resting one only from zoom 256 up.
                marker.text.setMinZoom(lit ? 0 : NAMED_FROM);
                changed = true;
            }

            String label = lit ? MapPins.describe(marker.pin).getString() : marker.pin.name();
            if (!label.equals(marker.label)) {
                marker.label = label;
                marker.overlay.setLabel(label);
                changed = true;
            }

            // JourneyMap is given the overlay again only when something changed, not every tick.
            if (changed) {
                show(marker);
            }
        }
    }

    @Override
    public void abandon() {
        // Set first so events and ticks arriving during teardown do nothing.
        off = true;
        try {
            // One call takes down everything JourneyMap holds under our id.
            api.removeAll(MOD_ID);
        } catch (Throwable e) {
            // JourneyMap may already be gone.
        }
        chosen.clear();
        markers.clear();
    }

    @Override
    public String describe() {
        return markers.size() + " markers";
    }

    // ---- markers ----

    /** Brings the shown markers into line with the places: one place a marker. */
    private void sync() {
        Set<MapPins.Pin> now = Collections.newSetFromMap(new IdentityHashMap<>());
        List<MapPins.Pin> pins = MapPins.pins();
        now.addAll(pins);

        Iterator<Map.Entry<MapPins.Pin, Marker>> it = markers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MapPins.Pin, Marker> e = it.next();
            // Markers are kept only while their pin is still current and at the point it had when
            // the marker was made.
            if (!now.contains(e.getKey()) || !e.getValue().made.equals(e.getKey().point())) {
                // A moved place gets a new marker.
                api.remove(e.getValue().overlay);
                it.remove();
            }
        }

        // Taken before the new markers are made so their images use the current size.
        unit = unit();
        for (MapPins.Pin pin : pins) {
            if (markers.containsKey(pin)) {
                continue;
            }
            Marker marker = marker(pin);
            if (marker != null) {
                markers.put(pin, marker);
            }
        }
    }

    /**
     * A marker for the place, shown right away, or null if its dimension is not a valid id.
     */
    private @Nullable Marker marker(MapPins.Pin pin) {
        class_5321<class_1937> dimension = key(pin.dimension());
        if (dimension == null) {
            return null;
        }
        MapImage rest = image(PinImages.of(pin.icon(), pin.rgb(), false));
        MapImage lit = image(PinImages.of(pin.icon(), pin.rgb(), true));

        // The pin's coordinates are floored to the block holding the point, so negative values go
        // down, not towards zero.
        MarkerOverlay overlay = new MarkerOverlay(MOD_ID,
                new class_2338(class_3532.method_15357(pin.x()), class_3532.method_15357(pin.y()), class_3532.method_15357(pin.z())),
                rest);
        overlay.setDimension(dimension);
        // 140 is the draw order JourneyMap is given for these markers.
        overlay.setDisplayOrder(140);
        overlay.setActiveUIs(new Context.UI[]{ Context.UI.Fullscreen, Context.UI.Minimap });
        overlay.setLabel(pin.name());

        TextProperties text = new TextProperties()
                .setColor(0xFFFFFF)
                .setBackgroundColor(0)
                .setBackgroundOpacity(PLATE)
                .setFontShadow(true)
                .setScale(1f)
                .setOffsetY(-9)
                .setActiveUIs(new Context.UI[]{ Context.UI.Fullscreen })
                .setMinZoom(NAMED_FROM);
        overlay.setTextProperties(text);

        Marker marker = new Marker(pin, overlay, rest, lit, text);
        overlay.setOverlayListener(marker);
        show(marker);
        return marker;
    }

    private MapImage image(class_2960 picture) {
        // On a wide window the 14 by 17 point pin is 42 by 51 display pixels; otherwise 28 by 34.
        double width = PinImages.PLATE * unit;
        double height = PinImages.HEIGHT * unit;
        return new MapImage(picture, PinImages.TEXTURE_WIDTH, PinImages.TEXTURE_HEIGHT)
                .setDisplayWidth(width)
                .setDisplayHeight(height)
                // Anchored at the tip of the tail.
                .setAnchorX(width / 2)
                .setAnchorY(height)
                // Pixel art: no smoothing.
                .setBlur(false);
    }

    /** Larger markers on wide windows. */
    private static int unit() {
        int width = class_310.method_1551().method_22683().method_4507();
        return width >= 1600 ? 3 : 2;
    }

    private void show(Marker marker) {
        // A rejected marker is logged once and otherwise ignored.
        try {
            api.show(marker.overlay);
        } catch (Exception e) {
            if (!complained) {
                complained = true;
                Slate.LOGGER.warn("[Slate] JourneyMap did not take a marker: {}", e.toString());
            }
        }
    }

    private @Nullable class_5321<class_1937> key(String dimension) {
        // Dimension keys are made once per name and kept, including names never shown again.
        class_5321<class_1937> key = keys.get(dimension);
        if (key == null) {
            class_2960 id = class_2960.method_12829(dimension);
            if (id == null) {
                return null;
            }
            key = class_5321.method_29179(class_7924.field_41223, id);
            keys.put(dimension, key);
        }
        return key;
    }

    /**
     * Opens JourneyMap's fullscreen map through its UIManager, found by reflection.
     */
    @Override
    public @Nullable class_437 mapScreen() {
        try {
            class_310 mc = class_310.method_1551();
            // Close whatever screen is open first.
            if (mc.field_1755 != null) {
                // The screen in front is closed before JourneyMap's map is asked for.
                mc.method_1507(null);
            }
            // JourneyMap's UIManager is reached by name, so a change in its class, field or method
            // comes here as an error, logged, and gives null.
            Class<?> manager = Class.forName("journeymap.client.ui.UIManager");
            Object instance = manager.getField("INSTANCE").get(null);
            return (class_437) manager.getMethod("getOrOpenFullscreenMap").invoke(instance);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Slate.LOGGER.warn("[Slate] JourneyMap's map screen could not be opened: {}", e.toString());
            return null;
        }
    }
}
