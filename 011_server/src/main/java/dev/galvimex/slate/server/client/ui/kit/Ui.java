package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.server.model.Role;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * The design layer: small, vocabulary-level drawing every panel builds from, so a pill looks like a pill
 * everywhere. Colours are evaluated per theme on each paint.
 */
public final class Ui {

	/** Coloured text with fade, shadow per theme, and the fizzle-out threshold built in. */
	public static void text(class_332 g, class_2561 text, int x, int y, int color, float alpha) {
		// Below this alpha the text would be invisible, so it is not drawn at all; every draw
		// helper here uses the same cut-off.
		if (alpha <= 0.004f) return;
		// The last argument turns on the text shadow only under the vanilla theme.
		g.method_51439(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
	}

	public static void text(class_332 g, class_5481 text, int x, int y, int color, float alpha) {
		if (alpha <= 0.004f) return;
		g.method_51430(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
	}

	public static void text(class_332 g, String text, int x, int y, int color, float alpha) {
		text(g, class_2561.method_43470(text), x, y, color, alpha);
	}

	/** Text clipped to {@code width}. Returns the width kept. */
	public static int textFit(class_332 g, class_2561 text, int x, int y, int width, int color, float alpha) {
		// A width of four pixels or less leaves no room, so nothing is drawn and 0 is returned.
		if (width <= 4) return 0;
		class_5481 seq = SlateDraw.truncate(text, width);
		text(g, seq, x, y, color, alpha);
		return SlateDraw.width(seq);
	}

	public static int textFit(class_332 g, String text, int x, int y, int width, int color, float alpha) {
		return textFit(g, class_2561.method_43470(text), x, y, width, color, alpha);
	}

	/** Text flush against an X coordinate. */
	public static void textRight(class_332 g, class_2561 text, int right, int y, int color, float alpha) {
		text(g, text, right - SlateDraw.width(text), y, color, alpha);
	}

	public static void textCentered(class_332 g, class_2561 text, int cx, int y, int color, float alpha) {
		text(g, text, cx - SlateDraw.width(text) / 2, y, color, alpha);
	}

	/** Word-wrapped text, capped at {@code maxLines}. Returns the height used. */
	public static int wrapped(class_332 g, class_2561 text, int x, int y, int width, int maxLines, int color, float alpha) {
		// Wrapping width has a floor of 20 pixels so a tiny or negative width still gives lines;
		// each line is 10 pixels tall.
		List<class_5481> lines = SlateDraw.font().method_1728(text, Math.max(20, width));
		int n = Math.min(lines.size(), maxLines);
		for (int i = 0; i < n; i++) text(g, lines.get(i), x, y + i * 10, color, alpha);
		return n * 10;
	}

	/** How tall {@code wrapped} would be for this text, without drawing it — for stacks that own their spacing. */
	public static int wrappedHeight(class_2561 text, int width, int maxLines) {
		// Must use the same floor, cap and line height as wrapped, or the stacks measuring with it
		// will not line up.
		return Math.min(SlateDraw.font().method_1728(text, Math.max(20, width)).size(), maxLines) * 10;
	}

	// -- themed text tiers, so headings and labels read the same everywhere ----------------------

	/** The strongest text: headings and entry names, white on vanilla. */
	public static int strong() {
		Theme t = Theme.current();
		return t.isVanilla() ? 0xFFFFFFFF : t.palette().text();
	}

	/** Body text a step back from the strongest: readable, not competing for attention. */
	public static int soft() {
		return Theme.current().palette().textMuted();
	}

	/** The faintest real text tier: gutters, meta lines, captions that must still be legible. */
	public static int caption() {
		Theme t = Theme.current();
		return t.isVanilla() ? t.palette().textMuted() : t.palette().textDim();
	}

	// -- surfaces and washes -------------------------------------------------------------------

	/** A raised card body at {@code lift} 0..1 (resting to hovered), fading by {@code alpha}. Vanilla draws a dark pane with a grey rim. */
	public static void card(class_332 g, int x, int y, int w, int h, float lift, float alpha) {
		if (alpha <= 0.004f || w <= 0 || h <= 0) return;
		Theme t = Theme.current();
		Palette p = t.palette();
		if (t.isVanilla()) {
			// lift 0 gives the resting fill and rim, 1 the hovered ones, with values in between
			// blended.
			int fill = Colors.lerp(0x60000000, 0x80000000, lift);
			int rim = Colors.lerp(0xFF404040, 0xFFA0A0A0, lift);
			SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(fill, alpha));
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(rim, alpha), 0);
		} else {
			SlateDraw.plate(g, x, y, w, h, Colors.lerp(p.surface(), p.surfaceHover(), lift),
					Colors.lerp(p.border(), p.borderStrong(), lift), 0.30f + 0.30f * lift, alpha);
		}
	}

