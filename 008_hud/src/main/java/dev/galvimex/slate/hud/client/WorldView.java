package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Keeps the last world frame's view, projection and camera position, so code that runs later
 * can project world points onto the screen.
 */
final class WorldView {

	private static final Matrix4f VIEW = new Matrix4f();
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final Vector4f POINT = new Vector4f();

	private static double camX, camY, camZ;
	private static boolean seen;

	/** The screen position the last successful {@link #project} produced. */
	static float x, y;

	private WorldView() {}

	/** Stores the frame's view, to answer questions against for the rest of it. */
	static void capture(SlateRenderEvents.WorldRenderContext context) {
		// Copied into its own matrices so a later frame's context changing them does not alter the
		// capture.
		VIEW.set(context.modelView());
		PROJECTION.set(context.projection());
		Vec3 camera = context.camera().getPosition();
		camX = camera.x;
		camY = camera.y;
		camZ = camera.z;
		seen = true;
	}

	/** Whether a capture has been made yet. HUD frames can run before any world frame does. */
	static boolean ready() {
		return seen;
	}

	/** Where the camera stood in the captured frame, to state line ends in the same terms. */
	static double camX() { return camX; }

	static double camY() { return camY; }

	static double camZ() { return camZ; }

	/**
	 * Projects a world point through the last capture into {@link #x} and {@link #y}, in pixels
	 * of a {@code width} by {@code height} screen. Returns false for a point behind the camera.
	 */
	static boolean project(double px, double py, double pz, int width, int height) {
		// View first, then the projection, then the perspective divide.
		POINT.set((float) (px - camX), (float) (py - camY), (float) (pz - camZ), 1f);
		VIEW.transform(POINT);
		PROJECTION.transform(POINT);
		// A w at or below 0.05 is behind or on the eye plane; dividing by it would flip or blow up
		// the point.
		if (POINT.w <= 0.05f) return false;
		// From -1..1 to pixels; at width 1920, an x/w of 0.5 gives 0.75 × 1920 = 1440.
		x = (POINT.x / POINT.w * 0.5f + 0.5f) * width;
		// Screen y grows downward, so the normalised y is flipped.
		y = (0.5f - POINT.y / POINT.w * 0.5f) * height;
		return true;
	}
}
