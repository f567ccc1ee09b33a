/*
 * Serves the 3D map with JourneyMap's data: enabled waypoints, the players its radar holds, new
 * waypoints and its fullscreen map. Calls into JourneyMap are wrapped so that a missing or changed
 * class or a runtime error is logged and answered with nothing instead of breaking the screen.
 * Land comes from a Heights source that reads the HeightCache keyed by JourneyMap's world folder
 * name and the dimension.
 */
package dev.galvimex.slate.menu.client.map3d.jm;

import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.map3d.Map3dScreen;
import dev.galvimex.slate.menu.client.map3d.MapLink;
import dev.galvimex.slate.menu.client.map3d.MapMark;
import dev.galvimex.slate.menu.client.map3d.land.HeightCache;
import dev.galvimex.slate.menu.client.map3d.land.LandGrid;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;
import journeymap.client.data.DataCache;
import journeymap.client.io.FileHandler;
import journeymap.client.model.entity.EntityDTO;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * Links the 3D map to JourneyMap: its waypoints and radar players, adding waypoints, and its
 * fullscreen map. JourneyMap's own files hold pictures, not heights, so the land comes from the
 * {@link HeightCache} that {@code ChunkHeights} fills while the player walks about.
 */
public final class JmLink implements MapLink {
    /**
     * The two final flags, fixed at construction, say which parts of JourneyMap may be touched;
     * each broken flag is set on the first failure of its part and never cleared, so later calls
     * return at once and the warning is logged only once per link.
     */
    private final boolean waypoints;
    private final boolean radar;
    private boolean waypointsBroken;
    private boolean radarBroken;

    public JmLink(boolean waypoints, boolean radar) {
        this.waypoints = waypoints;
        this.radar = radar;
    }

    /** Whether there is a world to show. */
    public static boolean usable() {
        Minecraft mc = Minecraft.getInstance();
        // Without a JourneyMap world folder there is no name to key the height cache by, so a
        // loaded level alone is not enough.
        return mc.level != null && world() != null;
    }

    /** JourneyMap's name for the current world: its folder's name; null without a world. */
    @Nullable
    public static String world() {
        var dir = FileHandler.getJMWorldDir(Minecraft.getInstance());
        return dir == null ? null : dir.getName();
    }

    @Override
    public String slot() {
        return "journeymap:fullscreen";
    }

    @Override
    public LandSource source() {
        String world = world();
        // With no world name the source is still built, over the cache named "unknown" for this
        // dimension.
        return new Heights(world == null ? "unknown" : world, dimension());
    }

    @Override
    public String dimension() {
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the overworld name when no level is loaded, so a dimension is always
        // returned.
        return mc.level == null ? "minecraft:overworld" : mc.level.dimension().location().toString();
    }

