// Stand-in for JourneyMap's ClientAPI: its client API, keeping the overlays and waypoints plugins hand it.
package journeymap.api.client.impl;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;

/** JourneyMap's client API. */
public final class ClientAPI implements IClientAPI {
    public static final ClientAPI INSTANCE = new ClientAPI();

    private final List<MarkerOverlay> overlays = new ArrayList<>();
    private final List<Waypoint> waypoints = new ArrayList<>();

    private ClientAPI() {}

    @Override
    public synchronized void show(MarkerOverlay overlay) {
        if (!overlays.contains(overlay)) overlays.add(overlay);
    }

    @Override
    public synchronized void remove(MarkerOverlay overlay) {
        overlays.remove(overlay);
    }

    @Override
    public synchronized void removeAll(String modId) {
        overlays.removeIf(o -> o.getModId().equals(modId));
        others.removeIf(o -> o.getModId().equals(modId));
    }

    @Override
    public synchronized boolean exists(MarkerOverlay overlay) {
        return overlays.contains(overlay);
    }

    /** Any other overlay (areas) is kept beside the markers. */
    private final List<journeymap.api.v2.client.display.Displayable> others = new ArrayList<>();

    @Override
    public synchronized void show(journeymap.api.v2.client.display.Displayable overlay) {
        if (overlay instanceof MarkerOverlay marker) show(marker);
        else if (!others.contains(overlay)) others.add(overlay);
    }

    @Override
    public synchronized void remove(journeymap.api.v2.client.display.Displayable overlay) {
        if (overlay instanceof MarkerOverlay marker) remove(marker);
        else others.remove(overlay);
    }

    @Override
    public synchronized boolean exists(journeymap.api.v2.client.display.Displayable overlay) {
        return overlay instanceof MarkerOverlay marker ? exists(marker) : others.contains(overlay);
    }

    /** The fullscreen map is showing while it is the open screen; the stand-in has no minimap on screen. */
    @Override
    public UIState getUIState(Context.UI ui) {
        boolean active = ui == Context.UI.Fullscreen && Minecraft.getInstance().screen instanceof Fullscreen;
        return new UIState(ui, active);
    }

    public synchronized List<Waypoint> getAllWaypoints() {
        return List.copyOf(waypoints);
    }

    public synchronized void addWaypoint(String modId, Waypoint waypoint) {
        // The modId is ignored and the waypoint is only added to this list, so nothing reaches a
        // map or is saved, unlike JourneyMap, which stores the waypoints it is given.
        waypoints.add(waypoint);
    }
}
