package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A two-segment control that switches between the tree view and the islands
 * view. Each half shows a small picture and, optionally, the view's name; the
 * lit segment slides to the current view.
 *
 * <p>
 * Clicking the half that is not current, or pressing the matching arrow key,
 * Enter or Space, runs the press action. While {@code busy} is set the control
 * ignores input and shows the busy reason as its tooltip.
 */
final class ViewSwitch extends SlateWidget {

	// 11x10 pixel pictures; each 'X' is a filled pixel.
	private static final String[] ISLAND = {
			"..XX..XXX..",
			".X..XX...X.",
			".X.XXXX..X.",
			"...X.XX....",
			".....XX....",
			"....XX.....",
			"....XX.....",
			"..XXXXXXX..",
			".XXXXXXXXX.",
			"XXXXXXXXXXX"
	};
	private static final String[] TREE = {
			"....XXX....",
			"....XXX....",
			"....XXX....",
			".....X.....",
			".XXXXXXXXX.",
			".X.......X.",
			".X.......X.",
			"XXX.....XXX",
			"XXX.....XXX",
			"XXX.....XXX"
	};
	private static final int PICTURE_W = 11;
	private static final int PICTURE_H = 10;
	private static final int PAD = 5;
	private static final int GAP = 3;
	/**
	 * Without words both halves are this width, so the control is 40 wide.
	 */
	private static final int BARE = 20; // a segment with no words still needs to be a button

	private static Component name(boolean islands) {
		return Component.translatable(islands
				? "slate_quests.view.islands.name"
				: "slate_quests.view.tree.name");
	}

	/** Width of one half: picture, gap, name and padding, or a bare button
	 * without words. */
	private static int half(boolean islands, boolean words) {
		// With words, for a name 30 pixels wide, a half is 11 + 3 + 30 + 10 = 54.
		return words ? PICTURE_W + GAP + SlateDraw.width(name(islands)) + PAD * 2 : BARE;
	}

	/** The total width of the control. */
	static int width(boolean words) {
		return half(false, words) + half(true, words);
	}

	private final boolean words;
	private final Runnable onPress;
	/**
	 * The boundary between halves, fixed at construction as the tree half's width; a name whose
	 * width changes later leaves it stale.
	 */
	private final int split;
	private boolean islands;
	private final Anim slide = new Anim(0f, 180, Ease.OUT_CUBIC);

	@Nullable
	private Component busy;

	ViewSwitch(boolean islands, boolean words, Runnable onPress) {
		super(0, 0, width(words), 20, Component.translatable("slate_quests.view"));
		this.islands = islands;
		this.words = words;
		this.onPress = onPress;
		this.split = half(false, words);
		// Snapping rather than setting keeps the lit segment from sliding in on first display.
		this.slide.snap(islands ? 1f : 0f);
	}

	/**
	 * Marks the given view as current and starts sliding the lit segment
	 * towards it.
	 */
	void lean(boolean toIslands) {
		this.islands = toIslands;
		// The target is set at once while the picture eases over 180 ms; input already follows the
		// new view.
		this.slide.set(toIslands ? 1f : 0f);
	}

	ViewSwitch busy(@Nullable Component why) {
		this.busy = why;
		return this;
	}

	/** Whether an x position falls in the islands half. */
	private boolean overIslands(double mouseX) {
		// Everything right of the split, including points past the right edge, counts as the
		// islands half.
		return mouseX >= getX() + split;
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		super.onClick(mouseX, mouseY);
		// A click on the half that is already current does nothing; only the other half switches,
		// and never while busy.
		if (busy == null && overIslands(mouseX) != islands) {
			onPress.run();
		}
	}

