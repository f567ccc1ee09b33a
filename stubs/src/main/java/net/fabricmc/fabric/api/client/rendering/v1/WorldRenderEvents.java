// Stand-in for Fabric API's WorldRenderEvents: listeners kept and callable; the stand-in game draws no 3D world, so it does not fire them.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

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

    /** After the whole world is drawn and its drawing state put back. */
    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
            listeners -> context -> {
                for (End l : listeners) l.onEnd(context);
            });

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }

    /** Before the outline of the block the crosshair points at is drawn; any listener answering false skips it. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(
            BeforeBlockOutline.class, listeners -> (context, hitResult) -> {
                for (BeforeBlockOutline l : listeners) {
                    if (!l.beforeBlockOutline(context, hitResult)) return false;
                }
                return true;
            });

    @FunctionalInterface
    public interface BeforeBlockOutline {
        /** False skips the vanilla outline. */
        boolean beforeBlockOutline(WorldRenderContext context, @Nullable HitResult hitResult);
    }
}
