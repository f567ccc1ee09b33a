// Stand-in for Xaero's MessageBox: the messages shown on the world map, kept in order.
package xaero.map.gui.message;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Messages shown on the map. */
public class MessageBox {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }
}
