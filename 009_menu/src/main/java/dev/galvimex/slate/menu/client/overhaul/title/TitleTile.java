package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * A single title-screen tile: a card with a scene window above a label band,
 * drawn in {@link #renderDark} for the dark theme and in {@link #renderVanilla}
 * as a vanilla button with a dark panel.
 */
final class TitleTile extends SlateButton {
	/**
	 * Gap in pixels between the tile edge and the scene window on the left, right and top.
	 */
	private static final int INSET = 5;

	private final class_2561 heading;
	private final int textScale;
	private boolean primary;

	TitleTile(int x, int y, int w, int h, class_2561 label, Runnable onPress) {
		super(x, y, w, h, label, onPress);
		this.heading = Fonts.heading(label);
		// Double the label size once the tile is big enough to carry it.
		this.textScale = w >= 104 && h >= 104 ? 2 : 1;
	}

	TitleTile primary() {
		this.primary = true;
		return this;
	}

	/**
	 * Height of the label band under the window: a 9-pixel line at the current text scale plus 9
	 * pixels of padding, so 18 at scale 1 and 27 at scale 2.
	 */
	private int band() {
		return 9 * textScale + 9;
	}

	/** Hover/focus lift, 0..1 (keyboard focus counts the same as hover). */
	float lift() {
		return usable() ? Math.max(hover(), focus()) : 0f;
	}

	/** The tile's current fade. */
	float shown() {
		return effectiveAlpha();
	}

	/** Is the tile interactive right now: active and not locked. */
	boolean usable() {
		return field_22763 && !isLocked();
	}

	/**
	 * Vertical position as drawn: the entrance offset moves it, lift raises it by up to one pixel
	 * and a press lowers it, so the window and the card always move together.
	 */
	private int drawnY() {
		return method_46427() + enterOffset() - Math.round(lift()) + Math.round(press());
	}

	/** The live scene window, in screen space — where the tile stands in 3D. */
	Rect window() {
		int y = drawnY();
		return new Rect(method_46426() + INSET, y + INSET,
				method_25368() - 2 * INSET, method_25364() - INSET - band());
	}

	// ---- dark: draw the card and leave the window open for the scene ----------

	@Override
	protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
		Theme t = Theme.current();
		Palette p = t.palette();
		float a = effectiveAlpha();
		// Below this alpha the tile is effectively invisible, so nothing is drawn.
		if (a <= 0.004f) return;

		boolean usable = usable();
		float lift = lift();
		float prs = press();
		int x = method_46426();
		int y = drawnY();
		int w = method_25368();
		int h = method_25364();
		int r = t.radius();

		// The card: a quiet plate that stays out of the way of the scene on top of it.
		int fill = Colors.lerp(p.surface(), p.surfaceHover(), lift);
		int border = Colors.lerp(p.border(), p.borderStrong(), lift);
		if (!usable) {
			// Unusable tiles never warm to hover.
			fill = Colors.withAlpha(p.surface(), 0xA8);
			border = Colors.withAlpha(p.border(), 0x90);
		}
		// A press darkens the fill by up to 12 percent.
		fill = Colors.brighten(fill, -0.12f * prs);

		// The shadow deepens with lift and goes away entirely at full press, which reads as the
		// card being pushed flat.
		SlateDraw.shadow(g, x, y, w, h, (0.4f + 0.2f * lift) * a * (1f - prs));
		SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, a), r);

		SlateDraw.hline(g, x + r + 1, y + 1, w - 2 * r - 2,
				Colors.scaleAlpha(0x14FFFFFF, a * (1f - prs)));
		SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(border, a), r);

		// The window: where the scene shows through.
		Rect win = window();
		// The window corners are one pixel tighter than the card so they nest inside it, never
		// going below zero.
		int wr = Math.max(0, r - 1);
		SlateDraw.pixelRound(g, win.x(), win.y(), win.w(), win.h(), Colors.scaleAlpha(p.bg2(), a), wr);
		SlateDraw.hline(g, win.x() + wr + 1, win.y() + 1, win.w() - 2 * wr - 2,
				Colors.scaleAlpha(0x38000000, a));
		// A faint accent rising from the bottom while the tile is lifted.
		if (lift > 0.01f) {
			SlateDraw.vgradient(g, win.x() + 1, win.y() + win.h() / 3, win.w() - 2,
					win.h() - win.h() / 3 - 1,
					Colors.withAlpha(p.accent(), 0),
					Colors.scaleAlpha(Colors.withAlpha(p.accent(), 60), lift * a));
		}
		SlateDraw.outline(g, win.x(), win.y(), win.w(), win.h(),
				Colors.scaleAlpha(Colors.lerp(Colors.withAlpha(p.border(), 160), p.border(), lift), a), wr);

		// The label sits in the band under the window, in the button's own dark look.
		int fg = !usable ? p.textDim() : Colors.lerp(p.text(), -1, lift * 0.4f);
		drawName(g, x, y + h - band(), w, band(), Colors.scaleAlpha(fg, a), false);

		if (isLocked()) drawLock(g, x, y + h - band(), w, band(), Colors.scaleAlpha(fg, a));

		// The accent rule: the primary tile wears it, the rest grow one under the cursor.
		float out = !usable ? 0f : primary ? 0.3f + 0.7f * lift : lift;
		// Full width leaves the rounded corners and 6 pixels on each side clear; a 100-pixel tile
		// with radius 4 gets at most 80 pixels.
		int barW = Math.round((w - 2 * r - 12) * out);
		// A bar one pixel wide or narrower is skipped.
		if (barW > 1) {
			SlateDraw.rect(g, x + (w - barW) / 2, y + h - 3, barW, 2,
					Colors.scaleAlpha(p.accent(), a));
		}
		SlateDraw.focusRing(g, x, y, w, h, focus() * a);
	}

	// ---- vanilla: button with a dark panel ------------------------------------

	@Override
	protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
		float a = effectiveAlpha();
		if (a <= 0.004f) return;

		boolean usable = usable();
		int x = method_46426();
		int y = drawnY();
		int w = method_25368();
		int h = method_25364();

		SlateDraw.vanillaButton(g, x, y, w, h, lift(), usable, a);

		// A translucent black panel holding the scene, with a dark and a light frame.
		Rect win = window();
		SlateDraw.rect(g, win.x(), win.y(), win.w(), win.h(), Colors.scaleAlpha(0xA0000000, a));
		SlateDraw.outline(g, win.x(), win.y(), win.w(), win.h(), Colors.scaleAlpha(0xFF000000, a), 0);
		SlateDraw.outline(g, win.x() + 1, win.y() + 1, win.w() - 2, win.h() - 2,
				Colors.scaleAlpha(0x30FFFFFF, a), 0);

		// The label sits in the band under the panel: white when usable, grey otherwise.
		int fg = usable ? 0xFFFFFFFF : 0xFFA0A0A0;
		drawName(g, x, y + h - band(), w, band(), Colors.scaleAlpha(fg, a), true);

		if (isLocked()) drawLock(g, x, y + h - band(), w, band(), Colors.scaleAlpha(fg, a));
	}

	private void drawName(class_332 g, int x, int y, int w, int h, int color, boolean shadow) {
		// Available width in unscaled font pixels, since the text is scaled after truncation; 12
		// pixels keep 6 on each side.
		int room = (w - 12) / textScale;
		class_5481 text = SlateDraw.truncate(
				Theme.current().isVanilla() ? method_25369() : this.heading, room);
		int tw = SlateDraw.font().method_30880(text) * textScale;
		g.method_51448().method_22903();
		// Centres the scaled text inside the band; the doubled text is raised one extra pixel.
		g.method_51448().method_46416(x + (w - tw) / 2f,
				y + (h - 9 * textScale) / 2f + (textScale == 1 ? 0f : -1f), 0f);
		g.method_51448().method_22905(textScale, textScale, 1f);
		g.method_51430(SlateDraw.font(), text, 0, 0, color, shadow);
		g.method_51448().method_22909();
	}
}
