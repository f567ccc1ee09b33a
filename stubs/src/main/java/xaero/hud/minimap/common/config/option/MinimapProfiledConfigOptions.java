// Stand-in for Xaero's MinimapProfiledConfigOptions: the minimap options the project sets or reads.
package xaero.hud.minimap.common.config.option;

import xaero.lib.common.config.option.ConfigOption;

/** Minimap options kept per profile. */
public final class MinimapProfiledConfigOptions {
    private MinimapProfiledConfigOptions() {}

    /** 0 square, 1 round. */
    public static final ConfigOption<Integer> SHAPE = new ConfigOption<>("shape", 0);
    public static final ConfigOption<Boolean> NORTH_LOCKED = new ConfigOption<>("north_locked", false);
    /** 1 inside the map, 2 on the frame. */
    public static final ConfigOption<Integer> COMPASS_LOCATION = new ConfigOption<>("compass_location", 1);
    /** An index into {@code MinimapConfigConstants.FRAME_NAMES}. */
    public static final ConfigOption<Integer> FRAME = new ConfigOption<>("frame", 0);
}
