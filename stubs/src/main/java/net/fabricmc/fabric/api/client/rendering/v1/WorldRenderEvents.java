// Stand-in for Fabric API's WorldRenderEvents: listeners kept and callable; the stand-in game draws no 3D world, so it does not fire them.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Stages of drawing the world. */
public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    /** After the translucent terrain is drawn. */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class,
            listeners -> context -> {
                for (AfterTranslucent l : listeners) l.afterTranslucent(context);
            });

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
