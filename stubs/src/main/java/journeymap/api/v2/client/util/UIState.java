// Stand-in for JourneyMap's UIState: whether one of its map views is showing.
package journeymap.api.v2.client.util;

import journeymap.api.v2.client.display.Context;

/** The state of a map view. */
public class UIState {
    public final Context.UI ui;
    /** Whether the view is showing. */
    public final boolean active;

    public UIState(Context.UI ui, boolean active) {
        this.ui = ui;
        this.active = active;
    }
}
