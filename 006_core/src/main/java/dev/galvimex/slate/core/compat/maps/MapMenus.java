package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapSpots;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/** Menus and setting rows for map places and map actions. */
public final class MapMenus {
    /** The spot for a place. A Y of MIN_VALUE means no height was given; the loaded surface height is used when it can be found. */
    public static MapSpots.Spot spot(String dimension, int x, int y, int z) {
        // Integer.MIN_VALUE is the marker for an unknown height, so any other Y is taken as given.
        if (y != Integer.MIN_VALUE) {
            return new MapSpots.Spot(dimension, x, y, z);
        }
        // only in the current dimension, in a loaded chunk, and where the dimension has no ceiling
        class_638 level = class_310.method_1551().field_1687;
        // The height is only read from a loaded chunk of the current dimension; x >> 4 turns a
        // block coordinate into its chunk, e.g. 37 becomes 2 and -1 becomes -1.
        if (level != null
                && level.method_27983().method_29177().toString().equals(dimension)
                && level.method_8393(x >> 4, z >> 4)
                && !level.method_8597().comp_643()) {
            int top = level.method_8624(class_2902.class_2903.field_13197, x, z);
            // A result at the bottom of the world means no surface was found, so the height stays
            // unknown.
            if (top > level.method_31607()) {
                return new MapSpots.Spot(dimension, x, top, z);
            }
        }
        // the height stays unknown
        return new MapSpots.Spot(dimension, x, Integer.MIN_VALUE, z);
    }

    /** The actions offered at a spot; the area is only passed on when it covers more than one chunk. */
    public static List<MapAction> at(MapSpots.Spot spot, @Nullable MapSpots.Area area) {
        if (!MapSpots.any()) {
            return List.of();
        }
        // An area of one chunk or less is passed as null, so actions treat it as a plain spot.
        return MapSpots.at(spot, area != null && area.chunks() > 1 ? area : null);
    }

    /** Runs a picked action, or shows its tip in a toast when it is disabled. */
    public static void run(MapAction action) {
        if (!action.enabled()) {
            if (action.tip() != null) {
                SlateToasts.show(action.label(), action.tip(), Icon.INFO);
            }
            return;
        }
        // A failing action is logged, not thrown, so one bad action cannot break the menu that ran
        // it.
        try {
            action.run().run();
        } catch (RuntimeException e) {
            Slate.LOGGER.warn("[Slate] the map action {} threw: {}", action.id(), e.toString());
        }
    }

    /** The plain label of an action, marked as unavailable when it is disabled. */
    public static String plain(MapAction action) {
        String label = action.label().getString();
        if (action.enabled()) {
            return label;
        }
        // The label is placed inside a translated wrapper, so the marking follows the language.
        return net.minecraft.class_2561.method_43469("slate.maps.menu.unavailable", label).getString();
    }

    /** Actions to hide a pin: just this place, or its whole group. */
    public static List<MapAction> hideActions(MapPins.Pin pin) {
        // The id and group are read now, so the actions keep them whatever happens to the pin
        // later.
        String id = pin.id;
        String group = pin.group();
        return List.of(
                MapAction.of("hide", net.minecraft.class_2561.method_43471("slate.maps.hide.this"),
                        dev.galvimex.slate.core.gfx.Icon.EYE_OFF, () -> MapPins.setPlaceShown(id, false)),
                MapAction.of("hide_group",
                        net.minecraft.class_2561.method_43469("slate.maps.hide.group", MapPins.groupName(group)),
                        dev.galvimex.slate.core.gfx.Icon.EYE_OFF, () -> MapPins.setShown(group, false)));
    }

    public static net.minecraft.class_2561 hereLabel() {
        return net.minecraft.class_2561.method_43471("slate.maps.here");
    }

    public static net.minecraft.class_2561 placesLabel() {
        return net.minecraft.class_2561.method_43471("slate.maps.places");
    }

    /** Opens the places menu at the mouse, in scaled GUI coordinates. */
    public static void places() {
        class_310 mc = class_310.method_1551();
        // Window pixels are scaled to GUI units; Math.max(1, …) avoids dividing by zero on a
        // window of zero size. E.g. a mouse at 800 in a 1600-wide window at a scaled width of 800
        // gives 400.
        int x = (int) (mc.field_1729.method_1603() * mc.method_22683().method_4486()
                / Math.max(1, mc.method_22683().method_4480()));
        int y = (int) (mc.field_1729.method_1604() * mc.method_22683().method_4502()
                / Math.max(1, mc.method_22683().method_4507()));
        places(x, y, -1);
    }

