// Stand-in for Fabric API's HudRenderCallback: fired by the stand-in game after it draws the in-game HUD.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/** Drawing over the HUD. */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class,
            listeners -> (graphics, tickCounter) -> {
                for (HudRenderCallback l : listeners) l.onHudRender(graphics, tickCounter);
            });

    void onHudRender(GuiGraphics drawContext, DeltaTracker tickCounter);
}
