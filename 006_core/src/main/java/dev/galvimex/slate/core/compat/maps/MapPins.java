package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * The pins handed to the map bridges: one per shown place, rebuilt from {@link MapPoints} when the
 * places or the hidden groups and places change.
 */
public final class MapPins {
    /** One pin, with its icon, name and cached pictures. */
    public static final class Pin {
        public final String id;
        private MapPoint point;
        private Icon icon;
        private String name;
        private @Nullable class_2960 rest;
        private @Nullable class_2960 lit;
        /**
         * -1 never equals an image generation, so the first picture call always starts with an
         * empty cache.
         */
        private int pictures = -1;

        private Pin(MapPoint point) {
            this.id = point.id();
            set(point);
        }

        private void set(MapPoint point) {
            this.point = point;
            // the group's icon when the place has none of its own
            this.icon = point.icon() != null ? point.icon() : groupIcon(point.group());
            this.name = point.label().getString();
            this.rest = null;
            this.lit = null;
        }

        /** The picture for the pin, normal or pointed at; the cache is dropped when the image generation changes. */
        class_2960 picture(boolean pointedAt) {
            // Both cached pictures are dropped together when the image generation moves, so a pin
            // never mixes pictures from two generations.
            if (pictures != PinImages.generation()) {
                pictures = PinImages.generation();
                rest = null;
                lit = null;
            }
            if (pointedAt) {
                return lit != null ? lit : (lit = PinImages.of(icon, rgb(), true));
            }
            return rest != null ? rest : (rest = PinImages.of(icon, rgb(), false));
        }

        public MapPoint point() {
            return point;
        }

        public String name() {
            return name;
        }

        public String group() {
            return point.group();
        }

        public String dimension() {
            return point.dimension();
        }

        public double x() {
            return point.x();
        }

        public double y() {
            return point.y();
        }

        public double z() {
            return point.z();
        }

        public int rgb() {
            // Only the low 24 bits are kept, dropping any alpha byte.
            return point.rgb() & 0xFFFFFF;
        }

        public Icon icon() {
            return icon;
        }
    }

    /** A place hidden on its own: its id, its label and its group. */
    public record Hidden(String id, String name, String group) {}

    private static final Map<String, Pin> BY_ID = new HashMap<>();
    private static List<Pin> pins = List.of();
    private static List<String> groups = List.of();
    private static List<Hidden> hidden = List.of();
    /**
     * -1 differs from any revision MapPoints hands out, so the first update always rebuilds.
     */
    private static int seen = -1;
    private static boolean choiceChanged;

    private static int version;

    public static List<Pin> pins() {
        return pins;
    }

    public static List<String> groups() {
        return groups;
    }

    /** The places hidden on their own that are still hidden in the config. */
    public static List<Hidden> hiddenPlaces() {
        // The stored list is filtered against the config, so a place shown again from elsewhere
        // drops out before the next update.
        if (hidden.isEmpty()) {
            return hidden;
        }
        List<String> ones = MapPlacesConfig.get().hiddenPlaces;
        List<Hidden> now = new ArrayList<>(hidden.size());
        for (Hidden one : hidden) {
            if (ones.contains(one.id())) {
                now.add(one);
            }
        }
        return now;
    }

    /** Increases each time {@link #update()} finds that the pins, groups or hidden places changed. */
    public static int version() {
        return version;
    }

    public static boolean any() {
        return !groups.isEmpty();
    }

    /** Rebuilds the pins when the places or the hidden choices changed. True if anything shown changed. */
    static boolean update() {
        int revision = MapPoints.revision();
        // Nothing is rebuilt unless the places changed or a hide choice was made since the last
        // update.
        if (revision == seen && !choiceChanged) {
            return false;
        }
        seen = revision;
        choiceChanged = false;

        List<MapPoint> points = MapPoints.all();
        List<String> known = new ArrayList<>();
        List<String> own = new ArrayList<>();
        List<Pin> next = new ArrayList<>(points.size());
        Map<String, Pin> keep = new HashMap<>();
        // the config is only read when there are places
        MapPlacesConfig choice = points.isEmpty() ? null : MapPlacesConfig.get();
        List<String> hiddenGroups = choice == null ? List.of() : choice.hiddenGroups;
        List<String> hiddenOnes = choice == null ? List.of() : choice.hiddenPlaces;
        List<Hidden> single = new ArrayList<>();
        boolean changed = false;

        for (MapPoint point : points) {
            // Points that are null or have no id are skipped, as are later points whose id was
            // already seen; the first point with an id wins.
            if (point == null || point.id() == null || keep.containsKey(point.id())) {
                continue;
            }
            String group = point.group();
            // Groups are collected even when hidden, so the menus can still offer them.
            if (!known.contains(group) && !own.contains(group)) {
                (order(group) < 4 ? known : own).add(group);
            }
            // A hidden group hides its places, so they are not listed as hidden on their own.
            if (hiddenGroups.contains(group)) {
                continue;
            }
            if (hiddenOnes.contains(point.id())) {
                single.add(new Hidden(point.id(), point.label().getString(), group));
                continue;
            }

            // Existing Pin objects are reused, so their cached pictures survive and the identity
            // check below can spot changes.
            Pin pin = BY_ID.get(point.id());
            if (pin == null) {
                pin = new Pin(point);
                changed = true;
            } else if (!pin.point.equals(point)) {
                // the place changed: refresh the pin's icon, name and pictures
                pin.set(point);
                changed = true;
            }
            keep.put(pin.id, pin);
            next.add(pin);
        }

        // homes, warps, spawn and deaths first, then other groups in the order they came
        known.sort((a, b) -> Integer.compare(order(a), order(b)));
        known.addAll(own);

        // A new or changed pin already set changed; this also catches removed pins, a new group
        // order or new hidden places.
        changed |= next.size() != pins.size()
                || !known.equals(groups)
                || !single.equals(hidden); // the places hidden on their own changed
        for (int i = 0; !changed && i < next.size(); i++) {
            // Identity, not equals: a reused pin is the same object, so any other object in a slot
            // means a new order or a new pin.
            changed = next.get(i) != pins.get(i);
        }

        // Pins dropped this round leave BY_ID, so byId only finds shown pins.
        BY_ID.clear();
        BY_ID.putAll(keep);
        pins = List.copyOf(next);
        groups = List.copyOf(known);
        hidden = List.copyOf(single);
        if (changed) {
            version++;
        }
        return changed;
    }

