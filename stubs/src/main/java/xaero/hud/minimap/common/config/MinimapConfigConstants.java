// Stand-in for Xaero's MinimapConfigConstants: the names of the minimap's frame choices (the stand-in's own list).
package xaero.hud.minimap.common.config;

/** Constants of the minimap's config. */
public final class MinimapConfigConstants {
    private MinimapConfigConstants() {}

    /** The frame choices, by option value. */
    public static final String[] FRAME_NAMES = {"default", "thin", "none"};
}
