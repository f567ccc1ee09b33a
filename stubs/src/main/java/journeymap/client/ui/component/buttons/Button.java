// Stand-in for JourneyMap's Button: the base of its buttons, a widget with its background settings.
package journeymap.client.ui.component.buttons;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A JourneyMap button. */
public abstract class Button extends AbstractWidget {
    protected boolean drawBackground = true;
    protected boolean drawBackgroundOnDisable = true;

    protected Button(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Whether the button draws its background. */
    public boolean isDrawBackground() {
        return drawBackground;
    }

    /** Whether the button draws its background while inactive. */
    public boolean isDrawBackgroundOnDisable() {
        return drawBackgroundOnDisable;
    }
}
