package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Projects world points to the screen using the camera of the last rendered
 * frame.
 *
 * <p>The modelview and projection are captured at {@code AFTER_LEVEL}, the ones
 * the frame actually used. Until a frame has been captured, {@link #ready()}
 * says so rather than projecting through empty matrices.
 *
 * <p>The focal length in pixels is m11 · h / 2, which {@link #project} also
 * reports as the scale per block at the projected point. */
final class LookView {

    private LookView() {}

    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Vector4f POINT = new Vector4f();
    private static final SlateRenderEvents.WorldRender CAPTURE = LookView::capture;

    private static double camX;
    private static double camY;
    private static double camZ;
    private static float partialTick;
    private static boolean listening;
    private static boolean fresh;

    /** Screen position of the last {@link #project}, and the pixels per block
     * at its depth. */
    static float x;
    static float y;
    static float pixelsPerBlock;

    /** Listens to the level render only while the feature needs it. */
    static void want(boolean on) {
        // Registering the same listener twice would capture twice per frame, so this does nothing
        // when the state is unchanged.
        if (on == listening) return;
        listening = on;
        if (on) {
            SlateRenderEvents.AFTER_LEVEL.register(CAPTURE);
        } else {
            SlateRenderEvents.AFTER_LEVEL.unregister(CAPTURE);
            // Stale matrices from before unregistering must not be projected through later.
            fresh = false;
        }
    }

    private static void capture(SlateRenderEvents.WorldRenderContext context) {
        VIEW.set(context.modelView());
        PROJECTION.set(context.projection());
        class_243 cam = context.camera().method_19326();
        camX = cam.field_1352;
        camY = cam.field_1351;
        camZ = cam.field_1350;
        partialTick = context.partialTick();
        fresh = true;
    }

    static boolean ready() {
        return fresh;
    }

    /** Call once this frame's plate is built; the next frame needs a new
     * capture. */
    static void endFrame() {
        // If no level render happened this frame, ready() stays false and the plate skips
        // projecting.
        fresh = false;
    }

    static float partialTick() {
        return partialTick;
    }

    /** @return false for points behind or too close to the camera, where the
     * projection is meaningless. */
    static boolean project(double wx, double wy, double wz, int screenW, int screenH) {
        // The point is made relative to the camera before the float transform, which keeps
        // precision far from the world origin.
        POINT.set((float) (wx - camX), (float) (wy - camY), (float) (wz - camZ), 1f);
        VIEW.transform(POINT);
        PROJECTION.transform(POINT);
        // w is the view depth. Points behind or very close to the camera (0.05 or less) would flip
        // or blow up in the divide.
        if (POINT.w <= 0.05f) return false;

        x = (POINT.x / POINT.w * 0.5f + 0.5f) * screenW;
        // Screen Y grows downward, while clip-space Y grows upward, so it is flipped.
        y = (0.5f - POINT.y / POINT.w * 0.5f) * screenH;
        // Example: m11 = 1.73 and a 480-pixel screen at depth 10 gives 41.5 pixels per block.
        pixelsPerBlock = PROJECTION.m11() * 0.5f * screenH / POINT.w;
        return true;
    }
}