	/** A sunken well: the resting body a text field sits in. Vanilla draws a dark pane with a black and a grey rim. */
	public static void well(class_332 g, int x, int y, int w, int h, float alpha) {
		if (alpha <= 0.004f || w <= 0 || h <= 0) return;
		Theme t = Theme.current();
		Palette p = t.palette();
		if (t.isVanilla()) {
			SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(0xC0000000, alpha));
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF000000, alpha), 0);
			// The grey rim is drawn one pixel outside the box, so the well takes one more pixel on
			// each side than w and h.
			SlateDraw.outline(g, x - 1, y - 1, w + 2, h + 2, Colors.scaleAlpha(0xFF8B8B8B, alpha), 0);
		} else {
			SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(Colors.brighten(p.bg(), -0.25f), alpha), t.radius());
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), t.radius());
		}
	}

	/** A wash of one hue: full strength left, fading to nothing — what selection and current-ness show as. */
	public static void wash(class_332 g, int x, int y, int w, int h, int rgb, float alpha) {
		if (alpha <= 0.004f) return;
		// Vanilla washes a little stronger, 0x40 against 0x30 at the left edge.
		int strength = Theme.current().isVanilla() ? 0x40 : 0x30;
		// The right end is fully transparent, so it is not scaled by alpha.
		SlateDraw.hgradient(g, x, y, w, h, Colors.scaleAlpha(Colors.withAlpha(rgb, strength), alpha),
				Colors.withAlpha(rgb, 0));
	}

	/** A faint horizontal rule for separating stacked groups. */
	public static void rule(class_332 g, int x, int y, int w, float alpha) {
		Theme t = Theme.current();
		int c = t.isVanilla() ? 0x40FFFFFF : t.palette().border();
		SlateDraw.hline(g, x, y, w, Colors.scaleAlpha(c, alpha));
	}

	// -- the colours carried by data -------------------------------------------------------------

	/** Data colours arrive with no alpha; this is the form every draw routine wants. */
	public static int opaque(int rgb) {
		// Any alpha bits already in rgb remain set under the OR.
		return 0xFF000000 | rgb;
	}

	/**
	 * A data colour fit to draw as text or a mark on the current panel: kept as it is unless it is
	 * too dark, in which case it is brightened towards the theme's floor.
	 */
	public static int ink(int rgb) {
		int c = opaque(rgb);
		float floor = Theme.current().isVanilla() ? 0.60f : 0.42f;
		float l = Colors.luminance(c);
		// The shortfall is scaled by 1.6 with a cap of 0.75, so a floor of 0.42 and a luminance of
		// 0.12 brighten by 0.48.
		if (l < floor) c = Colors.brighten(c, Math.min(0.75f, (floor - l) * 1.6f));
		return c;
	}

	// -- status pills and chips ------------------------------------------------------------------

	public static int chip(class_332 g, class_2561 label, int x, int y, int color, float alpha) {
		return SlateDraw.chip(g, label, x, y, color, alpha);
	}

	/** {@link #chip}'s footprint for this label, in one place for the callers that right-align chips. */
	public static int chipWidth(class_2561 label) {
		// Eight pixels of padding on top of the label; must match what SlateDraw.chip draws, or
		// right-aligned chips will be off.
		return SlateDraw.width(label) + 8;
	}

	/** Chip anchored so its right edge lands on {@code right}; returns the left edge it drew at. */
	public static int chipRight(class_332 g, class_2561 label, int right, int y, int color, float alpha) {
		int w = chipWidth(label);
		SlateDraw.chip(g, label, right - w, y, color, alpha);
		return right - w;
	}

	/**
	 * A community role as a chip in its own name and colour. Returns the width drawn so the caller
	 * flows after it, or 0 when there is no role to show.
	 */
	public static int roleChip(class_332 g, @Nullable Role.Tag role, int x, int y, float alpha) {
		if (role == null || role.name.isEmpty()) return 0;
		return chip(g, class_2561.method_43470(role.name), x, y, ink(role.color), alpha);
	}

	/** The width {@link #roleChip} draws, for right-aligned rows that measure before placing. */
	public static int roleChipWidth(@Nullable Role.Tag role) {
		return role == null || role.name.isEmpty() ? 0 : chipWidth(class_2561.method_43470(role.name));
	}

	// -- bars and rules --------------------------------------------------------------------------

	/** A slim progress bar on a recessed track, filled to {@code fraction} in {@code color}. */
	public static void bar(class_332 g, int x, int y, int w, int h, float fraction, int color, float alpha) {
		if (alpha <= 0.004f || w <= 0) return;
		Theme t = Theme.current();
		int track = t.isVanilla() ? 0xFF000000 : t.palette().surfaceActive();
		SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(track, alpha), 1);
		// The fraction is clamped to 0..1, so values outside the range show as an empty or full
		// bar.
		int fw = Math.round(w * Math.max(0, Math.min(1, fraction)));
		if (fw > 0) {
			SlateDraw.pixelRound(g, x, y, fw, h, Colors.scaleAlpha(color, alpha), 1);
			// A faint highlight along the top of the filled part.
			if (h >= 3 && fw > 2)
				SlateDraw.hline(g, x + 1, y, fw - 2, Colors.scaleAlpha(Colors.withAlpha(0xFFFFFF, 0x38), alpha));
		}
	}

	/** A player's head from their skin, with an optional presence status. */
	public static void head(class_332 g, UUID id, String name, int x, int y, int size,
			@Nullable SlateAvatar.Status status, float alpha) {
		if (alpha <= 0.004f) return;
		SlateAvatar.draw(g, SlateAvatar.skinFor(id, name), x, y, size,
				status == null ? SlateAvatar.Status.NONE : status, alpha);
	}

	// -- community glyphs ----------------------------------------------------------------------

	/** The glyph for a mark string, or null when it is not one — a mark is a fixed icon name or an item id. */
	@Nullable
	public static Icon glyph(@Nullable String mark) {
		// A colon marks an item id, which stack handles, so it is never read as an icon name.
		if (mark == null || mark.isEmpty() || mark.indexOf(':') >= 0) return null;
		try {
			return Icon.valueOf(mark.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static final Map<String, class_1799> STACKS = new HashMap<>();

	/** The item a mark names, or empty when it does not name one — built once per id. */
	public static class_1799 stack(@Nullable String mark) {
		if (mark == null || mark.indexOf(':') < 0) return class_1799.field_8037;
		// The map also keeps empty results, so unknown ids are looked up only once; it has no
		// bound or eviction.
		return STACKS.computeIfAbsent(mark, id -> {
			class_2960 rl = class_2960.method_12829(id);
			if (rl == null) return class_1799.field_8037;
			// An unknown id falls back to air, and air is treated as no item.
			class_1792 item = class_7923.field_41178.method_17966(rl).orElse(class_1802.field_8162);
			return item == class_1802.field_8162 ? class_1799.field_8037
					: new class_1799(item);
		});
	}

	/**
	 * An item icon at {@code size}: drawn directly at the native 16, and through a scaled pose
	 * otherwise. Not drawn at all once {@code alpha} falls to 0.3.
	 */
	public static void item(class_332 g, class_1799 stack, int x, int y, int size, float alpha) {
		// Items are drawn with no fade, so they are skipped once alpha drops to 0.3 instead of
		// being faded.
		if (stack.method_7960() || alpha <= 0.3f) return;
		if (size == 16) g.method_51427(stack, x, y);
		else {
			float s = size / 16f;
			// Scale is applied after the move, so the icon's corner stays at x, y while its size
			// changes.
			g.method_51448().method_22903();
			g.method_51448().method_46416(x, y, 0.0f);
			g.method_51448().method_22905(s, s, 1.0f);
			g.method_51427(stack, 0, 0);
			g.method_51448().method_22909();
		}
	}

	/**
	 * A marked tile: a soft fill in {@code rgb} with a border, holding an item or a glyph drawn in
	 * {@link #ink}. Item marks fill most of the tile; glyphs sit smaller.
	 */
	public static void markTile(class_332 g, @Nullable String mark, Icon fallback, int x, int y, int size, int rgb, float alpha) {
		if (alpha <= 0.004f) return;
		Theme t = Theme.current();
		int c = opaque(rgb);
		if (t.isVanilla()) {
			SlateDraw.rect(g, x, y, size, size, Colors.scaleAlpha(0xA0000000, alpha));
			SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 0xC0), alpha), 0);
		} else {
			SlateDraw.pixelRound(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 0x30), alpha), 2);
			SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 0x90), alpha), 2);
		}
		class_1799 stack = stack(mark);
		if (!stack.method_7960()) {
			// Tiles of 22 pixels and more get a 16-pixel item; smaller ones get the tile less 6,
			// with a floor of 8.
			int is = size >= 22 ? 16 : Math.max(8, size - 6);
			item(g, stack, x + (size - is) / 2, y + (size - is) / 2, is, alpha);
		} else {
			Icon icon = glyph(mark);
			int gs = size >= 20 ? 12 : 8;
			Icons.draw(g, icon != null ? icon : fallback, x + (size - gs) / 2, y + (size - gs) / 2, gs,
					Colors.scaleAlpha(ink(rgb & 0xFFFFFF), alpha));
		}
	}

	/** {@link #markTile} for a fixed icon. */
	public static void glyphTile(class_332 g, Icon icon, int x, int y, int size, int color, float alpha) {
		// The icon's own name is passed as the mark, so glyph maps it back to the same icon; alpha
		// is stripped for markTile's opaque.
		markTile(g, icon.name(), icon, x, y, size, color & 0xFFFFFF, alpha);
	}

	// -- stat tiles ------------------------------------------------------------------------------

	/** A figure tile: caption small in the caption tier, the figure as a heading in {@code valueColor}. */
	public static void figure(class_332 g, class_2561 caption, class_2561 value, int x, int y, int w, int valueColor, float alpha) {
		textFit(g, caption, x, y, w, caption(), alpha);
		textFit(g, Fonts.heading(value), x, y + 11, w, valueColor, alpha);
	}

	// -- empty states ----------------------------------------------------------------------------

	/**
	 * A blank state: an icon, a title and an optional body stacked and centred in {@code area}.
	 * Returns the y just below it.
	 */
	public static int empty(class_332 g, Rect area, Icon icon,
			class_2561 title, @Nullable class_2561 body, float alpha) {
		Theme t = Theme.current();
		Palette p = t.palette();
		int bodyW = Math.min(area.w() - 16, 260);
		List<class_5481> lines =
				body == null ? List.of() : SlateDraw.font().method_1728(body, Math.max(40, bodyW));
		// 30 pixels for the icon, then 12 for the title and its gap, plus 10 per body line.
		int h = 42 + lines.size() * 10;
		// Centred and then raised 8 pixels, but never above the area's top.
		int y = area.y() + Math.max(0, (area.h() - h) / 2 - 8);
		int cx = area.centerX();
		if (alpha > 0.004f) {
			int plate = t.isVanilla() ? 0x50000000 : Colors.withAlpha(p.surface(), 0xFF);
			SlateDraw.pixelCircle(g, cx, y + 12, 12, Colors.scaleAlpha(plate, alpha));
			if (!t.isVanilla())
				SlateDraw.pixelRing(g, cx, y + 12, 12, Colors.scaleAlpha(p.border(), alpha));
			Icons.draw(g, icon, cx - 6, y + 6, 12, Colors.scaleAlpha(t.isVanilla() ? 0xFFC0C0C0 : p.textMuted(), alpha));
		}
		y += 30;
		class_2561 head = Fonts.heading(title);
		text(g, SlateDraw.truncate(head, area.w() - 8), cx - Math.min(area.w() - 8, SlateDraw.width(head)) / 2, y,
				strong(), alpha);
		y += 14;
		for (class_5481 line : lines) {
			text(g, line, cx - SlateDraw.width(line) / 2, y, p.textMuted(), alpha);
			y += 10;
		}
		return y + 6; // where an action below would start
	}

	/** The y, relative to the area's top, the buttons of a centred empty state belong at: just below {@link #empty}'s body. */
	public static int emptyButtonsY(int areaH, @Nullable class_2561 body, int width) {
		int bodyW = Math.min(width - 16, 260);
		int lines = body == null ? 0 : SlateDraw.font().method_1728(body, Math.max(40, bodyW)).size();
		int h = 42 + lines * 10;
		// Repeats empty's layout arithmetic; if a step changes there, it must be changed here as
		// well.
		return Math.max(0, (areaH - h) / 2 - 8) + 30 + 14 + lines * 10 + 6;
	}

	/** The cursor in gui pixels — the form every widget's hover testing takes. */
	public static int mouseX() {
		class_310 mc = class_310.method_1551();
		// Window pixels are scaled to gui pixels; the max guards against a zero-sized window.
		return (int) (mc.field_1729.method_1603() * mc.method_22683().method_4486()
				/ Math.max(1, mc.method_22683().method_4480()));
	}

	public static int mouseY() {
		class_310 mc = class_310.method_1551();
		return (int) (mc.field_1729.method_1604() * mc.method_22683().method_4502()
				/ Math.max(1, mc.method_22683().method_4507()));
	}

	private Ui() {}
}
