package dev.galvimex.slate.core.compat.xaero;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.client.HudKeepOut;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws Slate's look for Xaero's minimap HUD: the map's frame, the compass
 * backings, the info display plate and the waypoint label colours.
 */
public final class XaeroMinimapDraw {

	/**
	 * The most lines one info plate holds. Lines past it are left to Xaero's own
	 * render.
	 */
	private static final int MAX_LINES = 48;

	/** The horizontal and vertical padding inside the plate, in gui pixels. */
	private static final int PLATE_PAD_X = 5;
	private static final int PLATE_PAD_TOP = 3;
	private static final int PLATE_PAD_BOTTOM = 2;

	private static final List<class_2561> LINE_TEXT = new ArrayList<>();
	private static final float[] LINE_X = new float[MAX_LINES];
	private static final float[] LINE_Y = new float[MAX_LINES];
	private static final int[] LINE_COLOR = new int[MAX_LINES];
	/**
	 * Widths are filled in by infoEnd for the lines recorded since infoBegin; slots past the
	 * recorded count hold stale values.
	 */
	private static final int[] LINE_WIDTH = new int[MAX_LINES];
	private static boolean recording;
	private static class_4587 linePose;
	private static class_4597.class_4598 lineBuffers;

	/** True once Slate has drawn a frame for the map since the last check. */
	private static boolean framed;
	/** True once {@link #frames()} has been asked since the last {@link #takeFramed()}. */
	private static boolean mapSeen;
	/** Latched once the frame has been found to be off. */
	private static boolean frameOff;

	/**
	 * The number of compass calls so far in the open compass pass, or -1 while
	 * none is open: even calls draw a backing, odd calls ask for a letter colour.
	 */
	private static int compassCall = -1;

	/**
	 * The screen corners x0, y0, x1, y1 of the compass backings drawn since the
	 * last frame, four of them at the most.
	 */
	private static final float[] CHIPS = new float[16];
	/**
	 * The number of CHIPS entries in use; only the first chips times four floats are read.
	 */
	private static int chips;
	/** The screen y of the map's middle. */
	private static float mapMiddle;

	/** The gap kept between a compass backing and an info plate, in screen units. */
	private static final float CHIP_GAP = 2f;

	/** Scratch vector for transformed corners. */
	private static final Vector3f CORNER = new Vector3f();

	/**
	 * The key under which every keep-out box of the minimap is registered, so that a new frame
	 * replaces the boxes of the last.
	 */
	private static final String KEEP_OUT = "xaero_minimap";

	private XaeroMinimapDraw() {}

	/**
	 * The size of one screen pixel in the units of the given transform, read from
	 * its x scale.
	 */
	private static float pixel(final Matrix4f pose) {
		final float sx = pose.m00();
		// A zero, negative or non-finite x scale falls back to 1, so a broken transform never
		// yields a pixel of infinite or negative size.
		return sx > 0.0001f && Float.isFinite(sx) ? 1f / sx : 1f;
	}

	/**
	 * The corner radius in steps, capped by the style's radius and by what fits
	 * in the box.
	 */
	private static int steps(final float w, final float h, final float p) {
		// The minus one keeps a straight run between opposite corners: a 20 by 12 box at p = 1
		// gives floor(12 / 2) - 1 = 5 steps at most.
		final int most = (int) Math.floor(Math.min(w, h) / (2f * p)) - 1;
		return Math.max(0, Math.min(XaeroStyle.radius(), most));
	}

	/** Adds an axis aligned rectangle to whatever is being built. */
	private static void quad(final class_4588 c, final Matrix4f m, final float x0, final float y0, final float x1,
			final float y1, final int argb) {
		// Empty or inverted rectangles add no vertices, so callers may pass spans that collapse at
		// small sizes.
		if (x1 <= x0 || y1 <= y0) return;
		c.method_22918(m, x0, y0, 0f).method_39415(argb);
		c.method_22918(m, x0, y1, 0f).method_39415(argb);
		c.method_22918(m, x1, y1, 0f).method_39415(argb);
		c.method_22918(m, x1, y0, 0f).method_39415(argb);
	}