	@Override
	public void playDownSound(SoundManager handler) {
		// No click sound.
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!active || !visible || busy != null) {
			return false;
		}
		// Left only acts from the islands view and right only from the tree view;
		// Enter, keypad Enter and Space always switch.
		boolean offered = (keyCode == 263 && islands) || (keyCode == 262 && !islands)
				|| keyCode == 257 || keyCode == 335 || keyCode == 32;
		if (offered) {
			onPress.run();
			return true;
		}
		return false;
	}

	private void say(int mouseX) {
		tip(busy != null
				? busy
				: Component.translatable(overIslands(mouseX) ? "slate_quests.view.islands" : "slate_quests.view.tree"));
	}

	@Override
	protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		Theme t = Theme.current();
		Palette p = t.palette();
		float a = effectiveAlpha();
		// A nearly invisible control skips drawing entirely, tooltip included.
		if (a <= 0.004f) {
			return;
		}
		int x = getX();
		int y = getY() + enterOffset();
		int w = getWidth();
		int h = getHeight();
		boolean free = busy == null;
		boolean hovered = isHovered();

		// The tooltip is refreshed each frame so it follows the pointer between halves and shows
		// the busy reason over either half.
		say(mouseX);

		// The shell; its border is faded while busy.
		SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(p.bg2(), a), t.radius());
		SlateDraw.outline(g, x, y, w, h,
				Colors.scaleAlpha(free ? p.border() : Colors.withAlpha(p.border(), 0x80), a), t.radius());

		// The inset shapes use a radius one smaller so they nest inside the rounded shell; it
		// never goes below zero.
		int inner = Math.max(0, t.radius() - 1);
		boolean otherHovered = free && hovered && overIslands(mouseX) != islands;
		// The other half lights up when the pointer reaches it.
		if (otherHovered) {
			int ox = islands ? x : x + split;
			int ow = islands ? split : w - split;
			SlateDraw.pixelRound(g, ox + 2, y + 2, ow - 4, h - 4,
					Colors.scaleAlpha(p.surfaceHover(), a * 0.6f), inner);
		}

		// The lit segment slides between the halves.
		float s = Math.max(0f, Math.min(1f, slide.get()));
		// The segment slides from the tree half to the islands half while its width eases between
		// the two halves; for example split 54, w 120, s 0.5 gives mx = x + 27 and mw = 60.
		int mx = x + Math.round(split * s);
		int mw = Math.round(split + ((w - split - split) * s));
		SlateDraw.pixelRound(g, mx + 2, y + 2, mw - 4, h - 4,
				Colors.scaleAlpha(free ? p.surfaceActive() : p.surface(), a), inner);
		SlateDraw.outline(g, mx + 2, y + 2, mw - 4, h - 4,
				Colors.scaleAlpha(free ? p.borderStrong() : p.border(), a), inner);
		// An accent line along the bottom of the lit segment.
		SlateDraw.rect(g, mx + 2 + inner, y + h - 3, mw - 4 - inner * 2, 1,
				Colors.scaleAlpha(p.accent(), a * (free ? 1f : 0.4f)));

		for (int i = 0; i < 2; i++) {
			boolean isles = i == 1;
			int fg = !free
					? p.textDim()
					: (isles == islands) ? p.text() : (otherHovered ? p.text() : p.textMuted());
			half(g, isles ? x + split : x, y, isles ? w - split : split, h, isles,
					Colors.scaleAlpha(fg, a), false);
		}

		SlateDraw.focusRing(g, x, y, w, h, focus() * a);
	}

	@Override
	protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		float a = effectiveAlpha();
		if (a <= 0.004f) {
			return;
		}
		int x = getX();
		int y = getY() + enterOffset();
		int w = getWidth();
		int h = getHeight();
		boolean free = busy == null;
		boolean hovered = isHovered();
		int selected = 0xFFFFFFA0;

		say(mouseX);

		// Drawn as two vanilla buttons side by side, without the slide.
		for (int i = 0; i < 2; i++) {
			boolean isles = i == 1;
			int sx = isles ? x + split : x;
			int sw = isles ? w - split : split;
			boolean marked = isles == islands;
			// The current half is always fully lifted, the other lifts partway under the pointer,
			// and a busy control lifts neither.
			float lift = !free ? 0f : (marked ? 1f : (hovered && overIslands(mouseX) == isles ? 0.6f : 0f));
			SlateDraw.vanillaButton(g, sx, y, sw, h, lift, free, a);
			if (marked) {
				// The current half gets a dark wash plus the label in the selected
				// colour.
				g.fill(sx + 1, y + 1, sx + sw - 1, y + h - 1, Colors.scaleAlpha(0x40000000, a));
			}
			half(g, sx, y, sw, h, isles, Colors.scaleAlpha(free ? (marked ? selected : 0xFFE0E0E0) : 0xFFA0A0A0, a), true);
		}

		// Keyboard focus outlines the current half.
		if (focus() > 0.5f) {
			SlateDraw.outline(g, islands ? x + split : x, y, islands ? w - split : split, h,
					Colors.scaleAlpha(0xFFFFFFFF, a), 0);
		}
	}

	/** Paints one half's picture and, when words are shown, its name, centred
	 * together in that half. */
	private void half(GuiGraphics g, int x, int y, int w, int h, boolean islands, int fg, boolean shadow) {
		Component name = name(islands);
		int content = words ? PICTURE_W + GAP + SlateDraw.width(name) : PICTURE_W;
		// The picture and name are centred as one block; integer halving leaves any odd pixel on
		// the right.
		int left = x + (w - content) / 2;
		picture(g, islands ? ISLAND : TREE, left, y + (h - PICTURE_H) / 2, fg);
		if (words) {
			g.drawString(SlateDraw.font(), name, left + PICTURE_W + GAP, SlateDraw.textY(y, h), fg, shadow);
		}
	}

	/** Runs each row's 'X' cells into one fill. */
	private static void picture(GuiGraphics g, String[] rows, int left, int top, int fg) {
		for (int row = 0; row < rows.length; row++) {
			String s = rows[row];
			int from = -1;
			// The loop runs one past the end so a run reaching the last column is still closed and
			// filled.
			for (int i = 0; i <= s.length(); i++) {
				boolean on = i < s.length() && s.charAt(i) == 'X';
				if (on && from < 0) {
					from = i;
				} else if (!on && from >= 0) {
					// Each run of 'X' cells becomes one fill, so a full row costs a single fill
					// call.
					g.fill(left + from, top + row, left + i, top + row + 1, fg);
					from = -1;
				}
			}
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		out.add(NarratedElementType.TITLE,
				Component.translatable("gui.narrate.button",
						Component.empty().append(getMessage()).append(": ").append(name(islands))));
		if (busy != null) {
			out.add(NarratedElementType.HINT, busy);
		} else {
			// The usage hint names the view that activating the control would switch to, not the
			// current one.
			out.add(NarratedElementType.USAGE,
					Component.translatable(islands ? "slate_quests.view.tree" : "slate_quests.view.islands"));
		}
	}
}
