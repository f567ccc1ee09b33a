// Stand-in for JourneyMap's DeleteMapPopup: the dialog that deletes map data, drawing nothing of its own.
package journeymap.client.ui.dialog;

import journeymap.client.ui.component.screens.AbstractPopupScreen;

import net.minecraft.network.chat.Component;

/** The delete-map dialog. */
public class DeleteMapPopup extends AbstractPopupScreen {
    public DeleteMapPopup() {
        super(Component.literal("Delete map"));
    }
}
