// Stand-in for JourneyMap's FullscreenThemeDropdownButton: the theme chooser on the fullscreen map, a button.
package journeymap.client.ui.fullscreen;

import journeymap.client.ui.component.buttons.Button;

import net.minecraft.network.chat.Component;

/** The fullscreen map's theme chooser. */
public abstract class FullscreenThemeDropdownButton extends Button {
    protected FullscreenThemeDropdownButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
