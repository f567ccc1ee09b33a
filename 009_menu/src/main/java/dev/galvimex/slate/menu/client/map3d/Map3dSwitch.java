package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.platform.SlatePlatform;

/**
 * Turns the 3D map on and off: starts and stops {@link Map3d}, registers its screen ids and the
 * inventory rail's map button, and keeps the switches of {@link Map3dConfig} in the "map3d" JSON
 * config.
 */
public final class Map3dSwitch {

    /** Set by {@link Map3d#start} once it has been asked to start. */
    public static volatile boolean started;

    /** Whether the 3D minimap draws into Xaero's minimap this frame; worked out by {@link Map3d}. */
    public static volatile boolean minimapLive;

    /** Whether the 3D map is wanted this session; {@link #apply} changes it. */
    private static volatile boolean wanted = true;

    /**
     * Created on first use. config and save are synchronized on the class, so it is only ever made
     * once.
     */
    private static JsonConfig<Map3dConfig> file;

    private Map3dSwitch() {
    }

    /** Registers the map button and the screen ids, and starts the map when a map mod is here. */
    public static void init() {
        // Reads the file at start-up, not at the first frame that asks for a switch.
        config();
        MapRowButton.register();
        Map3d.harness();
        if (on()) {
            Map3d.start();
        }
    }

    /** The switches, read from the "map3d" file on first use. */
    public static synchronized Map3dConfig config() {
        if (file == null) {
            file = JsonConfig.of("map3d", Map3dConfig.class, Map3dConfig::new);
        }
        return file.get();
    }

    /** Writes the switches back to their file. */
    public static synchronized void save() {
        // Makes sure the file exists when save is the first call.
        config();
        file.save();
    }

    /** Whether a map mod the 3D map can stand in for is installed. */
    public static boolean offered() {
        return XaeroStyle.worldMapInstalled() || SlatePlatform.get().isModLoaded("journeymap");
    }

    /** Whether the 3D map is switched on and offered. */
    public static boolean on() {
        // wanted starts out true at each launch and only apply changes it, so switching off lasts
        // for the session only.
        return wanted && offered();
    }

    /** Whether the 3D minimap is wanted. */
    public static boolean minimapOn() {
        return config().minimap;
    }

    /** Whether the map key opens the 3D map rather than the flat one. */
    public static boolean keyOpens3d() {
        return config().keyOpens3d;
    }

    /** Switches the 3D map on or off for the session, starting or stopping it. */
    public static void apply(boolean on) {
        // Tested through on(), so asking for the map with no map mod installed still stops it.
        wanted = on;
        if (on()) {
            Map3d.start();
        } else {
            Map3d.stop();
        }
    }
}
