// Stand-in for JourneyMap's EditGroupPopup: the waypoint group dialog, drawing nothing of its own.
package journeymap.client.ui.waypointmanager.group;

import journeymap.client.ui.component.screens.AbstractPopupScreen;

import net.minecraft.network.chat.Component;

/** The dialog that edits a waypoint group. */
public class EditGroupPopup extends AbstractPopupScreen {
    public EditGroupPopup(Component title) {
        super(title);
    }
}
