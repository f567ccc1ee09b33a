package dev.galvimex.slate.core.compat.maps;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.xaero.XaeroMinimapPlaces;
import dev.galvimex.slate.core.compat.maps.xaero.XaeroWorldMapPlaces;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Puts places and the map actions on the installed map mods.
 *
 * <p>Bridges wait until they can attach, are then kept up to date each client tick, and a bridge that
 * throws is dropped for the rest of the session.
 */
public final class MapsCompat {
    /**
     * Any of these variants counts as the minimap, and all share one bridge.
     */
    private static final String[] MINIMAP_MODS = {
            "xaerominimap", "xaerominimapfair", "xaerobetterpvp", "xaerobetterpvpfair"
    };

    /**
     * Copy-on-write lists, so tick can remove and add bridges while looping over them.
     */
    private static final List<PlaceBridge> WAITING = new CopyOnWriteArrayList<>();
    private static final List<PlaceBridge> ATTACHED = new CopyOnWriteArrayList<>();
    private static boolean listening;

    /**
     * Volatile, so drawsInWorld sees the value tick last wrote without locking.
     */
    private static volatile boolean inWorld;

    private static boolean menuBroken;

    public static void init() {
        try {
            SlatePlatform platform = SlatePlatform.get();
            boolean world = platform.isModLoaded("xaeroworldmap");
            boolean minimap = false;
            for (String mod : MINIMAP_MODS) {
                minimap |= platform.isModLoaded(mod);
            }
            if (world) {
                add("xaeroworldmap", Xaero::worldMap);
            }
            if (minimap) {
                add("xaerominimap", Xaero::minimap);
            }
            // The preflight only runs when at least one map mod is there.
            if (world || minimap) {
                MapsPreflight.run(world, minimap);
            }
        }
        catch (RuntimeException e) {
            Slate.LOGGER.warn("[Slate] could not ask which map mods are installed: {}", e.toString());
        }
        // bridges attach on a later tick, so listen while any are waiting
        if (!WAITING.isEmpty()) {
            listen();
        }
        MapsDev.init();
    }

    /** Adds a bridge that attaches on a coming tick. */
    public static void register(PlaceBridge bridge) {
        WAITING.add(bridge);
        listen();
    }

    /**
     * Synchronized with the flag, so the tick handler is registered only once however often
     * register is called.
     */
    private static synchronized void listen() {
        if (listening) {
            return;
        }
        listening = true;
        SlateEvents.CLIENT_TICK_END.register((Runnable) MapsCompat::tick);
    }

    /** Creates the bridges in a class of their own, so the map mods' classes load only when one is made. */
    private static final class Xaero {
        static PlaceBridge worldMap() {
            return new XaeroWorldMapPlaces();
        }

        static PlaceBridge minimap() {
            return new XaeroMinimapPlaces();
        }
    }

    /** Marks a bridge that draws places in the world. */
    public interface WorldPins {
    }

    /** A bridge that adds entries to Xaero's World Map right-click menu. */
    public interface XaeroMenu {
        void menu(Object screen, java.util.ArrayList<?> options, int x, int y, int z,
                  @Nullable net.minecraft.class_5321<net.minecraft.class_1937> dimension,
                  @Nullable int[] selection);
    }

    /** Creates a bridge, logging instead of failing when it does not fit the installed mod. */
    private static void add(String id, java.util.function.Supplier<PlaceBridge> make) {
        // Throwable is caught because a mismatched mod version shows up as a linkage error, not a
        // RuntimeException.
        try {
            WAITING.add(make.get());
        } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] {} is installed but not as this version knows it; Slate's places are not shown on its map ({})", id, t.toString());
        }
    }

    private static void tick() {
        // attach each waiting bridge once it is ready
        for (PlaceBridge bridge : WAITING) {
            try {
                if (!bridge.attach()) {
                    continue;
                }
                WAITING.remove(bridge);
                ATTACHED.add(bridge);
                if (bridge instanceof WorldPins) {
                    inWorld = true;
                }
                Slate.LOGGER.info("[Slate] places and map actions are on {}", bridge.id());
            } catch (Throwable t) {
                fail(bridge, t);
            }
        }
        if (ATTACHED.isEmpty()) {
            return;
        }

        // Bridges are told of changes before their own tick, so they tick with the new pins.
        if (MapPins.update()) {
            each(PlaceBridge::pinsChanged);
            // no pins left: drop the cached pictures
            if (MapPins.pins().isEmpty()) {
                PinImages.clear();
            }
        }
        each(PlaceBridge::tick);
    }

    private static void each(java.util.function.Consumer<PlaceBridge> call) {
        for (PlaceBridge bridge : ATTACHED) {
            try {
                call.accept(bridge);
            } catch (Throwable t) {
                fail(bridge, t);
            }
        }
    }

    private static void fail(PlaceBridge bridge, Throwable t) {
        // Removed from both lists, so a failing bridge is never called again whichever stage it
        // failed in.
        WAITING.remove(bridge);
        ATTACHED.remove(bridge);
        Slate.LOGGER.warn("[Slate] {} has changed since this version was made; Slate's places are no longer shown on its map ({})",
                bridge.id(), t.toString());
        try {
            // Errors from abandon are ignored; the bridge is dropped either way.
            bridge.abandon();
        } catch (Throwable ignored) {
        }
        // The in-world flag is worked out again from the bridges left, since the one dropped may
        // have been the only one drawing.
        boolean world = false;
        for (PlaceBridge b : ATTACHED) {
            world |= b instanceof WorldPins;
        }
        inWorld = world;
    }

    /** True when there is a map left that puts our places in the world itself. */
    public static boolean drawsInWorld() {
        return inWorld;
    }

    static boolean attached() {
        return !ATTACHED.isEmpty();
    }

    /**
     * Attached bridges are checked before waiting ones.
     */
    static @Nullable PlaceBridge bridge(String id) {
        for (PlaceBridge b : ATTACHED) {
            if (b.id().equals(id)) {
                return b;
            }
        }
        for (PlaceBridge b : WAITING) {
            if (b.id().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** A one-line summary of the pins and the bridges. */
    static String describe() {
        StringBuilder out = new StringBuilder();
        out.append(MapPins.pins().size()).append(" pins in groups ").append(MapPins.groups());
        for (PlaceBridge b : ATTACHED) {
            String holds = b.describe();
            out.append("; ").append(b.id())
                    .append(holds.isEmpty() ? " (draws what there is)" : ": " + holds);
        }
        for (PlaceBridge b : WAITING) {
            out.append("; ").append(b.id()).append(": waiting for its mod");
        }
        return out.toString();
    }

    /** Adds our entries to Xaero's World Map right-click menu; stops for the session after the first failure. */
    public static void xaeroMapMenu(Object screen, java.util.ArrayList<?> options,
                                    int x, int y, int z, @Nullable net.minecraft.class_5321<net.minecraft.class_1937> dimension,
                                    @Nullable int[] selection) {
        if (menuBroken) {
            return;
        }
        PlaceBridge bridge = bridge("xaeroworldmap");
        if (bridge instanceof XaeroMenu menu) {
            try {
                menu.menu(screen, options, x, y, z, dimension, selection);
            } catch (Throwable t) {
                // Set before logging, so the warning shows once per session.
                menuBroken = true;
                Slate.LOGGER.warn("[Slate] Xaero's World Map has changed since this version was made; Slate adds nothing to its right-click menu ({})", t.toString());
            }
        }
    }

    private MapsCompat() {
    }
}
