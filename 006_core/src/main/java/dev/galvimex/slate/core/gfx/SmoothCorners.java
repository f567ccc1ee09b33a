package dev.galvimex.slate.core.gfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_1011;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

public final class SmoothCorners {
	private static final int SAMPLES = 16;
	private static final int MAX_RADIUS = 64;
	private static final int MAX_SCALE = 32;

	private enum Kind {
		FILL,
		RING,
		SHADOW,
		DISC,
		HOOP
	}

	@FunctionalInterface
	private interface Shape {
		boolean inside(double px, double py);
	}

	private record Piece(int w, int h, Shape shape) {
	}

	private record Mask(int texture, int width, int height, int[] at, int[] w, int[] h) {
		float u(int piece, float px) {
			return (at[piece] + px) / width;
		}

		float v(float py) {
			return py / height;
		}

		float solidU() {
			// Samples the middle of the last texel column, which with its neighbor is solid white,
			// so bilinear filtering still returns full coverage.
			return (width - 1f) / width;
		}

		float solidV() {
			// Samples half a texel down, the center of the first row, so vertical filtering cannot
			// reach past the sheet's top edge.
			return 0.5f / height;
		}
	}

	/**
	 * One slot per kind and per (radius, scale) pair, indexed by slot(r, s). Radius and scale each
	 * cover 0..max, so both sizes get a plus one.
	 */
	private static final Mask[][] MASKS = new Mask[Kind.values().length][(MAX_RADIUS + 1) * (MAX_SCALE + 1)];
	private static boolean failed;

	/** Whether smooth corners are on: enabled by the theme and not latched off after a failure. */
	public static boolean active() {
		// Once failed is set it stays set, since nothing here clears it. release() does not clear
		// it either.
		return !failed && Theme.current().smoothCorners();
	}

	/**
	 * Whether round shapes should be drawn as smooth circles: smooth corners are
	 * active and the theme is not vanilla.
	 */
	public static boolean circles() {
		return active() && !Theme.current().isVanilla();
	}

	/**
	 * Framebuffer pixels per gui pixel, rounded and clamped to
	 * {@code 1..MAX_SCALE}.
	 */
	public static int scale() {
		return Math.max(1, Math.min(MAX_SCALE, (int) Math.round(class_310.method_1551().method_22683().method_4495())));
	}

	private static int slot(int r, int s) {
		// Row-major over scale. For example r = 3 and s = 2 gives 3 * 33 + 2 = 101, which stays
		// unique because s never exceeds MAX_SCALE.
		return r * (MAX_SCALE + 1) + s;
	}

	/**
	 * How far a corner of radius {@code r} is inset from the straight edge at row
	 * {@code row}, measured at the row's center.
	 */
	public static float inset(int r, int row) {
		double dy = r - (row + 0.5);
		return (float) (r - Math.sqrt(Math.max(0.0, (double) r * r - dy * dy)));
	}

	/**
	 * Fill a corner-rounded {@code w x h} rect, or return false when no mask is
	 * available so the caller can fall back.
	 */
	static boolean fill(class_332 g, int x, int y, int w, int h, int color, int r) {
		Mask m = mask(Kind.FILL, r);
		if (m == null)
			return false;
		class_287 b = begin(g, m);
		Matrix4f pose = g.method_51448().method_23760().method_23761();
		corners(b, pose, m, x, y, w, h, r, color);
		// The three solid bands are the top strip between the corners, the full-width middle and
		// the bottom strip, and together they tile the area the corners leave.
		solid(b, pose, m, x + r, y, w - 2 * r, r, color);
		solid(b, pose, m, x, y + r, w, h - 2 * r, color);
		solid(b, pose, m, x + r, y + h - r, w - 2 * r, r, color);
		end(b);
		return true;
	}

	/**
	 * Stroke a corner-rounded {@code w x h} rect with a 1px outline.
	 */
	static boolean outline(class_332 g, int x, int y, int w, int h, int color, int r) {
		Mask m = mask(Kind.RING, r);
		if (m == null)
			return false;
		class_287 b = begin(g, m);
		Matrix4f pose = g.method_51448().method_23760().method_23761();
		corners(b, pose, m, x, y, w, h, r, color);
		solid(b, pose, m, x + r, y, w - 2 * r, 1, color);
		solid(b, pose, m, x + r, y + h - 1, w - 2 * r, 1, color);
		solid(b, pose, m, x, y + r, 1, h - 2 * r, color);
		solid(b, pose, m, x + w - 1, y + r, 1, h - 2 * r, color);
		end(b);
		return true;
	}

