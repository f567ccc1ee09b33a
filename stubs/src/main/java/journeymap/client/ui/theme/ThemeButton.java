// Stand-in for JourneyMap's ThemeButton: a toolbar button drawn from the theme's button spec.
package journeymap.client.ui.theme;

import journeymap.client.ui.component.buttons.Button;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A themed toolbar button. */
public class ThemeButton extends Button {
    protected Theme.Control.ButtonSpec buttonSpec;

    public ThemeButton(int x, int y, int size, Component message, Theme.Control.ButtonSpec buttonSpec) {
        super(x, y, size, size, message);
        this.buttonSpec = buttonSpec;
    }

    /** The button's face when the theme brings no images: the game's own button sprite. */
    protected void drawNativeButton(GuiGraphics g) {
        g.blitSprite(ResourceLocation.withDefaultNamespace("widget/button"), getX(), getY(), getWidth(), getHeight());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With useThemeImages set, nothing is drawn here; JourneyMap draws theme images.
        if (buttonSpec == null || !buttonSpec.useThemeImages) drawNativeButton(g);
    }

    @Override
    protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {}
}
