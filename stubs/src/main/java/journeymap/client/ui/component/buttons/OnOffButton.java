// Stand-in for JourneyMap's OnOffButton: a button that is toggled on or off.
package journeymap.client.ui.component.buttons;

import net.minecraft.network.chat.Component;

/** A two-state button. */
public abstract class OnOffButton extends Button {
    protected Boolean toggled = false;

    protected OnOffButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public Boolean getToggled() {
        return toggled;
    }
}