	/** Adds a filled rectangle with stepped corners, one strip per step of {@code p}. */
	private static void fillRound(final class_4588 c, final Matrix4f m, final float x, final float y, final float w,
			final float h, final int r, final float p, final int argb) {
		// The middle band spans the full width; the loop adds the narrower bands above and below
		// it, each inset by one more step toward the edge.
		quad(c, m, x, y + r * p, x + w, y + h - r * p, argb);
		for (int i = 0; i < r; i++) {
			final float inset = (r - i) * p;
			quad(c, m, x + inset, y + i * p, x + w - inset, y + (i + 1) * p, argb);
			quad(c, m, x + inset, y + h - (i + 1) * p, x + w - inset, y + h - i * p, argb);
		}
	}

	/** Adds the one-pixel rim of a rectangle with stepped corners. */
	private static void outlineRound(final class_4588 c, final Matrix4f m, final float x, final float y,
			final float w, final float h, final int r, final float p, final int argb) {
		quad(c, m, x + r * p, y, x + w - r * p, y + p, argb);
		quad(c, m, x + r * p, y + h - p, x + w - r * p, y + h, argb);
		// The sides start one step below the top corner so they do not overlap the corner pixels
		// drawn by the loop.
		quad(c, m, x, y + (r + 1) * p, x + p, y + h - (r + 1) * p, argb);
		quad(c, m, x + w - p, y + (r + 1) * p, x + w, y + h - (r + 1) * p, argb);
		for (int i = 1; i <= r; i++) {
			final float dx = (r - i) * p;
			final float dy = i * p;
			quad(c, m, x + dx, y + dy, x + dx + p, y + dy + p, argb);
			quad(c, m, x + w - dx - p, y + dy, x + w - dx, y + dy + p, argb);
			quad(c, m, x + dx, y + h - dy - p, x + dx + p, y + h - dy, argb);
			quad(c, m, x + w - dx - p, y + h - dy - p, x + w - dx, y + h - dy, argb);
		}
	}

	/**
	 * Adds the drop shadow of a rectangle with stepped corners, to the right of
	 * it and below it.
	 */
	private static void shadowRound(final class_4588 c, final Matrix4f m, final float x, final float y,
			final float w, final float h, final int r, final float p, final int argb) {
		final float d = 2f * p;
		// The right band of the shadow is offset down by d and shortened by r steps at each end to
		// follow the rounded corners.
		quad(c, m, x + w, y + d + r * p, x + w + d, y + h + d - r * p, argb);
		if (r >= 1) {
			quad(c, m, x + w, y + d + (r - 1) * p, x + w + p, y + d + r * p, argb);
			quad(c, m, x + w, y + h + d - r * p, x + w + p, y + h + d - (r - 1) * p, argb);
		}
		for (int j = 0; j < 2; j++) {
			final float inset = Math.max(0, r - j) * p;
			// The bottom band is drawn as two rows of one pixel each, the lower one inset more;
			// the min keeps its right end from passing the corner of the right band.
			quad(c, m, x + d + inset, y + h + (1 - j) * p, Math.min(x + w, x + w + d - inset), y + h + (2 - j) * p,
					argb);
		}
		for (int j = 0; j < r; j++) {
			// These pieces fill the notches under the box's lower right corner, where the stepped
			// corner leaves gaps above the shadow.
			quad(c, m, x + w - (r - j) * p, y + h - (j + 1) * p, x + w, y + h - j * p, argb);
		}
	}

	private static class_287 begin() {
		return class_289.method_1348()
			.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
	}

	/** The shader that was set before {@link #end} swapped it, put back afterwards. */
	private static class_5944 shaderWas;

	/**
	 * A supplier is what RenderSystem.setShader takes; it reads the field at call time, so it must
	 * run before shaderWas is cleared below.
	 */
	private static final Supplier<class_5944> SHADER_WAS = () -> shaderWas;

	/** Draws the built quads with the position-colour shader, then restores the previous shader. */
	private static void end(final class_287 builder) {
		final class_9801 mesh = builder.method_60794();
		// A builder with no vertices gives no mesh; the shader and blend state are then left
		// unchanged.
		if (mesh == null) return;
		shaderWas = RenderSystem.getShader();
		RenderSystem.setShader(class_757::method_34540);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		class_286.method_43433(mesh);
		if (shaderWas != null) {
			RenderSystem.setShader(SHADER_WAS);
		}
		shaderWas = null;
	}

