// Stand-in for JourneyMap's Fullscreen: the fullscreen map screen; the stand-in game draws no map on it.
package journeymap.client.ui.fullscreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The fullscreen map. */
public class Fullscreen extends Screen {
    public Fullscreen() {
        super(Component.literal("JourneyMap"));
    }
}
