package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Vector3f;

/**
 * A {@link Canvas} that lays {@link HudLook}'s pixel coordinates out in the world, on a
 * camera-facing billboard, so the same widget code draws both on the screen and over entities.
 *
 * <p>{@link HudLook}'s calls are pixel coordinates; here each one is laid as a point in the world
 * by the two vectors that span the billboard - one for screen x, one for screen y - measured
 * from the corner set by {@link #place}.
 *
 * <p>Everything goes into one caller-owned {@link BufferBuilder}, flushed once.
 */
final class WorldCanvas implements Canvas {

	/**
	 * Shared single instance; only valid while out is set.
	 */
	static final WorldCanvas INSTANCE = new WorldCanvas();

	/** Set by {@link WorldBars} for the duration of one flush. */
	BufferBuilder out;

	private float ox, oy, oz;
	private float rx, ry, rz;
	private float dx, dy, dz;

	private WorldCanvas() {}

	/**
	 * Lays pixel {@code (px, py)} at the world point {@code x y z}, with pixel x running against
	 * the camera's {@code left} and pixel y against its {@code up}, {@code pixel} blocks per pixel.
	 */
	void place(float x, float y, float z, float px, float py, Vector3f left, Vector3f up, float pixel) {
		// The screen's right is the camera's negative left and screen y runs downward, hence both
		// negations.
		rx = -left.x() * pixel; ry = -left.y() * pixel; rz = -left.z() * pixel;
		dx = -up.x() * pixel; dy = -up.y() * pixel; dz = -up.z() * pixel;
		// Moves the origin back so that pixel (px, py) lands exactly on (x, y, z).
		ox = x - rx * px - dx * py;
		oy = y - ry * px - dy * py;
		oz = z - rz * px - dz * py;
	}

	@Override
	public void fill(int x0, int y0, int x1, int y1, int argb) {
		vertex(x0, y0, argb);
		vertex(x0, y1, argb);
		vertex(x1, y1, argb);
		vertex(x1, y0, argb);
	}

	private void vertex(int x, int y, int argb) {
		out.addVertex(ox + rx * x + dx * y, oy + ry * x + dy * y, oz + rz * x + dz * y).setColor(argb);
	}
}
