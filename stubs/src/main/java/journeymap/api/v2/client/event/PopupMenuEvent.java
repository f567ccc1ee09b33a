// Stand-in for JourneyMap's PopupMenuEvent: a right-click menu opening, with the menu to add to.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;

/** A pop-up menu opening. */
public abstract class PopupMenuEvent {
    private final ModPopupMenu popupMenu;

    protected PopupMenuEvent(ModPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    public ModPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /** The fullscreen map's menu. */
    public static class FullscreenPopupMenuEvent extends PopupMenuEvent {
        public FullscreenPopupMenuEvent(ModPopupMenu popupMenu) {
            super(popupMenu);
        }
    }
}