	/*
	 * The colours of the frame's border and shadow.
	 */
	private static int border(final Palette p) {
		return p.borderStrong();
	}

	private static int shadow(final Palette p) {
		return Colors.scaleAlpha(p.shadow(), 0.6f);
	}

	/**
	 * Whether Slate should draw the map's frame. Once the frame is found off it
	 * stays off.
	 */
	public static boolean frames() {
		mapSeen = true;
		if (framed) {
			// Being asked a second time without a takeFramed between means a second frame pass
			// within one check, so framing stops for good.
			framed = false;
			// Asked again after a frame was already drawn: stop framing.
			frameOff = true;
			XaeroStyle.frameUnknown();
		}
		return !frameOff;
	}

	public static boolean takeFramed() {
		final boolean was = framed;
		// A check with neither a frame nor a call to frames means the frame pass did not run,
		// which also latches the frame off.
		if (!was && !mapSeen && !frameOff) {
			// No frame was drawn or asked for since the last check: treat the frame as off.
			frameOff = true;
			XaeroStyle.frameUnknown();
		}
		framed = false;
		mapSeen = false;
		return was;
	}

	/**
	 * Draws the map's texture as horizontal strips, with stepped corners one step
	 * inside the frame's.
	 */
	public static void squareMap(final class_4587 pose, final float x, final float y, final int u, final int v,
			final float w, final float h, final float texH, final float texSize) {
		final Matrix4f m = pose.method_23760().method_23761();
		final float p = pixel(m);
		// One slice less than the frame, so the map steps under it.
		final int r = Math.max(0, steps(w + 2f * p, h + 2f * p, p) - 1);
		final class_287 b = class_289.method_1348()
			.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
		strip(b, m, x, y, u, v, w, h, texH, texSize, 0f, r * p, h - r * p); // middle
		for (int i = 0; i < r; i++) { // the two ends, step by step
			final float inset = (r - i) * p;
			strip(b, m, x, y, u, v, w, h, texH, texSize, inset, i * p, (i + 1) * p);
			strip(b, m, x, y, u, v, w, h, texH, texSize, inset, h - (i + 1) * p, h - i * p);
		}
		final class_9801 mesh = b.method_60794();
		if (mesh != null) class_286.method_43433(mesh);
	}

	/**
	 * One rectangle of the map, from the given span to the given span, with the
	 * UVs of exactly that piece. No shader of its own: it draws in the map's.
	 */
	private static void strip(final class_287 b, final Matrix4f m, final float x, final float y, final int u,
			final int v, final float w, final float h, final float texH, final float texSize, final float inset,
			final float y0, final float y1) {
		if (y1 <= y0 || w <= 2f * inset) return;
		// U and V are in pixels of a texSize square texture and are scaled here to the 0 to 1
		// range.
		final float f = 1f / texSize;
		final float u0 = (u + inset) * f;
		final float u1 = (u + w - inset) * f;
		// V runs opposite to y.
		final float v0 = (v + texH * (1f - y0 / h)) * f;
		final float v1 = (v + texH * (1f - y1 / h)) * f;
		b.method_22918(m, x + inset, y + y1, 0f).method_22913(u0, v1);
		b.method_22918(m, x + w - inset, y + y1, 0f).method_22913(u1, v1);
		b.method_22918(m, x + w - inset, y + y0, 0f).method_22913(u1, v0);
		b.method_22918(m, x + inset, y + y0, 0f).method_22913(u0, v0);
	}

	/**
	 * Draws the shadow and border around a rectangular map and reserves its area
	 * in the HUD keep-out.
	 */
	public static void squareFrame(final class_4587 pose, final float x, final float y, final float w, final float h) {
		final Matrix4f m = pose.method_23760().method_23761();
		final float p = pixel(m);
		final Palette palette = XaeroStyle.palette();
		final int r = steps(w + 2f * p, h + 2f * p, p);
		final class_287 b = begin();
		shadowRound(b, m, x - p, y - p, w + 2f * p, h + 2f * p, r, p, shadow(palette));
		outlineRound(b, m, x - p, y - p, w + 2f * p, h + 2f * p, r, p, border(palette));
		end(b);
		// The keep-out box extends 3p past the right and bottom: one pixel of border and two of
		// shadow. This call starts the set; info plates add to it.
		keepOut(m, x - p, y - p, x + w + 3f * p, y + h + 3f * p, true);
		framed(m, x + w / 2f, y + h / 2f);
	}

