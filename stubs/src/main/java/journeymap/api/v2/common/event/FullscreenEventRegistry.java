// Stand-in for JourneyMap's FullscreenEventRegistry: the fullscreen map's events plugins subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.common.event.impl.Event;

/** Events of the fullscreen map. */
public final class FullscreenEventRegistry {
    private FullscreenEventRegistry() {}

    /** A mouse button pressed on the map. */
    public static final Event<FullscreenMapEvent.ClickEvent> FULLSCREEN_MAP_CLICK_EVENT = new Event<>();

    /** The map's right-click menu is opening. */
    public static final Event<PopupMenuEvent.FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new Event<>();
}