	/**
	 * Fill a 2px L-shaped shadow along the right and bottom edges of the
	 * corner-rounded {@code w x h} rect, with the rect's corner curves cut out.
	 * Returns false when the rect is too small or no mask is available.
	 */
	static boolean shadow(class_332 g, int x, int y, int w, int h, int color, int r) {
		// The straight strips have length w - 2r - 2 and h - 2r - 2, so anything smaller would
		// give empty or negative runs between the corner pieces.
		if (w < 2 * r + 2 || h < 2 * r + 2)
			return false;
		Mask m = mask(Kind.SHADOW, r);
		if (m == null)
			return false;
		class_287 b = begin(g, m);
		Matrix4f pose = g.method_51448().method_23760().method_23761();
		// Top-right piece, right strip, bottom-right corner, bottom strip, bottom-left piece.
		piece(b, pose, m, 0, x + w - r, y + 2, r + 2, r, false, false, color);
		solid(b, pose, m, x + w, y + 2 + r, 2, h - 2 * r - 2, color);
		piece(b, pose, m, 1, x + w - r, y + h - r, r + 2, r + 2, false, false, color);
		solid(b, pose, m, x + 2 + r, y + h, w - 2 * r - 2, 2, color);
		piece(b, pose, m, 2, x + 2, y + h - r, r, r + 2, false, false, color);
		end(b);
		return true;
	}

	/**
	 * Fill a disc of radius {@code r} centered on {@code (cx, cy)}.
	 */
	static boolean disc(class_332 g, int cx, int cy, int r, int color) {
		return radial(g, Kind.DISC, cx, cy, r, color);
	}

	/**
	 * Stroke a 1px circle of radius {@code r} centered on {@code (cx, cy)}.
	 */
	static boolean ring(class_332 g, int cx, int cy, int r, int color) {
		return radial(g, Kind.HOOP, cx, cy, r, color);
	}

	private static boolean radial(class_332 g, Kind kind, int cx, int cy, int r, int color) {
		Mask m = mask(kind, r);
		if (m == null)
			return false;
		class_287 b = begin(g, m);
		piece(b, g.method_51448().method_23760().method_23761(), m, 0, cx - r, cy - r, 2 * r + 1, 2 * r + 1, false,
				false, color);
		end(b);
		return true;
	}

	/** The four corner quads, mirrored from the single quadrant mask. */
	private static void corners(class_287 b, Matrix4f pose, Mask m, int x, int y, int w, int h, int r, int color) {
		piece(b, pose, m, 0, x, y, r, r, false, false, color);
		piece(b, pose, m, 0, x + w - r, y, r, r, true, false, color);
		piece(b, pose, m, 0, x, y + h - r, r, r, false, true, color);
		piece(b, pose, m, 0, x + w - r, y + h - r, r, r, true, true, color);
	}

	/** One masked quad with the given piece's UVs, optionally mirrored. */
	private static void piece(class_287 b, Matrix4f pose, Mask m, int piece, int x, int y, int w, int h,
			boolean mirrorX, boolean mirrorY, int color) {
		// Zero or negative sizes, as in rects narrower than two radii, emit nothing rather than a
		// flipped quad.
		if (w <= 0 || h <= 0)
			return;
		float u0 = m.u(piece, 0), u1 = m.u(piece, m.w[piece]);
		float v0 = m.v(0), v1 = m.v(m.h[piece]);
		// Mirroring swaps the texture coordinates rather than the vertex positions, so one
		// quadrant cell serves all four corners.
		float ul = mirrorX ? u1 : u0, ur = mirrorX ? u0 : u1;
		float vt = mirrorY ? v1 : v0, vb = mirrorY ? v0 : v1;
		b.method_22918(pose, x, y, 0).method_22913(ul, vt).method_39415(color);
		b.method_22918(pose, x, y + h, 0).method_22913(ul, vb).method_39415(color);
		b.method_22918(pose, x + w, y + h, 0).method_22913(ur, vb).method_39415(color);
		b.method_22918(pose, x + w, y, 0).method_22913(ur, vt).method_39415(color);
	}

	/**
	 * A flat fill through the solid cell, which samples full coverage through any
	 * filter.
	 */
	private static void solid(class_287 b, Matrix4f pose, Mask m, int x, int y, int w, int h, int color) {
		if (w <= 0 || h <= 0)
			return;
		float u = m.solidU(), v = m.solidV();
		b.method_22918(pose, x, y, 0).method_22913(u, v).method_39415(color);
		b.method_22918(pose, x, y + h, 0).method_22913(u, v).method_39415(color);
		b.method_22918(pose, x + w, y + h, 0).method_22913(u, v).method_39415(color);
		b.method_22918(pose, x + w, y, 0).method_22913(u, v).method_39415(color);
	}

