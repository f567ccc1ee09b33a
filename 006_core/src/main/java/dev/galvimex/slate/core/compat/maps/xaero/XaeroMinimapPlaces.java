package dev.galvimex.slate.core.compat.maps.xaero;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.MapsCompat;
import dev.galvimex.slate.core.compat.maps.PlaceBridge;

import xaero.common.HudMod;
import xaero.hud.minimap.Minimap;

/**
 * Slate's places on Xaero's Minimap.
 *
 * <p>The pins are added to Xaero's own element renderer handlers: one
 * renderer over the minimap and one in the world. The world map is handled
 * by {@link XaeroWorldMapPlaces}.
 */
public final class XaeroMinimapPlaces implements PlaceBridge, MapsCompat.WorldPins {

    /** Set by {@link #abandon()}; turns the renderers off for the rest of the session. */
    private static volatile boolean off;

    /**
     * Read by both MinimapPins renderers each frame; volatile because abandon() may run on another
     * thread.
     */
    static boolean off() {
        return off;
    }

    @Override
    public String id() {
        return "xaerominimap";
    }

    @Override
    public boolean attach() {
        Minimap minimap;
        try {
            HudMod mod = HudMod.INSTANCE;
            // Returning false means the mod is not ready yet and nothing was added.
            if (mod == null || !mod.isLoadedClient()) {
                return false;
            }
            minimap = mod.getMinimap();
            if (minimap == null) {
                return false;
            }
            // Checked up front, so a minimap that asks for more than Slate
            // knows fails here rather than while drawing.
            if (!MinimapPins.fits()) {
                throw new IllegalStateException("its element renderers ask for more than Slate knows");
            }
        } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] Xaero's Minimap has changed since this version was made; Slate's places are not shown with it ({})", t.toString());
            // True reports the bridge as handled even on failure, so attaching is not tried again.
            return true;
        }
        // The two renderers are added independently, so one handler failing leaves the other in
        // place.
        try {
            minimap.getOverMapRendererHandler().add(new MinimapPins(false));
        } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] Xaero's Minimap has changed since this version was made; Slate's places are not shown on it ({})", t.toString());
        }
        try {
            minimap.getWorldRendererHandler().add(new MinimapPins(true));
        } catch (Throwable t) {
            Slate.LOGGER.warn("[Slate] Xaero's Minimap has changed since this version was made; Slate's places are not shown in the world ({})", t.toString());
        }
        return true;
    }

    @Override
    public void abandon() {
        // The renderers stay registered and only stop drawing; no step here turns this flag back
        // off.
        off = true;
    }
}
