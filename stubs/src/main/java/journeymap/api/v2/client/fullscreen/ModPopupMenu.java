// Stand-in for JourneyMap's ModPopupMenu: the fullscreen map's right-click menu, as plugins add to it.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.core.BlockPos;

/** A pop-up menu plugins add entries to. */
public interface ModPopupMenu {
    /** Adds an entry that runs the action when chosen. */
    ModPopupMenu addMenuItem(String label, Action action);

    /** Adds a submenu under the label and returns it. */
    ModPopupMenu createSubItemList(String label);

    /** What an entry does, given the block the menu was opened on. */
    @FunctionalInterface
    interface Action {
        void doAction(BlockPos blockPos);
    }
}