	/**
	 * Registers a box, transformed to the screen, with the HUD keep-out;
	 * {@code first} starts a new set of boxes.
	 */
	private static void keepOut(final Matrix4f m, final float x0, final float y0, final float x1,
			final float y1, final boolean first) {
		m.transformPosition(x0, y0, 0f, CORNER);
		final float ax = CORNER.x();
		final float ay = CORNER.y();
		m.transformPosition(x1, y1, 0f, CORNER);
		if (first) {
			HudKeepOut.begin(KEEP_OUT, ax, ay, CORNER.x(), CORNER.y());
		} else {
			HudKeepOut.add(KEEP_OUT, ax, ay, CORNER.x(), CORNER.y());
		}
	}

	/**
	 * Marks that a frame was drawn, records the screen y of the map's middle and
	 * forgets the compass backings of the last frame.
	 */
	private static void framed(final Matrix4f m, final float x, final float y) {
		m.transformPosition(x, y, 0f, CORNER);
		mapMiddle = CORNER.y;
		chips = 0;
		framed = true;
	}

	/**
	 * Draws a one-pixel ring around a round map, with a shadow on its lower
	 * right half, and reserves its area in the HUD keep-out.
	 */
	public static void roundFrame(final class_4587 pose, final double startAngle, final int sides, final float x, final float y,
			final float width) {
		// Fewer than three sides cannot enclose an area, so nothing is drawn and no frame is
		// marked.
		if (sides < 3) return;
		final Matrix4f m = pose.method_23760().method_23761();
		final float p = pixel(m);
		final Palette palette = XaeroStyle.palette();
		final float radius = width / 2f;
		final float cx = x + radius;
		final float cy = y + radius;
		final float outer = radius + p;
		final float d = 2f * p;
		final int ring = border(palette);
		final int shade = shadow(palette);
		final class_287 b = begin();
		float lastSin = 0f;
		float lastCos = 0f;
		for (int i = 0; i <= sides; i++) {
			final double angle = startAngle + (double) i / sides * (2 * Math.PI);
			final float sin = (float) Math.sin(angle);
			// The negated cosine puts angle 0 at the top of the ring, with y growing downward on
			// screen.
			final float cos = (float) -Math.cos(angle);
			if (i > 0) {
				b.method_22918(m, cx + radius * lastSin, cy + radius * lastCos, 0f).method_39415(ring);
				b.method_22918(m, cx + radius * sin, cy + radius * cos, 0f).method_39415(ring);
				b.method_22918(m, cx + outer * sin, cy + outer * cos, 0f).method_39415(ring);
				b.method_22918(m, cx + outer * lastSin, cy + outer * lastCos, 0f).method_39415(ring);
				// Shadow only on the segments facing down and right.
				if (lastSin + lastCos + sin + cos > 0f) {
					b.method_22918(m, cx + outer * lastSin, cy + outer * lastCos, 0f).method_39415(shade);
					b.method_22918(m, cx + outer * sin, cy + outer * cos, 0f).method_39415(shade);
					b.method_22918(m, cx + outer * sin + d, cy + outer * cos + d, 0f).method_39415(shade);
					b.method_22918(m, cx + outer * lastSin + d, cy + outer * lastCos + d, 0f).method_39415(shade);
				}
			}
			lastSin = sin;
			lastCos = cos;
		}
		end(b);
		// The keep-out is the ring's bounding square plus the shadow offset d on the right and
		// bottom.
		keepOut(m, cx - outer, cy - outer, cx + outer + d, cy + outer + d, true);
		framed(m, cx, cy);
	}

	/** Opens a compass pass; {@link #compassPass} counts its calls. */
	public static void compassBegin() {
		compassCall = 0;
	}

	public static void compassEnd() {
		compassCall = -1;
	}