    private static int order(String group) {
        return switch (group) {
            case "homes" -> 0;
            case "warps" -> 1;
            case "spawn" -> 2;
            case "deaths" -> 3;
            default -> 4;
        };
    }

    public static boolean shown(String group) {
        return !MapPlacesConfig.get().hiddenGroups.contains(group);
    }

    public static void setShown(String group, boolean shown) {
        var cfg = MapPlacesConfig.get();
        // Calls that change nothing return early, with no save and no rebuild.
        if (shown == !cfg.hiddenGroups.contains(group)) {
            return;
        }
        if (shown) {
            cfg.hiddenGroups.remove(group);
        } else {
            cfg.hiddenGroups.add(group);
        }
        MapPlacesConfig.save();
        // Marks that the next update must rebuild even if the places did not change.
        choiceChanged = true;
    }

    /** Whether this place is not hidden on its own. */
    public static boolean placeShown(String id) {
        return !MapPlacesConfig.get().hiddenPlaces.contains(id);
    }

    public static void setPlaceShown(String id, boolean shown) {
        var cfg = MapPlacesConfig.get();
        if (shown == !cfg.hiddenPlaces.contains(id)) {
            return;
        }
        if (shown) {
            cfg.hiddenPlaces.remove(id);
        } else {
            cfg.hiddenPlaces.add(id);
        }
        MapPlacesConfig.save();
        choiceChanged = true;
    }

    // the switch for drawing places in the world; reads as on while there are no groups
    public static boolean inWorld() {
        // The question only matters once there are groups.
        return !any() || MapPlacesConfig.get().inWorld;
    }

    public static void setInWorld(boolean on) {
        var cfg = MapPlacesConfig.get();
        if (cfg.inWorld == on) {
            return;
        }
        cfg.inWorld = on;
        // Unlike the hide switches this sets no rebuild flag; the pins themselves do not change.
        MapPlacesConfig.save();
    }

    public static class_2561 groupName(String group) {
        class_2561 named = MapPoints.groupName(group);
        // A plain literal equal to the group id, with no siblings, means no real name was given.
        if (named.method_10851() instanceof net.minecraft.class_8828 plain && plain.comp_737().equals(group) && named.method_10855().isEmpty()) {
            if (order(group) < 4) {   // homes, warps, spawn, deaths
                return class_2561.method_43471("slate.maps.group." + group);
            }
            // no name given: the part after the last ':', underscores as spaces, capitalised
            String word = group.substring(group.lastIndexOf(':') + 1).replace('_', ' ');
            return class_2561.method_43470(word.isEmpty()
                    ? group
                    : word.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + word.substring(1));
        }
        return named;
    }

    public static Icon groupIcon(String group) {
        return switch (group) {
            case "homes" -> Icon.HOME;
            case "warps" -> Icon.COMPASS;
            case "spawn" -> Icon.WORLD;
            case "deaths" -> Icon.CLOSE;
            default -> Icon.PIN;
        };
    }

    /** Distance to a pin in this dimension, or -1 when it is another world (or there is no world). */
    public static double distance(Pin pin) {
        class_310 mc = class_310.method_1551();
        // The camera entity is preferred, so distances follow spectating; the player is the
        // fallback.
        net.minecraft.class_1297 viewer = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        if (viewer == null || mc.field_1687 == null) {
            return -1;
        }
        if (!mc.field_1687.method_27983().method_29177().toString().equals(pin.dimension())) {
            return -1;
        }
        double dx = pin.x() - viewer.method_23317();
        double dy = pin.y() - viewer.method_23318();
        double dz = pin.z() - viewer.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The distance as text, in metres or kilometres, or null when the pin is in another world. */
    public static @Nullable class_2561 distanceText(Pin pin) {
        double distance = distance(pin);
        if (distance < 0) {
            return null;
        }
        // The cut is at 999.5 so the rounded metre value never reads 1000 m; from there on 1000
        // shows as "1.0" km.
        return distance < 999.5
                ? class_2561.method_43469("slate.maps.distance.m", Math.round(distance))
                : class_2561.method_43469("slate.maps.distance.km", String.format(java.util.Locale.ROOT, "%.1f", distance / 1000.0));
    }

    /** The name with its distance, or just the name when it is not in this world. */
    public static class_2561 describe(Pin pin) {
        class_2561 distance = distanceText(pin);
        return distance == null
                ? class_2561.method_43470(pin.name())
                : class_2561.method_43469("slate.maps.label", pin.name(), distance);
    }

    public static @Nullable Pin byId(String id) {
        return BY_ID.get(id);
    }

    private MapPins() {
    }
}
