// Stand-in for Minecraft's ClientTooltipComponent: one tooltip line as the client draws it.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.util.FormattedCharSequence;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** The line's text, when it is one. */
    record ClientTextTooltip(FormattedCharSequence text) implements ClientTooltipComponent {
    }
}
