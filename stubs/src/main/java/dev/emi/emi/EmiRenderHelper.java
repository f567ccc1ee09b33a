// Stand-in for EMI's EmiRenderHelper: the viewer's texture names, amount text and tooltips.
package dev.emi.emi;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.runtime.EmiDrawContext;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiRenderHelper {
    public static final ResourceLocation WIDGETS = ResourceLocation.fromNamespaceAndPath("emi", "textures/gui/widgets.png");
    public static final ResourceLocation BUTTONS = ResourceLocation.fromNamespaceAndPath("emi", "textures/gui/buttons.png");
    public static final ResourceLocation CONFIG = ResourceLocation.fromNamespaceAndPath("emi", "textures/gui/config.png");

    /** The tooltip last asked for, with where; the stand-in draws none. */
    public static List<ClientTooltipComponent> lastTooltip = List.of();
    public static int lastTooltipX, lastTooltipY;

    /** An amount as the viewer writes it: a plain count. */
    public static Component getAmountText(EmiIngredient stack, long amount) {
        return Component.literal(Long.toString(amount));
    }

    public static void drawTooltip(Screen screen, EmiDrawContext context, List<ClientTooltipComponent> components, int x, int y) {
        lastTooltip = List.copyOf(components);
        lastTooltipX = x;
        lastTooltipY = y;
    }
}
