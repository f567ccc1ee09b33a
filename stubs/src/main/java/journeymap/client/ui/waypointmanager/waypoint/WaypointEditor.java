// Stand-in for JourneyMap's WaypointEditor: the dialog that makes or edits a waypoint at a block, drawing nothing of its own.
package journeymap.client.ui.waypointmanager.waypoint;

import journeymap.client.ui.component.screens.AbstractPopupScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The waypoint editor dialog. */
public class WaypointEditor extends AbstractPopupScreen {
    private final boolean isNew;
    private final BlockPos pos;

    /** Opened for a new waypoint or an existing one, at the block. */
    public WaypointEditor(boolean isNew, BlockPos pos) {
        super(Component.literal("Waypoint"));
        this.isNew = isNew;
        this.pos = pos;
    }
}
