// Stand-in for JourneyMap's ThemeToggle: a themed toolbar button that toggles.
package journeymap.client.ui.theme;

import journeymap.client.ui.component.buttons.OnOffButton;

import net.minecraft.network.chat.Component;

/** A themed toggle button. */
public abstract class ThemeToggle extends OnOffButton {
    protected ThemeToggle(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
