// Stand-in for JourneyMap's GridEditorPopup: the map grid settings dialog, drawing nothing of its own.
package journeymap.client.ui.dialog;

import journeymap.client.ui.component.screens.AbstractPopupScreen;

import net.minecraft.network.chat.Component;

/** The grid editor dialog. */
public class GridEditorPopup extends AbstractPopupScreen {
    public GridEditorPopup() {
        super(Component.literal("Map grid"));
    }
}