	private static class_287 begin(class_332 g, Mask m) {
		// Flushes draws already queued in the gui context first, so they are not drawn after this
		// immediate mesh.
		g.method_51452();
		RenderSystem.setShader(class_757::method_34543); // POSITION, TEX, COLOR
		RenderSystem.setShaderTexture(0, m.texture());
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA,
				GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE,
				GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
		RenderSystem.enableDepthTest();
		// The depth test uses LEQUAL, so quads at equal depth still pass and draw over gui
		// elements at the same z.
		RenderSystem.depthFunc(515); // GL_LEQUAL
		return class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
	}

	private static void end(class_287 b) {
		class_9801 mesh = b.method_60794();
		// A builder given no vertices yields a null mesh, and that case is skipped rather than
		// drawn.
		if (mesh != null)
			class_286.method_43433(mesh);
		RenderSystem.disableDepthTest();
		RenderSystem.disableBlend();
		// Blend and depth state go back to defaults so later gui drawing sees the state it
		// expects.
		RenderSystem.defaultBlendFunc();
	}

	/**
	 * The cached mask for a shape of radius {@code r} at the current render scale,
	 * or null when the radius is out of range or building one failed and latched
	 * off.
	 */
	private static Mask mask(Kind kind, int r) {
		if (r < 1 || r > MAX_RADIUS)
			return null;
		// Masks are cached per render scale, so changing the gui scale builds and caches a fresh
		// texture rather than stretching an old one.
		int t = scale();
		Mask[] made = MASKS[kind.ordinal()];
		Mask m = made[slot(r, t)];
		if (m != null)
			return m;
		try {
			m = make(pieces(kind, r, t));
		} catch (RuntimeException e) {
			// Latch off for the rest of the session rather than retrying
			// (and logging) every frame.
			failed = true;
			Slate.LOGGER.warn("[Slate] smooth corners are off for this session (the pixel steps stand in): {}",
					e.toString());
			return null;
		}
		made[slot(r, t)] = m;
		return m;
	}

	/**
	 * The shapes making up one kind of mask, in texels at render scale {@code t},
	 * each stored in its own cell of the sheet.
	 */
	private static Piece[] pieces(Kind kind, int r, int t) {
		// Shapes are sampled in framebuffer texels, R = r * t. A radius 4 corner at scale 3 gives
		// a 12 by 12 texel cell drawn over 4 by 4 gui pixels.
		int R = r * t;
		double rr = (double) R * R;
		return switch (kind) {
			case FILL -> new Piece[] {
					new Piece(R, R, (px, py) -> inCorner(px, py, R, R, rr))
			};
			case RING -> {
				// At R = t the inner radius is zero, and the ri > 0 test then leaves out the inner
				// arc.
				double ri = R - t; // the outline stroke is one gui pixel (t texels) thick
				yield new Piece[] {
						new Piece(R, R, (px, py) -> inCorner(px, py, R, R, rr)
								&& !(px >= t && py >= t && (px >= R || py >= R || (ri > 0
										&& sq(R - px) + sq(R - py) <= ri * ri))))
				};
			}
			case SHADOW -> {
				// Three pieces: beside the top-right corner, the outer bottom-right corner,
				// and beside the bottom-left corner. Each is the shape offset by d minus the
				// caster's rounded shape.
				int d = 2 * t;
				yield new Piece[] {
						new Piece(R + d, R, (px, py) -> {
							// inS is the caster's corner shifted by d. inP is the caster's own
							// corner, which is subtracted so the shadow never covers the rect
							// itself.
							boolean inS = px <= R + d && py >= 0 && (px <= d || py >= R || sq(px - d) + sq(py - R) <= rr);
							boolean inP = px <= R && py >= -d && (px <= 0 || py >= R - d || sq(px) + sq(py - (R - d)) <= rr);
							return inS && !inP;
						}),
						new Piece(R + d, R + d, (px, py) -> {
							boolean inS = px <= R + d && py <= R + d
									&& (px <= d || py <= d || sq(px - d) + sq(py - d) <= rr);
							boolean inP = px <= R && py <= R && (px <= 0 || py <= 0 || sq(px) + sq(py) <= rr);
							return inS && !inP;
						}),
						new Piece(R, R + d, (px, py) -> {
							boolean inS = px >= 0 && py <= R + d && (px >= R || py <= d || sq(px - R) + sq(py - d) <= rr);
							boolean inP = py <= R && px >= -d && (px >= R - d || py <= 0 || sq(px - (R - d)) + sq(py) <= rr);
							return inS && !inP;
						})
				};
			}
			case DISC, HOOP -> {
				// Centered on the box center: a 1px ring or a full disc.
				int D = (2 * r + 1) * t;
				double c = D / 2.0;
				// The outer and inner radii sit half a gui pixel either side of r, which makes the
				// hoop exactly one gui pixel thick.
				double outer = (r + 0.5) * t;
				double inner = (r - 0.5) * t;
				boolean hoop = kind == Kind.HOOP;
				yield new Piece[] {
						new Piece(D, D, (px, py) -> {
							double d2 = sq(px - c) + sq(py - c);
							return d2 <= outer * outer && (!hoop || d2 >= inner * inner);
						})
				};
			}
		};
	}

