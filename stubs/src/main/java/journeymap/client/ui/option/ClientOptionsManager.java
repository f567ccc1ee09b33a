// Stand-in for JourneyMap's ClientOptionsManager: the options screen, drawing nothing of its own.
package journeymap.client.ui.option;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** JourneyMap's options screen. */
public class ClientOptionsManager extends Screen {
    private final Screen returnDisplay;
    private final boolean fromMenu;

    public ClientOptionsManager(Screen returnDisplay, boolean fromMenu) {
        super(Component.literal("JourneyMap options"));
        this.returnDisplay = returnDisplay;
        this.fromMenu = fromMenu;
    }
}