	public static boolean compassOpen() {
		return compassCall >= 0;
	}

	/**
	 * On even calls draws a backing for the next compass letter and returns 0;
	 * on odd calls returns the colour for that letter.
	 */
	public static int compassPass(final class_4587 pose, final class_4597.class_4598 buffers, final float x) {
		// The counter must be opened by compassBegin first; on -1 the post-increment makes this
		// call 0 again.
		final int call = compassCall++;
		final Palette palette = XaeroStyle.palette();
		if ((call & 1) == 1) { // the letter itself
			// The first letter in accent, the others in the text colour.
			return (call >> 1) == 0 ? palette.accent() : palette.text();
		}
		// Extra size taken from x.
		final int extra = Math.max(0, Math.round(1f - x) - 3);
		final Matrix4f m = pose.method_23760().method_23761();
		final class_4588 c = buffers.getBuffer(class_1921.method_51784());
		final float o = -5 - extra;
		final float size = 11 + 2 * extra;
		fillRound(c, m, o, o, size, size, 2, 1f, palette.surface());
		outlineRound(c, m, o, o, size, size, 2, 1f, (call >> 1) == 0 ? Colors.mix(palette.borderStrong(), palette.accent(), 0.55f) : palette.borderStrong());
		// Remember the backing's screen box, so info plates can move clear of it.
		final int chip = (call >> 1) * 4;
		// Only the first four backings fit in CHIPS; later ones are still drawn but neither
		// remembered nor kept out.
		if (chip + 3 < CHIPS.length) {
			m.transformPosition(o, o, 0f, CORNER);
			CHIPS[chip] = CORNER.x();
			CHIPS[chip + 1] = CORNER.y();
			m.transformPosition(o + size, o + size, 0f, CORNER);
			CHIPS[chip + 2] = CORNER.x();
			CHIPS[chip + 3] = CORNER.y();
			chips = Math.max(chips, (call >> 1) + 1);
			HudKeepOut.add(KEEP_OUT, CHIPS[chip], CHIPS[chip + 1], CHIPS[chip + 2], CHIPS[chip + 3]);
		}
		return 0;
	}

	/**
	 * How far, in screen units, a box has to move to clear the compass backings:
	 * downwards if {@code under}, upwards otherwise.
	 */
	private static float clearOfChips(final Matrix4f m, final float x, final float y, final float w, final float h,
			final boolean under) {
		m.transformPosition(x, y, 0f, CORNER);
		final float x0 = CORNER.x();
		final float y0 = CORNER.y();
		m.transformPosition(x + w, y + h, 0f, CORNER);
		final float x1 = CORNER.x();
		final float y1 = CORNER.y();
		float move = 0f;
		for (int i = 0; i < chips; i++) {
			final float cx0 = CHIPS[i * 4];
			final float cy0 = CHIPS[i * 4 + 1];
			final float cx1 = CHIPS[i * 4 + 2];
			final float cy1 = CHIPS[i * 4 + 3];
			// Boxes that overlap neither horizontally nor within CHIP_GAP vertically are skipped.
			if (cx1 <= x0 || cx0 >= x1 || cy1 + CHIP_GAP <= y0 || cy0 - CHIP_GAP >= y1) continue;
			// Downward moves keep the largest positive shift and upward moves the most negative,
			// so one move clears every overlapping backing.
			move = under ? Math.max(move, cy1 + CHIP_GAP - y0) : Math.min(move, cy0 - CHIP_GAP - y1);
		}
		return move;
	}

	/** Starts collecting the info display's lines, to draw them on one plate. */
	public static void infoBegin() {
		LINE_TEXT.clear();
		recording = true;
	}

	public static boolean infoOpen() {
		return recording;
	}

	/**
	 * Records one line of the info display. Returns false when not recording or
	 * when the plate is full, so that Xaero draws the line itself.
	 */
	public static boolean infoLine(final class_4587 pose, final class_4597.class_4598 buffers, final class_2561 text,
			final float x, final float y, final int color) {
		final int i = LINE_TEXT.size();
		// Past MAX_LINES a line is not recorded and Xaero draws it itself, off the plate.
		if (!recording || i >= MAX_LINES) return false;
		linePose = pose;
		lineBuffers = buffers;
		LINE_TEXT.add(text);
		LINE_X[i] = x;
		LINE_Y[i] = y;
		LINE_COLOR[i] = color;
		return true;
	}

