// Stand-in for JourneyMap's DropDownItem: one row of a drop-down list, a button.
package journeymap.client.ui.component.dropdown;

import journeymap.client.ui.component.buttons.Button;

import net.minecraft.network.chat.Component;

/** A drop-down row. */
public abstract class DropDownItem extends Button {
    protected DropDownItem(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
