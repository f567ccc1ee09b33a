// Stand-in for JourneyMap's IClientAPI: what a JourneyMap plugin is handed to put overlays on the map.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.util.UIState;

import org.jetbrains.annotations.Nullable;

/** JourneyMap's client API for plugins. */
public interface IClientAPI {
    /** Puts the overlay on the map, or updates it there. */
    void show(MarkerOverlay overlay) throws Exception;

    /** Takes the overlay off the map. */
    void remove(MarkerOverlay overlay);

    /** Takes every overlay of the mod off the map. */
    void removeAll(String modId);

    /** Whether the overlay is on the map. */
    boolean exists(MarkerOverlay overlay);

    /** Puts any overlay on the map, or updates it there; markers go through {@link #show(MarkerOverlay)}. */
    default void show(journeymap.api.v2.client.display.Displayable overlay) throws Exception {
        if (overlay instanceof MarkerOverlay marker) show(marker);
    }

    /** Takes any overlay off the map. */
    default void remove(journeymap.api.v2.client.display.Displayable overlay) {
        if (overlay instanceof MarkerOverlay marker) remove(marker);
    }

    /** Whether any overlay is on the map. */
    default boolean exists(journeymap.api.v2.client.display.Displayable overlay) {
        return overlay instanceof MarkerOverlay marker && exists(marker);
    }

    /** The state of one of JourneyMap's map views. */
    @Nullable UIState getUIState(Context.UI ui);
}