    /** Each toggle reopens the menu at the same position with the clicked row highlighted. */
    private static void places(int x, int y, int highlight) {
        if (MapPins.groups().isEmpty()) {
            return;
        }
        List<MenuPopup.Item> items = new ArrayList<>();
        for (int i = 0; i < MapPins.groups().size(); i++) {
            String group = MapPins.groups().get(i);
            boolean shown = MapPins.shown(group);
            // A final copy of the index, so the callback reopens with this row highlighted.
            int row = i;
            items.add(new MenuPopup.Item(MapPins.groupName(group), MapPins.groupIcon(group),
                    true, shown, false, false,
                    () -> {
                        // The state captured when the menu was built is flipped, and the menu is
                        // rebuilt so every row shows the new state.
                        MapPins.setShown(group, !shown);
                        places(x, y, row);
                    }));
        }
        // single places hidden on their own, each with an entry to show it again
        List<MapPins.Hidden> singles = MapPins.hiddenPlaces();
        if (!singles.isEmpty()) {
            items.add(dev.galvimex.slate.core.widget.popup.MenuPopup.Item.sep());
            for (MapPins.Hidden one : singles) {
                items.add(new dev.galvimex.slate.core.widget.popup.MenuPopup.Item(
                        net.minecraft.class_2561.method_43469("slate.maps.places.show_one", one.name()),
                        dev.galvimex.slate.core.gfx.Icon.EYE, true, false, false, false,
                        () -> {
                            MapPins.setPlaceShown(one.id(), true);
                            // The row for this place goes away, so nothing is highlighted on
                            // reopening.
                            places(x, y, -1);
                        }));
            }
        }
        // only offered when an attached bridge draws places in the world
        if (MapsCompat.drawsInWorld()) {
            boolean on = MapPins.inWorld();
            // Items.size() is the index of the separator about to be added, so +1 points at the
            // toggle after it.
            int row = items.size() + 1; // after the separator
            items.add(dev.galvimex.slate.core.widget.popup.MenuPopup.Item.sep());
            items.add(new dev.galvimex.slate.core.widget.popup.MenuPopup.Item(
                    net.minecraft.class_2561.method_43471("slate.maps.places.in_world"),
                    Icon.EYE, true, on, false, false,
                    () -> {
                        MapPins.setInWorld(!on);
                        places(x, y, row);
                    }));
        }
        // 110 is passed as the popup width.
        Popups.open(new MenuPopup(x, y, items, 110).highlight(highlight));
    }

    public static class_2561 settingsTitle() {
        return class_2561.method_43471("slate.maps.settings");
    }

    /** One toggle per group and per hidden place; empty when no bridge is attached or there are no places. */
    public static List<class_339> settingRows(int width) {
        // Rows are only built when a bridge is attached and there are groups of places.
        if (!MapsCompat.attached() || !MapPins.any()) {
            return List.of();
        }
        List<class_339> rows = new ArrayList<>();
        rows.add(new dev.galvimex.slate.core.widget.SlateLabel(0, 0, width,
                        class_2561.method_43471("slate.maps.settings.hint"))
                .style(dev.galvimex.slate.core.widget.SlateLabel.Style.MUTED).wrap(true));
        for (String group : MapPins.groups()) {
            rows.add(new dev.galvimex.slate.core.widget.SlateToggle(0, 0, width, MapPins.groupName(group),
                    MapPins.shown(group), on -> MapPins.setShown(group, on)));
        }
        // single hidden places, each toggled off until shown again
        List<MapPins.Hidden> singles = MapPins.hiddenPlaces();
        if (!singles.isEmpty()) {
            rows.add(new dev.galvimex.slate.core.widget.SlateLabel(0, 0, width,
                            class_2561.method_43471("slate.maps.settings.hidden"))
                    .style(dev.galvimex.slate.core.widget.SlateLabel.Style.MUTED).wrap(true));
            for (MapPins.Hidden one : singles) {
                // These toggles start off because the place is hidden; switching one on shows it
                // again.
                rows.add(new dev.galvimex.slate.core.widget.SlateToggle(0, 0, width,
                        class_2561.method_43470(one.name()), false,
                        on -> MapPins.setPlaceShown(one.id(), on)));
            }
        }
        if (MapsCompat.drawsInWorld()) {
            // Only offered while an attached bridge draws places in the world.
            rows.add(new dev.galvimex.slate.core.widget.SlateToggle(0, 0, width,
                            class_2561.method_43471("slate.maps.places.in_world"),
                            MapPins.inWorld(), MapPins::setInWorld)
                    .tip(class_2561.method_43471("slate.maps.places.in_world.tip")));
        }
        return rows;
    }

    private MapMenus() {}
}
