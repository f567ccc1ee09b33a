// Stand-in for Fabric API's ScreenEvents: the before-init event and each screen's own after-render event.
// Fabric fires them from mixins into Screen; in the stand-in game the Screen stand-in calls beforeInit, and
// the launcher fires afterRender(screen) after drawing the screen, where Fabric's GameRenderer mixin does.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Screen events. */
public final class ScreenEvents {
    private ScreenEvents() {}

    /** Each screen's after-render event, made anew every time the screen is initialised. */
    private static final Map<Screen, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    /** Before a screen is initialised, on first showing and on every resize. */
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (BeforeInit l : listeners) l.beforeInit(client, screen, scaledWidth, scaledHeight);
            });

    /** The screen's own event, fired after the screen has drawn itself. */
    public static Event<AfterRender> afterRender(Screen screen) {
        synchronized (AFTER_RENDER) {
            // Made on demand here even for a screen never initialised; Fabric throws
            // IllegalStateException for such a screen.
            return AFTER_RENDER.computeIfAbsent(screen, s -> newAfterRender());
        }
    }

    /**
     * The stand-in game's hook, called where Screen.init starts: drops the listeners the screen's
     * own events had from its last initialisation, then fires {@link #BEFORE_INIT}.
     */
    public static void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        synchronized (AFTER_RENDER) {
            AFTER_RENDER.put(screen, newAfterRender());
        }
        BEFORE_INIT.invoker().beforeInit(client, screen, scaledWidth, scaledHeight);
    }

    private static Event<AfterRender> newAfterRender() {
        return EventFactory.createArrayBacked(AfterRender.class,
                listeners -> (screen, graphics, mouseX, mouseY, tickDelta) -> {
                    for (AfterRender l : listeners) l.afterRender(screen, graphics, mouseX, mouseY, tickDelta);
                });
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(Screen screen, GuiGraphics drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
