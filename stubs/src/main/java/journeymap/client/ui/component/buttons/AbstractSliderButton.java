// Stand-in for JourneyMap's AbstractSliderButton: a button with a slider value.
package journeymap.client.ui.component.buttons;

import net.minecraft.network.chat.Component;

/** A JourneyMap slider. */
public abstract class AbstractSliderButton extends Button {
    /** From 0 to 1. */
    protected double sliderValue;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public double getSliderValue() {
        return sliderValue;
    }
}
