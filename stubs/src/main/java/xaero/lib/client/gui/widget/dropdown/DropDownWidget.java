// Stand-in for xaero.lib's DropDownWidget: a drop-down widget that is open or closed.
package xaero.lib.client.gui.widget.dropdown;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A drop-down list. */
public abstract class DropDownWidget extends AbstractWidget {
    private boolean closed = true;

    protected DropDownWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Opens (false) or closes (true) the list. */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