    @Override
    public List<MapMark> waypoints(String dimension) {
        if (!waypoints || waypointsBroken) return List.of();
        try {
            List<MapMark> out = new ArrayList<>();
            for (Waypoint w : ClientAPI.INSTANCE.getAllWaypoints()) {
                // Disabled waypoints are left off the map.
                if (!w.isEnabled()) continue;
                String name = w.getName() == null ? "" : w.getName();
                // The initial is the first character as JourneyMap stores it, not upper-cased:
                // "home" gives "h", an empty or null name gives "". The colour packs the three
                // channels, each masked to a byte, as 0xRRGGBB, so red 0x12, green 0x34 and blue
                // 0x56 give 0x123456.
                out.add(MapMark.waypoint(w.getId(), name, name.isEmpty() ? "" : name.substring(0, 1),
                        w.getX(), w.getY(), w.getZ(), true,
                        (w.getRed() & 0xFF) << 16 | (w.getGreen() & 0xFF) << 8 | (w.getBlue() & 0xFF)));
            }
            return out;
        } catch (LinkageError | RuntimeException e) {
            // LinkageError is caught along with runtime errors, so JourneyMap classes or members
            // that are missing or changed count as broken waypoints too.
            waypointsBroken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: JourneyMap's waypoints cannot be read, and are left out: {}",
                    e.toString());
            return List.of();
        }
    }

    @Override
    public boolean canAddWaypoint() {
        // Adding uses the same gate as reading, so a failed read also stops further adds.
        return waypoints && !waypointsBroken;
    }

    @Override
    public void addWaypoint(Map3dScreen from, String dimension, int x, int y, int z) {
        if (!canAddWaypoint()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            // The name comes from a translation key filled with the block's x and z.
            String name = Component.translatable("slate_map3d.waypoint.name", x, z).getString();
            // The waypoint is placed in the loaded level's dimension and filed under this mod's
            // id.
            ClientAPI.INSTANCE.addWaypoint(SlateMenu.MOD_ID, WaypointFactory.createClientWaypoint(SlateMenu.MOD_ID,
                    new BlockPos(x, y, z), name, mc.level.dimension(), true));
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: JourneyMap would not take a waypoint: {}", e.toString());
        }
    }

    @Override
    public Collection<? extends Entity> shown(LocalPlayer me) {
        if (!radar || radarBroken) return List.of();
        try {
            List<Entity> out = new ArrayList<>();
            // An entry whose reference is null, or yields no entity, fails the instanceof test and
            // is skipped; the local player is left out because players() adds it separately as
            // SELF.
            for (EntityDTO dto : DataCache.INSTANCE.getPlayers().values()) {
                Entity e = dto.entityRef == null ? null : dto.entityRef.get();
                if (e instanceof Player && e != me) out.add(e);
            }
            return out;
        } catch (LinkageError | RuntimeException e) {
            radarBroken = true;
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: JourneyMap cannot be asked which players it shows, and none are shown: {}",
                    e.toString());
            return List.of();
        }
    }

    @Override
    public void openFlat() {
        try {
            // Marks every key as released before the screen changes, so a key held on the 3D map
            // is not read as still down in JourneyMap's screen.
            KeyMapping.releaseAll();
            UIManager.INSTANCE.open(Fullscreen.class);
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] 3D map: JourneyMap's own map could not be opened: {}", e.toString());
            // If JourneyMap's map cannot open, the screen is closed, as the sample link does.
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Override
    public boolean mapKey(int key, int scanCode) {
        // The first mapping with JourneyMap's alternate toggle name decides the answer; with no
        // such mapping no key matches.
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if ("key.journeymap.map_toggle_alt".equals(mapping.getName())) {
                return mapping.matches(key, scanCode);
            }
        }
        return false;
    }

    /** The land as the height cache holds it for one world and dimension. */
    static final class Heights implements LandSource {
        private final String dimension;
        private final HeightCache cache;

        Heights(String world, String dimension) {
            this.dimension = dimension;
            this.cache = HeightCache.of(world, dimension);
        }

        @Override
        public String id() {
            return "journeymap";
        }

        @Override
        public Component title() {
            return Component.translatable("slate_map3d.source.journeymap");
        }

        @Override
        public List<String> dimensions() {
            return List.of(dimension);
        }

        @Override
        public void scan(String dimension, Sink sink) {
            // Only the one dimension this source was built for is scanned or read; any other gives
            // nothing.
            if (!this.dimension.equals(dimension)) return;
            cache.each((x, z) -> sink.region(x, z, cache.stamp(x, z)));
        }

        @Override
        @Nullable
        public LandGrid read(String dimension, int x, int z) {
            if (!this.dimension.equals(dimension)) return null;
            HeightCache.Region r = cache.read(x, z);
            if (r == null) return null;
            // Cells the cache marks NONE are skipped, keeping the grid's defaults; for the rest
            // the tone's low byte is taken as a MapColor id and turned into that colour's RGB.
            LandGrid grid = new LandGrid(HeightCache.SIDE);
            for (int i = 0; i < r.height.length; i++) {
                if (r.height[i] == HeightCache.NONE) continue;
                grid.height[i] = r.height[i];
                grid.surface[i] = r.surface[i];
                grid.color[i] = MapColor.byId(r.tone[i] & 0xFF).col;
            }
            // A grid with nothing filled in is returned as null, the same answer as a region the
            // cache does not hold.
            return grid.blank() ? null : grid;
        }

        @Override
        public int seaLevel() {
            // Sea level is fixed at 62 for every dimension.
            return 62;
        }
    }
}
