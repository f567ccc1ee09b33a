package dev.galvimex.slate.teams.compat.journeymap;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.compat.ClaimShapes;
import dev.galvimex.slate.teams.compat.MapBridge;
import dev.galvimex.slate.teams.compat.MapClaims;
import dev.galvimex.slate.teams.compat.MapMark;
import dev.galvimex.slate.teams.compat.MapMarks;
import dev.galvimex.slate.teams.compat.MarkImages;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.Displayable;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.EntityRadarUpdateEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.common.event.ClientEventRegistry;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Team claims and map marks, shown on JourneyMap's maps.
 *
 * <p>Claims go out as polygons tracing the outside of the land rather than a
 * grid of chunks.
 */
public final class JourneyMapBridge implements MapBridge {

    static final String MOD_ID = "slate_teams";

    /** Scales a claim label's minimum zoom by how wide its name is against the land. */
    private static final int ZOOM_BLOCK = 512;
    private static final int ZOOM_MIN = 2;
    private static final int ZOOM_MAX = 16384;

    /** Opacity of a marker label's backing plate. */
    private static final float PLATE = 0.85F;

    private final IClientAPI api;
    private final MarkImages images = new MarkImages("journeymap");

    /** Dimension keys, cached by name. */
    private final Map<String, class_5321<class_1937>> keys = new HashMap<>();

    /** Set when JourneyMap starts mapping again; overlays are checked on the next tick. */
    private volatile boolean restarted;
    /** Set once the bridge is abandoned; nothing more is drawn. */
    private volatile boolean off;
    /** Whether teammates can be hidden from JourneyMap's radar; off after the first failure. */
    private volatile boolean radar = true;
    private boolean complained;

    /** The scale the markers render at the last time they were drawn. */
    private int unit;

    /** Claimed land: one overlay and the stamp of the shape that drew it. */
    private static final class Land {

        final PolygonOverlay overlay;
        final String dimension;
        final int stamp;

        Land(PolygonOverlay overlay, String dimension, int stamp) {
            this.overlay = overlay;
            this.dimension = dimension;
            this.stamp = stamp;
        }
    }

    /**
     * A placed mark and the overlay standing for it.
     *
     * <p>Its position, dimension and label are followed every tick.
     */
    private static final class Marker {

        final MarkerOverlay overlay;
        final MapImage image;
        /** The picture the overlay shows, kept to tell when it must change. */
        final class_2960 picture;
        /** Kept so a ping can fade its label and backing as it ages. */
        final TextProperties text;
        /** The block the marker stands at. */
        class_2338 at;
        /** The dimension the overlay was last given. */
        String dimension;
        String label;
        /** The strength the ping is drawn at, so it is told only when it changes. */
        float opacity = 1.0F;

        Marker(MarkerOverlay overlay, MapImage image, class_2960 picture, TextProperties text,
                class_2338 at, String dimension, String label) {
            this.overlay = overlay;
            this.image = image;
            this.picture = picture;
            this.text = text;
            this.at = at;
            this.dimension = dimension;
            this.label = label;
        }
    }

    private final Map<String, Land> lands = new HashMap<>();
    /** Identity, because two marks can say the same thing and stand two places. */
    private final Map<MapMark, Marker> markers = new IdentityHashMap<>();
    /**
     * The teammates shown as markers, hidden from JourneyMap's own radar so they
     * do not stand on the map twice. Swapped in whole rather than changed in place.
     */
    private volatile Set<UUID> marked = Set.of();

    JourneyMapBridge(IClientAPI api) {
        this.api = api;
    }

    @Override
    public String id() {
        return "journeymap";
    }

    @Override
    public boolean attach() {
        ClientEventRegistry.MAPPING_EVENT.subscribe(MOD_ID, this::onMapping);
        try {
            ClientEventRegistry.ENTITY_RADAR_UPDATE_EVENT.subscribe(MOD_ID, this::onRadar);
        } catch (Throwable t) {
            // The API went without that event: teammates stand twice on the map,
            // but the markers still work.
            radar = false;
        }
        return true;
    }

