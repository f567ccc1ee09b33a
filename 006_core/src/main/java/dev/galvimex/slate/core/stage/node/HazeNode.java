package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sky, painted as a screen-spanning quad in NDC: flat haze below the projected horizon,
 * then bands along screen y easing from haze up to sky.
 *
 * <p>Not pickable, and drawn without depth test or depth writes.
 */
public final class HazeNode extends StageNode {
	/** Number of gradient bands between the horizon and the top of the screen. */
	private static final int BANDS = 24;

	/** NDC passes through untouched. */
	private static final Matrix4f IDENTITY = new Matrix4f();

	private int sky = 0xFF18_2747;
	private int haze = 0xFFDF_AA84;
	private final Vector3f line = new Vector3f();
	private final Vector3f ndc = new Vector3f();
	private float least = 0.25F;

	public HazeNode() {
		this.pickable(false);
		this.named("sky");
	}

	/** Colour at the top of the gradient, and the colour at and below the horizon. */
	public HazeNode colors(int sky, int haze) {
		this.sky = sky;
		this.haze = haze;
		return this;
	}

	/**
	 * World-space point whose projection marks the horizon. If it does not project, the
	 * gradient starts at the bottom of the screen.
	 */
	public HazeNode line(float x, float y, float z) {
		line.set(x, y, z);
		return this;
	}

	/** Lower limit on half the gradient's height in NDC, clamped to [0.05, 1]. */
	public HazeNode least(float part) {
		this.least = class_3532.method_15363(part, 0.05f, 1f);
		return this;
	}

	/** Smoothstepped colour from haze at {@code t = 0} to sky at {@code t = 1}. */
	private int at(float t) {
		float u = class_3532.method_15363(t, 0f, 1f);
		// Smoothstep eases both ends, so bands meet the haze and sky without a visible edge.
		return Colors.lerp(haze, sky, u * u * (3f - 2f * u));
	}

	@Override
	protected void draw(StageRenderContext ctx) {
		// An unprojectable horizon point counts as the bottom edge, so the whole screen gets
		// gradient.
		float horizon = ctx.camera.project(line.x, line.y, line.z, ndc)
			? class_3532.method_15363(ndc.y, -1f, 1f)
			: -1f;
		// Half the gradient spans at least least*2 in NDC; with least 0.25 and horizon 0.8, rise
		// is 0.5, so bands above reach t = 0.4 and the top never turns fully sky.
		float rise = Math.max(least * 2f, 1f - horizon);

		// The shader colour is copied so it can be restored after being forced to white.
		float[] colour = RenderSystem.getShaderColor().clone();
		RenderSystem.setShader(class_757::method_34540);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		// Identity projection lets band vertices be given directly in NDC; the camera projection
		// is put back after drawing.
		RenderSystem.setProjectionMatrix(IDENTITY, class_8251.field_43361);

		class_287 quad = class_289.method_1348()
			.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
		float alpha = alpha();
		// A solid haze band only when the horizon is above the screen bottom; at -1 it would have
		// zero height.
		if (horizon > -1f) band(quad, -1f, horizon, haze, haze, alpha);
		float near = horizon;
		int nearColour = haze;
		for (int i = 1; i <= BANDS; i++) {
			// Splits horizon..1 into BANDS equal steps; horizon -1 gives steps of 2/24.
			float far = horizon + (1f - horizon) * i / BANDS;
			int farColour = at((far - horizon) / rise);
			band(quad, near, far, nearColour, farColour, alpha);
			near = far;
			nearColour = farColour;
		}
		class_286.method_43433(quad.method_60800());

		RenderSystem.setProjectionMatrix(ctx.camera.projection(), class_8251.field_43360);
		RenderSystem.setShaderColor(colour[0], colour[1], colour[2], colour[3]);
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
	}

	private static void band(class_287 bb, float bottom, float top, int bottomColour, int topColour, float alpha) {
		bottomColour = Colors.scaleAlpha(bottomColour, alpha);
		topColour = Colors.scaleAlpha(topColour, alpha);
		bb.method_22912(-1f, top, 0f).method_39415(topColour);
		bb.method_22912(-1f, bottom, 0f).method_39415(bottomColour);
		bb.method_22912(1f, bottom, 0f).method_39415(bottomColour);
		bb.method_22912(1f, top, 0f).method_39415(topColour);
	}
}
