// Stand-in for EMI's EmiTooltipComponents: tooltip lines made from texts.
package dev.emi.emi.api.render;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

public class EmiTooltipComponents {
    public static ClientTooltipComponent of(Component text) {
        return ClientTooltipComponent.create(text.getVisualOrderText());
    }
}
