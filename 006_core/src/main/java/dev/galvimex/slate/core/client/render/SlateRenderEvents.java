package dev.galvimex.slate.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.slate.core.event.Event;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/** Points in the world's drawing where Slate modules draw in 3D; each loader's glue fires them. */
public final class SlateRenderEvents {

    /** After the world's translucent layer: in-world outlines, labels and markers. */
    public static final Event<WorldRender> AFTER_TRANSLUCENT = new Event<>("AFTER_TRANSLUCENT");

    /** After the whole level is drawn: what goes over the world, such as bars floating above entities. */
    public static final Event<WorldRender> AFTER_LEVEL = new Event<>("AFTER_LEVEL");

    private SlateRenderEvents() {}

    /** A listener of the world events. */
    @FunctionalInterface
    public interface WorldRender {
        /**
         * Called once per frame for each firing, so work done here costs frame time.
         */
        void render(WorldRenderContext context);
    }

    /**
     * What a world listener draws with.
     *
     * @param pose        the world's pose stack
     * @param modelView   the camera's view matrix
     * @param projection  the projection matrix
     * @param camera      the camera
     * @param partialTick the frame's progress into the tick
     */
    public record WorldRenderContext(PoseStack pose, Matrix4f modelView, Matrix4f projection, Camera camera, float partialTick) {}

    /** Whether anything listens to {@link #AFTER_TRANSLUCENT}, so the glue can skip building a context. */
    public static boolean hasAfterTranslucentListeners() {
        return AFTER_TRANSLUCENT.hasListeners();
    }

    /** Fires {@link #AFTER_TRANSLUCENT}. */
    public static void fireAfterTranslucent(WorldRenderContext context) {
        // Every listener gets the same context, so the same pose stack; a listener that pushes it
        // must pop it before returning, or the listeners after it draw with its transform.
        AFTER_TRANSLUCENT.invoke(l -> l.render(context));
    }

    /** Fires {@link #AFTER_LEVEL}. */
    public static void fireAfterLevel(WorldRenderContext context) {
        AFTER_LEVEL.invoke(l -> l.render(context));
    }
}