    private void onMapping(MappingEvent event) {
        if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
            restarted = true;
        }
    }

    private void onRadar(EntityRadarUpdateEvent event) {
        // Once the radar hook has failed or never registered, nothing further is tried.
        if (off || !radar) {
            return;
        }
        try {
            if (event.getType() != EntityRadarUpdateEvent.EntityType.PLAYER) {
                return;
            }
            Set<UUID> ours = marked;
            if (ours.isEmpty()) {
                return;
            }
            // The entity reference can be empty once the player is gone; a null entity is left
            // alone.
            class_1297 entity = event.getWrappedEntity().getEntityRef().get();
            if (entity != null && ours.contains(entity.method_5667())) {
                event.getWrappedEntity().setDisable(true);
            }
        } catch (Throwable t) {
            // Turned off so a broken answer is not repeated every frame, and
            // said about once.
            radar = false;
            SlateTeams.LOGGER.warn("[Slate Teams] JourneyMap's radar could not be told about teammates; those nearby show twice on its map ({})", t.toString());
        }
    }

    @Override
    public void claimsChanged(String dimension, @Nullable LongSet regions) {
        // The whole dimension is redrawn; the regions named are not used.
        if (off) {
            return;
        }
        land(dimension);
    }

    @Override
    public void marksChanged() {
        if (off) {
            return;
        }
        marks();
    }

    @Override
    public void tick() {
        if (off) {
            return;
        }
        if (restarted) {
            restarted = false;
            recheck();
        }
        // Marker sizes follow the screen scale: when it changes, all of them
        // are made again.
        if (!markers.isEmpty() && unit != unit()) {
            for (Marker marker : markers.values()) {
                api.remove(marker.overlay);
            }
            markers.clear();
            marks();
        }
        for (Map.Entry<MapMark, Marker> e : markers.entrySet()) {
            MapMark mark = e.getKey();
            Marker marker = e.getValue();
            // A waypoint whose picture changed is replaced rather than updated.
            if (mark.kind == MapMark.Kind.WAYPOINT && !images.waypoint(mark).equals(marker.picture)) {
                api.remove(marker.overlay);
                // The replacing marker is built from the current mark, so it gets the new picture,
                // position and label together.
                e.setValue(marker(mark));
                continue;
            }

            boolean changed = false;
            class_2338 at = at(mark);
            if (!at.equals(marker.at)) {
                marker.at = at;
                marker.overlay.setPoint(at);
                changed = true;
            }
            if (!mark.dimension().equals(marker.dimension)) {
                marker.dimension = mark.dimension();
                marker.overlay.setDimension(key(marker.dimension));
                changed = true;
            }
            String label = mark.label().getString();
            if (!label.equals(marker.label)) {
                marker.label = label;
                marker.overlay.setLabel(label);
                changed = true;
            }
            // Pings fade out as they age; other marks stay solid.
            if (mark.kind == MapMark.Kind.PING) {
                float opacity = fade(mark.age());
                // Compared exactly, so the map is told only when the fade steps; between steps the
                // value is unchanged.
                if (opacity != marker.opacity) {
                    marker.opacity = opacity;
                    marker.image.setOpacity(opacity);
                    marker.text.setOpacity(opacity).setBackgroundOpacity(PLATE * opacity);
                    changed = true;
                }
            }
            // Showing the overlay again pushes the changes to the map.
            if (changed) {
                show(marker.overlay);
            }
        }
        images.tick();
    }

    @Override
    public void abandon() {
        off = true;
        // The map may already be gone; removal is tried but never stops the bridge from clearing
        // its own state.
        try {
            api.removeAll(MOD_ID);
        } catch (Throwable ignored) {
        }
        lands.clear();
        markers.clear();
        marked = Set.of();
        images.clear();
    }

    @Override
    public String describe() {
        return lands.size() + " pieces of land, " + markers.size() + " markers";
    }

    /** Redraws land in every known dimension and shows again any marker the map dropped. */
    private void recheck() {
        // Dimensions that no longer have claims but still hold drawn land are included, so their
        // stale overlays are swept away.
        Set<String> dimensions = new HashSet<>(MapClaims.dimensions());
        for (Land land : lands.values()) {
            dimensions.add(land.dimension);
        }
        for (String dimension : dimensions) {
            land(dimension);
        }
        // Markers the map no longer has are shown again.
        for (Marker marker : markers.values()) {
            if (!api.exists(marker.overlay)) {
                show(marker.overlay);
            }
        }
    }

    private void land(String dimension) {
        Set<String> kept = new HashSet<>();
        for (ClaimShapes.Shape shape : ClaimShapes.of(MapClaims.of(dimension))) {
            // The dimension is prefixed so equal shape keys in two dimensions do not share an
            // entry.
            String key = dimension + "|" + shape.key;
            kept.add(key);
            Land land = lands.get(key);
            // Land is drawn again only when its shape's stamp moved or the map dropped the
            // overlay; otherwise the existing overlay stays.
            if (land != null && land.stamp == shape.stamp && api.exists(land.overlay)) {
                continue;
            }
            if (land != null) {
                api.remove(land.overlay);
            }
            PolygonOverlay overlay = polygon(dimension, shape);
            lands.put(key, new Land(overlay, dimension, shape.stamp));
            show(overlay);
        }

        // Force-loaded chunks on the player's own land get a small mark of their own.
        MapClaims.Dim claims = MapClaims.of(dimension);
        for (LongIterator it = claims.forcedChunks().iterator(); it.hasNext(); ) {
            long chunk = it.nextLong();
            int cx = class_1923.method_8325(chunk);
            int cz = class_1923.method_8332(chunk);
            MapClaims.Team team = claims.at(cx, cz);
            if (team == null || team.relation != MapClaims.Relation.OWN) {
                continue;
            }
            // Kept in the same map as land under a separate "kept" key, so the sweep below clears
            // it together with the rest.
            String key = dimension + "|kept|" + chunk;
            kept.add(key);
            Land land = lands.get(key);
            // The team's look serves as the stamp here, so a change of team colour redraws the
            // mark.
            if (land != null && land.stamp == team.look && api.exists(land.overlay)) {
                continue;
            }
            if (land != null) {
                api.remove(land.overlay);
            }
            PolygonOverlay overlay = keptMark(dimension, cx, cz, team);
            lands.put(key, new Land(overlay, dimension, team.look));
            show(overlay);
        }

        // Overlays of this dimension that were not drawn again belong to land
        // that is gone.
        Iterator<Map.Entry<String, Land>> it = lands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Land> e = it.next();
            // Only keys of this dimension are swept, so redrawing one dimension never removes
            // another's land.
            if (e.getValue().dimension.equals(dimension) && !kept.contains(e.getKey())) {
                api.remove(e.getValue().overlay);
                it.remove();
            }
        }
    }

    private PolygonOverlay polygon(String dimension, ClaimShapes.Shape shape) {
        MapClaims.Team team = shape.team;
        ShapeProperties look = new ShapeProperties()
                .setFillColor(team.rgb)
                .setFillOpacity(team.fillAlpha / 255f)
                .setStrokeColor(team.rgb)
                .setStrokeOpacity(team.borderAlpha / 255f)
                .setStrokeWidth(2f)
                .setStrokePosition(ShapeProperties.StrokePosition.INSIDE);
        List<MapPolygon> holes = new ArrayList<>(shape.holes.size());
        for (int[] hole : shape.holes) {
            holes.add(ring(hole));
        }

        PolygonOverlay overlay = new PolygonOverlay(MOD_ID, key(dimension), look, ring(shape.hull), holes);

        // Teams with no name take the translated "claimed" text, for the title and for the label
        // alike.
        String name = team.name.isEmpty() ? class_2561.method_43471("slate_teams.map.claimed").getString() : team.name;
        overlay.setTitle(name + note(team));
        // The player's own land carries a title but no label on the map.
        if (team.relation != MapClaims.Relation.OWN) {
            overlay.setLabel(name);
        }
        overlay.setDisplayOrder(100);

        // The name's pixel width against the claim's block width sets how far in the map must zoom
        // before the label shows. Width comes from the region corners in chunks: a 4-chunk-wide
        // shape is 64 blocks, so a 90-pixel name gives 512 * 90 / 64 = 720, rounded up and held
        // between 2 and 16384. A single chunk or less counts as 16 blocks.
        int blocks = Math.max(16, (shape.maxX - shape.minX) * 16);
        int pixels = class_310.method_1551().field_1772.method_1727(name) + 10;
        double scale = ZOOM_BLOCK * pixels / (double) blocks;
        overlay.setTextProperties(text(0.4f).setActiveUIs(Context.UI.Fullscreen)
                .setMinZoom(class_3532.method_15340(class_3532.method_15384(scale), ZOOM_MIN, ZOOM_MAX)));
        return overlay;
    }

    private PolygonOverlay keptMark(String dimension, int chunkX, int chunkZ, MapClaims.Team team) {
        int r = team.rgb >> 16 & 0xFF;
        int g = team.rgb >> 8 & 0xFF;
        int b = team.rgb & 0xFF;
        // Each channel moves two thirds of the way toward white, so the kept mark stands out
        // lighter than its team's land: a red of 0x90 becomes 0x90 + 0x6F * 2 / 3 = 0xDA.
        int light = (r + (255 - r) * 2 / 3) << 16 | (g + (255 - g) * 2 / 3) << 8 | (b + (255 - b) * 2 / 3);
        ShapeProperties look = new ShapeProperties()
                .setFillColor(light)
                .setFillOpacity(0.25f)
                .setStrokeColor(light)
                .setStrokeOpacity(0.92f)
                .setStrokeWidth(2f)
                .setStrokePosition(ShapeProperties.StrokePosition.INSIDE);
        // A 4-by-4 block square placed 6 blocks into the chunk, so it sits in the middle with 6
        // blocks clear on each side.
        int x = chunkX * 16 + 6;
        int z = chunkZ * 16 + 6;

        PolygonOverlay overlay = new PolygonOverlay(MOD_ID, key(dimension), look,
                new MapPolygon(new class_2338(x, 64, z), new class_2338(x + 4, 64, z),
                        new class_2338(x + 4, 64, z + 4), new class_2338(x, 64, z + 4)));
        overlay.setDisplayOrder(110);
        return overlay;
    }

    /** Region corners, which are chunk-grid units, to the blocks JourneyMap takes. */
    private static MapPolygon ring(int[] corners) {
        List<class_2338> points = new ArrayList<>(corners.length / 2);
        for (int i = 0; i < corners.length; i += 2) {
            // Corners come as x,z pairs in chunks, multiplied by 16 into block coordinates; the
            // height of 64 is fixed.
            points.add(new class_2338(corners[i] * 16, 64, corners[i + 1] * 16));
        }
        return new MapPolygon(points);
    }

    private static String note(MapClaims.Team team) {
        if (team.server) {
            return " · " + class_2561.method_43471("slate_teams.map.server").getString();
        }
        return switch (team.relation) {
            case OWN -> " · " + class_2561.method_43471(team.personal
                    ? "slate_teams.map.own_land" : "slate_teams.map.own").getString();
            case ALLY -> " · " + class_2561.method_43471("slate_teams.map.ally").getString();
            default -> "";
        };
    }

    private void marks() {
        // Identity set, matching the marker map, so equal but distinct marks are each kept.
        Set<MapMark> now = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<UUID> players = new HashSet<>();
        for (MapMark mark : MapMarks.marks()) {
            now.add(mark);
            if (mark.kind == MapMark.Kind.TEAMMATE && mark.player() != null) {
                players.add(mark.player());
            }
        }

        Iterator<Map.Entry<MapMark, Marker>> it = markers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MapMark, Marker> e = it.next();
            if (now.contains(e.getKey())) {
                continue;
            }
            api.remove(e.getValue().overlay);
            images.release(e.getKey());
            it.remove();
        }

        // The scale is recorded before new markers are made, since marker() sizes them by it.
        unit = unit();
        for (MapMark mark : MapMarks.marks()) {
            if (!markers.containsKey(mark)) {
                markers.put(mark, marker(mark));
            }
        }
        // A fresh immutable copy is published at once, so the radar callback always reads a whole
        // set.
        marked = Set.copyOf(players);
        // With no markers left, any images still held are dropped as well.
        if (markers.isEmpty()) {
            images.clear();
        }
    }

    private Marker marker(MapMark mark) {
        // Size, picture and drawing order by the kind of mark.
        final int size;
        final class_2960 picture;
        final int order;
        switch (mark.kind) {
            case TEAMMATE -> {
                size = 24;
                picture = images.head(mark);
                order = 200;
            }
            case WAYPOINT -> {
                size = 28;
                picture = images.waypoint(mark);
                order = 150;
            }
            default -> {
                size = 32;
                picture = images.ping(mark);
                order = 300;
            }
        }

        // Drawn at half its pixel size times the screen scale, anchored in the
        // middle so it sits where it was told.
        double shown = size / 2.0 * unit;
        MapImage image = new MapImage(picture, size, size)
                .setDisplayWidth(shown)
                .setDisplayHeight(shown)
                .centerAnchors()
                .setBlur(false);

        class_2338 at = at(mark);
        MarkerOverlay overlay = new MarkerOverlay(MOD_ID, at, image);
        overlay.setDimension(key(mark.dimension()));
        overlay.setDisplayOrder(order);
        overlay.setActiveUIs(Context.UI.Fullscreen, Context.UI.Minimap);

        String label = mark.label().getString();
        overlay.setLabel(label);

        // The label is pushed clear of the icon, on opposite sides for pings
        // and for the rest.
        int reach = (int) Math.round(shown / 2.0) + 8;
        TextProperties text = text(0.85f)
                .setOffsetY(mark.kind == MapMark.Kind.PING ? reach : -reach);

        if (mark.kind == MapMark.Kind.WAYPOINT) {
            // Waypoint labels show only on the fullscreen map and only zoomed in to 256 or more.
            text.setActiveUIs(Context.UI.Fullscreen).setMinZoom(256);
        }
        overlay.setTextProperties(text);
        show(overlay);
        return new Marker(overlay, image, picture, text, at, mark.dimension(), label);
    }

    /** Full strength until 85% of its life, then down in three steps, never below a tenth. */
    private static float fade(float age) {
        if (age < 0.85F) {
            return 1.0F;
        }
        // From 0.85 to 1.0 of its life the remaining span is cut into thirds and rounded up: at
        // age 0.9 the fade is ceil(2) / 3 = 2/3, at 0.96 it is 1/3. At or past the end it would
        // reach zero, so it is held at 0.1.
        return Math.max(0.1F, class_3532.method_15386((1.0F - age) / 0.15F * 3.0F) / 3.0F);
    }

    private static class_2338 at(MapMark mark) {
        // Positions are floored to the block containing the mark, read at a partial tick of 1.0.
        return new class_2338(class_3532.method_15357(mark.drawX(1.0F)), class_3532.method_15357(mark.y()),
                class_3532.method_15357(mark.drawZ(1.0F)));
    }

    private void show(Displayable displayable) {
        try {
            api.show(displayable);
        } catch (Exception e) {
            // Only the first failure is logged, so a map refusing every overlay does not flood the
            // log.
            if (!complained) {
                complained = true;
                SlateTeams.LOGGER.warn("[Slate Teams] JourneyMap did not take an overlay: {}", e.toString());
            }
        }
    }

    private class_5321<class_1937> key(String dimension) {
        // Keys are cached so each dimension name is parsed only once.
        return keys.computeIfAbsent(dimension,
                d -> class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(d)));
    }

    /** The scale to draw markers at: 3 on screens at least 1600 pixels tall, 2 otherwise. */
    private static int unit() {
        return class_310.method_1551().method_22683().method_4507() >= 1600 ? 3 : 2;
    }

    private static TextProperties text(float plate) {
        return new TextProperties()
                .setColor(0xFFFFFF)
                .setBackgroundColor(0x000000)
                .setBackgroundOpacity(plate)
                .setFontShadow(true)
                .setScale(1f);
    }

    @Override
    @Nullable
    public class_437 mapScreen() {
        try {
            // Reached by reflection, since the API does not offer this screen; if JourneyMap's
            // internals differ, null is returned with a warning.
            Class<?> manager = Class.forName("journeymap.client.ui.UIManager");
            Object instance = manager.getField("INSTANCE").get(null);
            return (class_437) manager.getMethod("getOrOpenFullscreenMap").invoke(instance);
        } catch (ReflectiveOperationException | ClassCastException e) {
            SlateTeams.LOGGER.warn("[Slate Teams] JourneyMap's map screen could not be opened: {}", e.toString());
            return null;
        }
    }
}
