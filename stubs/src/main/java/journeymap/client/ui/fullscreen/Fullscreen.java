// Stand-in for JourneyMap's Fullscreen: the fullscreen map screen; the stand-in game draws no map on it.
package journeymap.client.ui.fullscreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The fullscreen map. */
public class Fullscreen extends Screen {
    public Fullscreen() {
        super(Component.literal("JourneyMap"));
    }

    /** The theme the toolbar buttons were last laid out with. */
    protected journeymap.client.ui.theme.Theme theme;

    @Override
    protected void init() {
        initButtons();
    }

    /** Lays the toolbars out with the current theme; the stand-in has no toolbar buttons. */
    protected void initButtons() {
        theme = journeymap.client.io.ThemeLoader.getCurrentTheme();
    }
}
