// Stand-in for JourneyMap's AutoMapPopup: the dialog that maps explored chunks, drawing nothing of its own.
package journeymap.client.ui.dialog;

import journeymap.client.ui.component.screens.AbstractPopupScreen;

import net.minecraft.network.chat.Component;

/** The auto-map dialog. */
public class AutoMapPopup extends AbstractPopupScreen {
    public AutoMapPopup() {
        super(Component.literal("Auto-map"));
    }
}
