// Stand-in for Minecraft's LayeredDraw: the HUD as layers drawn one after another.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/**
 * Only the Layer interface is here. The real LayeredDraw also adds and renders layers.
 */
public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
