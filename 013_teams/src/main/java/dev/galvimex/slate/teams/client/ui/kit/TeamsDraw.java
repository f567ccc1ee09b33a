package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * Team-specific drawing on top of {@link SlateDraw}: theme-adaptive cards,
 * colour helpers, the banner renderer, and compositions (progress bars,
 * status chips, empty states).
 *
 * <p>{@link #ink} forces a colour opaque and brightens it to a minimum
 * luminance so dark colours stay legible.
 */
public final class TeamsDraw {

	/** Float-alpha text drawing; alpha scales the colour's own alpha. */
	public static void text(class_332 g, class_2561 text, int x, int y, int color, float alpha) {
		// Alpha at or below about 1/255 would round to an invisible colour, so the draw is
		// skipped.
		if (alpha <= 0.004f) {
			return;
		}
		// The last argument is true only on the vanilla theme, so text carries a drop shadow
		// there.
		g.method_51439(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
	}

	public static void text(class_332 g, class_5481 text, int x, int y, int color, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		g.method_51430(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
	}

	/** Draw truncated to {@code width}; returns the drawn width. For overlapping headers and table cells. */
	public static int textFit(class_332 g, class_2561 text, int x, int y, int width, int color, float alpha) {
		class_5481 seq = SlateDraw.truncate(text, width);
		text(g, seq, x, y, color, alpha);
		return SlateDraw.width(seq);
	}

	/** Right-aligned to {@code right}. */
	public static void textRight(class_332 g, class_2561 text, int right, int y, int color, float alpha) {
		text(g, text, right - SlateDraw.width(text), y, color, alpha);
	}

	/** Centred on {@code cx}. */
	public static void textCentered(class_332 g, class_2561 text, int cx, int y, int color, float alpha) {
		text(g, text, cx - SlateDraw.width(text) / 2, y, color, alpha);
	}

	/** True when {@code text} wouldn't fit in {@code width} and will be cut. */
	public static boolean cut(class_2561 text, int width) {
		return SlateDraw.width(text) > width;
	}

	/**
	 * A themed content card — the interactive cousin of {@link SlateDraw#plate}.
	 * {@code lift} (0..1) brightens its fill and border, so rows and selectables
	 * can answer to the mouse. Vanilla draws it as a dark translucent fill with
	 * a grey outline.
	 */
	public static void card(class_332 g, int x, int y, int w, int h, float lift, float alpha) {
		if (alpha <= 0.004f || w <= 0 || h <= 0) {
			return;
		}
		Theme t = Theme.current();
		Palette p = t.palette();
		if (t.isVanilla()) {
			// The fill's alpha moves from 0x60 to 0x80 as lift goes 0 to 1, and the outline moves
			// from dark to light grey, so hover shows even without colour.
			SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(0x60000000, 0x80000000, lift), alpha));
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(0xFF404040, 0xFFA0A0A0, lift), alpha), 0);
		} else {
			SlateDraw.plate(g, x, y, w, h,
					Colors.lerp(p.surface(), p.surfaceHover(), lift),
					Colors.lerp(p.border(), p.borderStrong(), lift),
					0.3f + 0.3f * lift, alpha);
		}
	}

	/**
	 * A recessed well. Vanilla carries a double border so the sunken look
	 * survives greyscale.
	 */
	public static void well(class_332 g, int x, int y, int w, int h, float alpha) {
		if (alpha <= 0.004f || w <= 0 || h <= 0) {
			return;
		}
		Theme t = Theme.current();
		Palette p = t.palette();
		if (t.isVanilla()) {
			SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(0xC0000000, alpha));
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF000000, alpha), 0);
			// This outer outline sits one pixel outside the box, so the well takes w+2 by h+2 on
			// screen, not w by h.
			SlateDraw.outline(g, x - 1, y - 1, w + 2, h + 2, Colors.scaleAlpha(0xFF8B8B8B, alpha), 0);
		} else {
			// The fill is the background darkened by 25%, so the well reads as sunken against the
			// page rather than raised like a card.
			SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(Colors.brighten(p.bg(), -0.25f), alpha), t.radius());
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), t.radius());
		}
	}

	/**
	 * A horizontal wash of {@code rgb} fading to transparent on the right.
	 */
	public static void wash(class_332 g, int x, int y, int w, int h, int rgb, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		// The wash starts at alpha 0x40 on vanilla and 0x30 otherwise, then fades to zero alpha on
		// the right.
		int strength = Theme.current().isVanilla() ? 0x40 : 0x30;
		SlateDraw.hgradient(g, x, y, w, h,
				Colors.scaleAlpha(Colors.withAlpha(rgb, strength), alpha),
				Colors.withAlpha(rgb, 0));
	}

	/**
	 * The theme's ink for a colour: forced opaque, and brightened just enough
	 * to reach the theme's minimum luminance. Colours already bright enough
	 * pass through unchanged.
	 */
	public static int ink(int rgb) {
		// The input's own alpha is ignored, and ink always returns an opaque colour.
		int c = opaque(rgb);
		float floor = Theme.current().isVanilla() ? 0.60f : 0.42f;
		float l = Colors.luminance(c);
		if (l < floor) {
			// The boost grows with the shortfall and is capped at 0.75. For example, with a floor
			// of 0.42 and luminance 0.20, the boost is 0.22 × 1.6 = 0.352.
			c = Colors.brighten(c, Math.min(0.75f, (floor - l) * 1.6f));
		}
		return c;
	}

	/** Force an ARGB colour opaque (alpha 0xFF). */
	public static int opaque(int rgb) {
		// OR only sets the alpha byte and leaves the RGB bits as they are, so any existing alpha
		// becomes 0xFF.
		return 0xFF000000 | rgb;
	}

	/** Dim caption colour under the current theme. */
	public static int caption() {
		Theme t = Theme.current();
		return t.isVanilla() ? t.palette().textMuted() : t.palette().textDim();
	}

	// ---- banner ----

	/** Full banner height for a given width: the 1:2 cloth plus the pole. */
	public static int bannerHeight(int w) {
		// For example, w=16 gives 16×2 cloth plus a 2-pixel pole, which is 34.
		return w * 2 + 2;
	}

	/**
	 * The team flag: a hanging cloth under a small pole, with a drop shadow.
	 * {@code unfurl} (0..1) clips the cloth from the top so it reads as a flag
	 * unrolling; {@code sway} is passed to the cloth art and widens the clip so
	 * the swaying cloth isn't cut off at the sides.
	 */
	public static void banner(class_332 g, @Nullable BannerData banner, int x, int y, int w, float unfurl, float sway, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		int h = w * 2;
		// unfurl is clamped to 0..1, so out-of-range animation values can't overdraw or go
		// negative.
		float u = Math.max(0.0f, Math.min(1.0f, unfurl));
		int shown = Math.round(h * u);
		// Flag drop shadow under the cloth, scaled with the reveal.
		if (shown > 0) {
			SlateDraw.rect(g, x + 2, y + 4, w, shown, Colors.scaleAlpha(0x50000000, alpha));
			// Cloth, clipped to the unfurled height.
			int pad = (int) Math.ceil(sway) + 1;
			// The clip starts at y+2, below the 2-pixel pole, and its height is the revealed part
			// of the cloth.
			SlateDraw.scissor(g, x - pad, y + 2, w + pad * 2, shown);
			BannerArt.flag(g, banner, x, y + 2, w, h, alpha, sway);
			SlateDraw.unscissor(g);
		}
		// The pole: a rod across the cloth's top edge with a lighter top line.
		SlateDraw.rect(g, x - 1, y, w + 2, 2, Colors.scaleAlpha(0xFF5C4426, alpha));
		SlateDraw.rect(g, x - 1, y, w + 2, 1, Colors.scaleAlpha(0xFF8A683C, alpha));
	}

	/**
	 * A reduced flag cloth for list rows — {@code w} wide, {@code 2w} tall, with
	 * a small drop shadow and no pole.
	 */
	public static void bannerSmall(class_332 g, @Nullable BannerData banner, int x, int y, int w, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		SlateDraw.rect(g, x + 1, y + 1, w, w * 2, Colors.scaleAlpha(0x50000000, alpha));
		BannerArt.flag(g, banner, x, y, w, alpha);
	}

	// ---- status chip ----

	/** A filled status pill; returns its width. */
	public static int chip(class_332 g, class_2561 label, int x, int y, int color, float alpha) {
		return SlateDraw.chip(g, label, x, y, color, alpha);
	}

	/** Width a chip will take (for layout before drawing). */
	public static int chipWidth(class_2561 label) {
		// chipRight places the chip from this width, so it has to equal the width SlateDraw.chip
		// actually draws.
		return SlateDraw.width(label) + 8;
	}

	/** A chip right-aligned to {@code right}; returns the chip's left edge. */
	public static int chipRight(class_332 g, class_2561 label, int right, int y, int color, float alpha) {
		int w = chipWidth(label);
		SlateDraw.chip(g, label, right - w, y, color, alpha);
		return right - w;
	}

	// ---- buttons: compact, theme-adaptive, for dense rows ----

	/**
	 * A small button for dense rows — vanilla renders the vanilla button,
	 * other themes a filled pill (primary) or an outlined one.
	 * {@code primary} marks the main action apart from the rest. Hover is
	 * reported by the caller.
	 */
	public static void rowButton(class_332 g, int x, int y, int w, int h, class_2561 label,
			boolean primary, boolean hot, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		Theme t = Theme.current();
		Palette p = t.palette();
		int fg;
		if (t.isVanilla()) {
			SlateDraw.vanillaButton(g, x, y, w, h, hot ? 1.0f : 0.0f, true, alpha);
			if (primary) {
				// The accent tint sits 1 pixel inside the vanilla button's edge at alpha 90, so
				// the bevel stays visible.
				SlateDraw.rect(g, x + 1, y + 1, w - 2, h - 2, Colors.scaleAlpha(Colors.withAlpha(p.accent(), 90), alpha));
			}
			fg = 0xFFFFFFFF;
		} else if (primary) {
			SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(hot ? p.accentHover() : p.accent(), alpha), t.radius());
			fg = p.accentText();
		} else {
			SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(hot ? p.surfaceActive() : p.surfaceHover(), alpha), t.radius());
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(hot ? p.borderStrong() : p.border(), alpha), t.radius());
			fg = hot ? p.text() : p.textMuted();
		}
		// The label is truncated to w-6, which leaves at least 3 pixels on each side before
		// centring.
		class_5481 seq = SlateDraw.truncate(label, w - 6);
		g.method_51430(SlateDraw.font(), seq, x + (w - SlateDraw.width(seq)) / 2,
				SlateDraw.textY(y, h), Colors.scaleAlpha(fg, alpha), t.isVanilla());
	}

	// ---- progress bar ----

	/**
	 * A themed progress bar. {@code fraction} 0..1. {@code color} is the fill;
	 * the track is black on vanilla and the theme's active surface otherwise.
	 */
	public static void bar(class_332 g, int x, int y, int w, int h, float fraction, int color, float alpha) {
		if (alpha <= 0.004f || w <= 0) {
			return;
		}
		Theme t = Theme.current();
		int track = t.isVanilla() ? 0xFF000000 : t.palette().surfaceActive();
		SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(track, alpha), 1);
		// fraction is clamped before scaling. For example, w=50 with fraction 0.333 gives a fill
		// width of 17.
		int fw = Math.round(w * Math.max(0f, Math.min(1f, fraction)));
		if (fw > 0) {
			SlateDraw.pixelRound(g, x, y, fw, h, Colors.scaleAlpha(color, alpha), 1);
			// Sheen so a solid fill doesn't read flat.
			if (h >= 3 && fw > 2) {
				SlateDraw.hline(g, x + 1, y, fw - 2, Colors.scaleAlpha(Colors.withAlpha(0xFFFFFF, 0x38), alpha));
			}
		}
	}

	// ---- glyph & empty ----

	/** Head avatar with an optional presence dot; {@code online == null} draws no dot. */
	public static void head(class_332 g, UUID id, String name, int x, int y, int size, @Nullable Boolean online, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		SlateAvatar.Status status = online == null ? SlateAvatar.Status.NONE
				: online ? SlateAvatar.Status.ONLINE : SlateAvatar.Status.OFFLINE;
		SlateAvatar.draw(g, SlateAvatar.skinFor(id, name), x, y, size, status, alpha);
	}

	/**
	 * A colour-washed icon tile: a tinted square with an outline in
	 * {@code color}, and the icon drawn in that colour's {@link #ink}.
	 * Vanilla uses a dark fill instead of the tint.
	 */
	public static void glyphTile(class_332 g, Icon icon, int x, int y, int size, int color, float alpha) {
		if (alpha <= 0.004f) {
			return;
		}
		Theme t = Theme.current();
		int c = opaque(color);
		if (t.isVanilla()) {
			SlateDraw.rect(g, x, y, size, size, Colors.scaleAlpha(0xA0000000, alpha));
			SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 192), alpha), 0);
		} else {
			SlateDraw.pixelRound(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 48), alpha), 2);
			SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 144), alpha), 2);
		}
		// Tiles 20 pixels or larger get a 12-pixel glyph, and smaller ones get 8, centred in the
		// tile.
		int glyph = size >= 20 ? 12 : 8;
		Icons.draw(g, icon, x + (size - glyph) / 2, y + (size - glyph) / 2, glyph,
				Colors.scaleAlpha(ink(color & 0xFFFFFF), alpha));
	}

	/**
	 * A centred empty state: a muted icon, a title, and a wrapped body.
	 *
	 * @return the y just below the content
	 */
	public static int empty(class_332 g, Rect area, Icon icon, class_2561 title, @Nullable class_2561 body, float alpha) {
		Theme t = Theme.current();
		Palette p = t.palette();
		// The body wraps at most 240 wide and never narrower than 40, even in a tiny area.
		int bodyW = Math.min(area.w() - 16, 240);
		List<class_5481> lines = body == null ? List.of() : SlateDraw.font().method_1728(body, Math.max(40, bodyW));
		// The height is 28 for the icon, 14 for the title and 10 per body line. This formula must
		// stay in step with emptyButtonsY.
		int h = 28 + 14 + lines.size() * 10;
		// The block is centred and then raised 8 pixels, but never placed above the area's top.
		int y = area.y() + Math.max(0, (area.h() - h) / 2 - 8);
		int cx = area.centerX();
		if (alpha > 0.004f) {
			// A round plate so the glyph reads cleanly over any backdrop.
			int plate = t.isVanilla() ? 0x50000000 : Colors.withAlpha(p.surface(), 0xFF);
			SlateDraw.pixelCircle(g, cx, y + 12, 12, Colors.scaleAlpha(plate, alpha));
			if (!t.isVanilla()) {
				SlateDraw.pixelRing(g, cx, y + 12, 12, Colors.scaleAlpha(p.border(), alpha));
			}
			Icons.draw(g, icon, cx - 6, y + 6, 12,
					Colors.scaleAlpha(t.isVanilla() ? 0xFFC0C0C0 : p.textMuted(), alpha));
		}
		// Layout advances even when alpha hides the icon, so the returned y doesn't depend on
		// alpha.
		y += 30;
		class_2561 head = Fonts.heading(title);
		text(g, SlateDraw.truncate(head, area.w() - 8), cx - Math.min(area.w() - 8, SlateDraw.width(head)) / 2, y,
				t.isVanilla() ? 0xFFFFFFFF : p.text(), alpha);
		y += 14;
		for (class_5481 line : lines) {
			text(g, line, cx - SlateDraw.width(line) / 2, y, p.textMuted(), alpha);
			y += 10;
		}
		return y + 6;
	}

	/**
	 * Where an {@link #empty} block of this size would end, relative to the
	 * top of its area — lets callers place action buttons under it before
	 * drawing.
	 *
	 * @return the y just below the body text, before any buttons under it
	 */
	public static int emptyButtonsY(int areaH, @Nullable class_2561 body, int width) {
		int bodyW = Math.min(width - 16, 240);
		int lines = body == null ? 0 : SlateDraw.font().method_1728(body, Math.max(40, bodyW)).size();
		int h = 28 + 14 + lines * 10;
		// This mirrors the y steps in empty (30, 14, 10 per line, then 6), but is relative to the
		// area's top. For example, areaH 200 with two lines gives h=62, so the result is
		// 61+30+14+20+6 = 131.
		return Math.max(0, (areaH - h) / 2 - 8) + 30 + 14 + lines * 10 + 6;
	}

	private TeamsDraw() {}
}
