// Stand-in for JourneyMap's AboutScreen: the about screen, drawing nothing of its own.
package journeymap.client.ui.dialog.about;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** JourneyMap's about screen. */
public class AboutScreen extends Screen {
    private final Screen returnDisplay;

    public AboutScreen(Screen returnDisplay) {
        super(Component.literal("About JourneyMap"));
        this.returnDisplay = returnDisplay;
    }
}