	public static void infoEnd() {
		recording = false;
		final int n = LINE_TEXT.size();
		final class_4587 pose = linePose;
		final class_4597.class_4598 buffers = lineBuffers;
		linePose = null;
		lineBuffers = null;
		// No lines or no pose and buffers leave nothing to draw; the pose and buffers of the last
		// line recorded are used for the whole plate.
		if (n == 0 || pose == null || buffers == null) return;
		final class_327 font = class_310.method_1551().field_1772;
		final Palette palette = XaeroStyle.palette();
		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		float top = Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			LINE_WIDTH[i] = font.method_27525(LINE_TEXT.get(i));
			left = Math.min(left, LINE_X[i]);
			right = Math.max(right, LINE_X[i] + LINE_WIDTH[i]);
			top = Math.min(top, LINE_Y[i]);
			// Each line is taken as 8 gui pixels tall.
			bottom = Math.max(bottom, LINE_Y[i] + 8f);
		}
		// The plate's box around all lines, padded.
		final float x = left - PLATE_PAD_X;
		final float y = top - PLATE_PAD_TOP;
		final float w = right - left + 2f * PLATE_PAD_X - 1f;
		final float h = bottom - top + PLATE_PAD_TOP + PLATE_PAD_BOTTOM;
		pose.method_22903();
		try {
			pose.method_23760().method_23761().transformPosition(x, y, 0f, CORNER);
			// Move the plate clear of the compass backings, away from the map's middle.
			final float move = clearOfChips(pose.method_23760().method_23761(), x, y, w, h, CORNER.y() > mapMiddle);
			// The move is in screen units and is turned back into gui units through the pixel
			// size; the z of 0.5 lifts the plate over the map.
			pose.method_46416(0f, move == 0f ? 0f : move * pixel(pose.method_23760().method_23761()), 0.5f);
			final Matrix4f m = pose.method_23760().method_23761();
			final float p = pixel(m);
			// The keep-out box includes the shadow.
			final int r = Math.min(2, steps(w, h, p));
			// false adds to the set that the frame started, so the plate's box does not replace
			// the map's.
			keepOut(m, x, y, x + w + 2f * p, y + h + 2f * p, false);
			final class_287 b = begin();
			shadowRound(b, m, x, y, w, h, r, p, Colors.scaleAlpha(palette.shadow(), 0.5f));
			// A translucent panel gets a nearly opaque backing underneath.
			final int fill = XaeroStyle.panel(palette.surface());
			if (Colors.alpha(fill) < 255) fillRound(b, m, x, y, w, h, r, p, Colors.withAlpha(palette.bg(), 238));
			fillRound(b, m, x, y, w, h, r, p, fill);
			outlineRound(b, m, x, y, w, h, r, p, border(palette));
			// Drawn without the depth test, over whatever is under it.
			RenderSystem.disableDepthTest();
			end(b);
			RenderSystem.enableDepthTest();
			for (int i = 0; i < n; i++) {
				// White lines take the palette's text colours; other colours keep their
				// rgb at full alpha.
				final int rgb = LINE_COLOR[i] & 0xFFFFFF;
				final int color = rgb != 0xFFFFFF ? 0xFF000000 | rgb
					: i == 0 ? palette.text() : palette.textMuted();
				font.method_30882(LINE_TEXT.get(i), LINE_X[i], LINE_Y[i], color, false, m, buffers, class_327.class_6415.field_33993, 0, 15728880);
			}
			// The buffered text is drawn now, while the translated pose is still pushed.
			buffers.method_22993();
		} finally {
			pose.method_22909();
			// The lines are cleared even when drawing throws, so the next pass starts empty.
			LINE_TEXT.clear();
		}
	}

	/** The backing colour behind a waypoint's label. */
	public static int labelPlate() {
		return Colors.withAlpha(XaeroStyle.palette().bg(), 210);
	}

	/** The text colour of a waypoint's label. */
	public static int labelText() {
		return XaeroStyle.palette().text();
	}
}
