// Stand-in for JourneyMap's AbstractPopupScreen: the base of its pop-up dialogs, which open themselves.
package journeymap.client.ui.component.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A JourneyMap pop-up dialog. */
public abstract class AbstractPopupScreen extends Screen {
    protected AbstractPopupScreen(Component title) {
        super(title);
    }

    /** Opens the dialog over the game. */
    public void display() {
        Minecraft.getInstance().setScreen(this);
    }
}