	/**
	 * The inside of a quarter-disc corner: at or past the circle center's column
	 * or row, or within the circle.
	 */
	private static boolean inCorner(double px, double py, double cx, double cy, double rr) {
		return px >= cx || py >= cy || sq(cx - px) + sq(cy - py) <= rr;
	}

	private static double sq(double v) {
		return v * v;
	}

	/**
	 * Pack the pieces into one white-coverage texture, repeating each cell's edge
	 * columns beside it so bilinear taps don't bleed into its neighbors.
	 */
	private static Mask make(Piece[] pieces) {
		// Start at three columns: one repeats the first cell's last column and two are the solid
		// white column. For one FILL piece with R = 8 this makes the sheet 11 texels wide.
		int width = 3, height = 1; // one edge column plus a solid white 2px column at the right edge
		for (int i = 0; i < pieces.length; i++) {
			// Every cell after the first takes two extra columns: the repeated last column of the
			// cell before it and its own repeated first column.
			width += pieces[i].w() + (i > 0 ? 2 : 0);
			height = Math.max(height, pieces[i].h());
		}
		int[] at = new int[pieces.length], pw = new int[pieces.length], ph = new int[pieces.length];
		class_1011 image = new class_1011(width, height, true);
		int x = 0;
		for (int i = 0; i < pieces.length; i++) {
			Piece p = pieces[i];
			if (i > 0)
				x += 2; // leave room for the repeated edge columns
			at[i] = x;
			pw[i] = p.w();
			ph[i] = p.h();
			for (int py = 0; py < height; py++) {
				// Cells shorter than the sheet height repeat their last row, so a bilinear tap
				// just past the bottom of a shorter piece reads that edge rather than transparent
				// padding.
				int row = Math.min(py, p.h() - 1); // pad short cells with their last row
				for (int px = 0; px < p.w(); px++)
					image.method_4305(x + px, py, white(coverage(p.shape(), px, row)));
				// The column right after each cell copies the cell's last column, so a filtered
				// lookup at the cell's right edge never blends in the next cell's first column.
				image.method_4305(x + p.w(), py, image.method_4315(x + p.w() - 1, py)); // repeat the last column
				if (i > 0)
					image.method_4305(x - 1, py, image.method_4315(x, py)); // later cells also repeat their first column
			}
			x += p.w();
		}
		for (int py = 0; py < height; py++) { // the solid white column at the right edge
			image.method_4305(width - 2, py, white(1f));
			image.method_4305(width - 1, py, white(1f));
		}
		int texture = TextureUtil.generateTextureId();
		TextureUtil.prepareImage(texture, width, height);
		RenderSystem.bindTexture(texture);
		image.method_22619(0, 0, 0, 0, 0, width, height, true, true, false, true);
		return new Mask(texture, width, height, at, pw, ph);
	}

	/**
	 * Fraction of one pixel covered by the subpixel-sampled shape.
	 */
	private static float coverage(Shape shape, int px, int py) {
		int in = 0;
		for (int sy = 0; sy < SAMPLES; sy++) {
			// Each pixel is sampled on a 16 by 16 grid of subpixel centers, so coverage comes in
			// steps of 1/256.
			double y = py + (sy + 0.5) / SAMPLES;
			for (int sx = 0; sx < SAMPLES; sx++)
				if (shape.inside(px + (sx + 0.5) / SAMPLES, y))
					in++;
		}
		return in / (float) (SAMPLES * SAMPLES);
	}

	/**
	 * White with coverage in alpha, so the vertex color tints it.
	 */
	private static int white(float alpha) {
		// Alpha is clamped to 0..1 before scaling to 0..255 and sits in the top byte. The colour
		// bytes are all white, so the vertex color alone sets the hue.
		return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24 | 0xFFFFFF;
	}

	/**
	 * Free every cached mask texture.
	 */
	public static void release() {
		for (Mask[] kind : MASKS) {
			for (int i = 0; i < kind.length; i++) {
				if (kind[i] != null)
					TextureUtil.releaseTextureId(kind[i].texture());
				// Slots are cleared even when empty, so a later mask() call rebuilds the mask
				// instead of returning a freed texture.
				kind[i] = null;
			}
		}
	}

	private SmoothCorners() {
	}
}
