// Stand-in for JourneyMap's IOverlayListener: told of the mouse over an overlay and of the pop-up menu opened on it.
package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;

import net.minecraft.core.BlockPos;

/** Listens to the mouse on one overlay. */
public interface IOverlayListener {
    void onMouseMove(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition);

    void onMouseOut(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition);

    void onDeactivate(UIState mapState);

    /** Whether JourneyMap should go on handling the click itself. */
    boolean onMouseClick(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition, int button, boolean doubleClick);

    /** The overlay's right-click menu is opening; entries may be added to it. */
    void onOverlayMenuPopup(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition, ModPopupMenu modPopupMenu);
}
