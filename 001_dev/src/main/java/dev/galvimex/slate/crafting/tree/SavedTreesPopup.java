/*
 * Builds, draws and handles input for a dropdown that lists stored trees matching the typed search
 * text, saved ones under one caption and recent ones under another. The constructor sizes the
 * popup and clamps it to the window, and collect fills lines, which render, mouseClicked and
 * keyPressed all read. Each render recomputes hovered and overPin, and a click acts on whatever
 * the last painted frame recorded. The open animation drives the fade and slide; beginClose runs
 * it back down and closeFinished reports when it has faded out.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.stack.EmiStack;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The dropdown of saved and recent trees, opened from the quick-access row's
 * "all trees" chip. A search field filters the list; each group sits under a
 * caption. Clicking a row opens that tree, and clicking a saved tree's pin
 * toggles whether it is pinned.
 */
final class SavedTreesPopup implements Popup {
	private static final int WIDTH = 196;
	private static final int ROW = 22;
	private static final int PAD = 5;
	private static final int HEAD = 22;
	private static final int CAPTION = 13;
	/** At most this many rows show before the list scrolls. */
	private static final int MAX_ROWS = 8;

	private int x;
	private int y;
	private int w;
	private int h;
	private final SlateSearchField search;

	/** A drawn row: a tree or a caption. */
	private record Line(@Nullable TreeEntry entry, @Nullable class_2561 caption) {
	}

	private final List<Line> lines = new ArrayList<>();
	private final Anim open = new Anim(0f, 150, Ease.OUT_CUBIC);
	private final Anim scroll = new Anim(0f, 140, Ease.OUT_CUBIC);

	/**
	 * Index into lines of the tree row under the cursor at the last render, or -1 when there is
	 * none.
	 */
	private int hovered = -1;
	/**
	 * True when the cursor sits over the rightmost 20 pixels of a saved row, where its pin icon is
	 * drawn.
	 */
	private boolean overPin;
	/**
	 * Set by beginClose; while set, contains returns false and rows stop taking hover.
	 */
	private boolean closing;
	/** Number of stored trees the list was last built over; a change rebuilds it. */
	private int stored = -1;

	static void open(int atX, int atY) {
		Popups.open(new SavedTreesPopup(atX, atY));
	}

	private SavedTreesPopup(int atX, int atY) {
		class_310 mc = class_310.method_1551();
		int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
		// Keeps 4 pixels free at each side of a narrow window: a 180-wide window gives a width of
		// 172.
		w = Math.min(WIDTH, sw - 8);
		// Every text change rebuilds the list and jumps back to the top, since the old offset may
		// exceed the shorter list.
		search = new SlateSearchField(0, 0, w - 2 * PAD, t -> {
			collect();
			scroll.snap(0f);
		});
		search.method_53533(16);
		search.placeholder(class_2561.method_43471("slate_crafting.tree.all.search"));
		search.method_25365(true);
		collect();
		h = height();

		// The outer max keeps the lower bound when the window is narrower than w + 8, so x never
		// drops below 4.
		x = class_3532.method_15340(atX, 4, Math.max(4, sw - 4 - w));
		// A popup that would cross the bottom margin is lifted to end at sh - 4: with sh 240, h
		// 208 and atY 60, 268 > 236 gives y = 28.
		y = atY + h > sh - 4 ? Math.max(4, sh - 4 - h) : atY;
		open.snap(0f);
		open.set(1f);
	}

	private int listHeight() {
		int total = 0;
		// Captions take 13 pixels and tree rows take 22.
		for (Line line : lines) total += line.entry == null ? CAPTION : ROW;
		return total;
	}

	private int height() {
		// The list band is clamped between 28 pixels and eight rows (176): one caption and two
		// rows give 57, so h = 22 + 5 + 57 + 5 = 89.
		return HEAD + PAD + Math.max(28, Math.min(listHeight(), MAX_ROWS * ROW)) + PAD;
	}

	/** Everything matching the search, with a caption over each group that has rows. */
	private void collect() {
		// Lower-casing with Locale.ROOT on both sides keeps the substring match independent of the
		// default locale; blank text matches every tree.
		String typed = search.method_1882().trim().toLowerCase(Locale.ROOT);
		lines.clear();
		List<TreeEntry> saved = new ArrayList<>();
		List<TreeEntry> recent = new ArrayList<>();
		for (TreeEntry e : Trees.store().saved()) if (matches(e, typed)) saved.add(e);
		for (TreeEntry e : Trees.store().recent()) if (matches(e, typed)) recent.add(e);
		if (!saved.isEmpty()) {
			lines.add(new Line(null, class_2561.method_43471("slate_crafting.tree.all.saved")));
			for (TreeEntry e : saved) lines.add(new Line(e, null));
		}
		if (!recent.isEmpty()) {
			lines.add(new Line(null, class_2561.method_43471("slate_crafting.tree.all.recent")));
			for (TreeEntry e : recent) lines.add(new Line(e, null));
		}
		// render compares this count to rebuild the list after trees are added or removed; a
		// change that keeps the count does not trigger it.
		stored = Trees.store().all().size();
	}

	private static boolean matches(TreeEntry e, String typed) {
		return typed.isEmpty() || e.name().getString().toLowerCase(Locale.ROOT).contains(typed);
	}

	/** The list's screen band: under the search row, above the border. */
	private int listTop() {
		return y + HEAD + PAD;
	}

	private int listBottom() {
		return y + h - PAD;
	}

	private int maxScroll() {
		// For example, a 246-pixel list in a 176-pixel band can scroll by 70.
		return Math.max(0, listHeight() - (listBottom() - listTop()));
	}

	@Override
	public boolean contains(double mx, double my) {
		return !closing && mx >= x && mx < x + w && my >= y && my < y + h;
	}

	@Override
	public void render(class_332 g, int mouseX, int mouseY, float partialTick) {
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();
		float o = class_3532.method_15363(open.get(), 0f, 1f);
		// Nothing is drawn until the fade passes 0.01.
		if (o <= 0.01f) return;
		if (stored != Trees.store().all().size()) collect();

		// Slides the popup down into place as it fades in: at o = 0.5 it is shifted up by 2
		// pixels.
		int dy = Math.round((1f - o) * -4f);
		g.method_51448().method_22903();
		g.method_51448().method_46416(0, dy, 0);
		if (van) {
			g.method_25294(x, y, x + w, y + h, Colors.scaleAlpha(0xF0000000, o));
			SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFFFFFFFF, o), 0);
		} else {
			SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.borderStrong(), 0.6f, o);
		}
		Theme.enterPanel();
		try {
			search.method_46421(x + PAD);
			search.method_46419(y + PAD - 1);
			search.method_25350(o); // the popup fades in; its field rides along
			// The pose is translated by dy, so mouseY - dy puts the pointer back in the popup's
			// own coordinates.
			search.method_25394(g, mouseX, mouseY - dy, partialTick);

			int top = listTop(), bottom = listBottom();
			// The target is re-clamped every frame because a rebuild can shrink the list below the
			// current offset.
			scroll.set(class_3532.method_15363(scroll.target(), 0f, maxScroll()));
			int scrolled = Math.round(scroll.get());
			hovered = -1;
			overPin = false;
			// The clip band is shifted by dy so it follows the slid drawing.
			g.method_44379(x, top + dy, x + w, bottom + dy);
			if (lines.isEmpty()) {
				SlateDraw.textCentered(g, class_2561.method_43471(search.method_1882().isBlank()
								? "slate_crafting.tree.all.empty" : "slate_crafting.tree.all.none"),
						x + w / 2, top + 8, Colors.scaleAlpha(TreePaint.dim(), o), van);
			}
			TreeEntry shown = Trees.shown();
			int ly = top - scrolled;
			for (int i = 0; i < lines.size(); i++) {
				Line line = lines.get(i);
				int lh = line.entry == null ? CAPTION : ROW;
				// Rows that only partly show are still painted; the clip trims them.
				if (ly + lh > top && ly < bottom) { // only paint what shows
					if (line.entry == null) {
						g.method_51439(SlateDraw.font(), Fonts.heading(line.caption), x + PAD + 1, ly + 3,
								Colors.scaleAlpha(TreePaint.dim(), o), van);
					} else {
						boolean over = !closing && mouseX >= x + 2 && mouseX < x + w - 2
								&& mouseY - dy >= Math.max(ly, top) && mouseY - dy < Math.min(ly + lh, bottom);
						if (over) {
							hovered = i;
							overPin = line.entry.saved && mouseX >= x + w - 20;
						}
						row(g, line.entry, ly, over, line.entry == shown, o, partialTick, van, p);
					}
				}
				ly += lh;
			}
			g.method_44380();
			if (maxScroll() > 0) {
				int view = bottom - top;
				// The thumb length is the view share of the list, at least 10: view 176 and list
				// 246 give 125, and by then moves over the remaining 51 pixels in step with scroll
				// / maxScroll.
				int barH = Math.max(10, view * view / Math.max(1, listHeight()));
				int by = top + (int) ((view - barH) * (scroll.get() / Math.max(1, maxScroll())));
				SlateDraw.rect(g, x + w - 3, by, 2, barH, Colors.scaleAlpha(van ? 0xFF808080 : p.borderStrong(), o));
			}
		} finally {
			Theme.exitPanel();
		}
		g.method_51448().method_22909();
	}

	private void row(class_332 g, TreeEntry entry, int ly, boolean over, boolean shown, float o,
			float partialTick, boolean van, Palette p) {
		if (over || shown) {
			SlateDraw.pixelRound(g, x + 2, ly, w - 4, ROW, Colors.scaleAlpha(van
							? (over ? 0xFF404040 : 0xFF2A2A2A)
							: (over ? p.surfaceHover() : p.surfaceActive()), o),
					van ? 0 : 2);
		}
		if (shown) g.method_25294(x + 2, ly + 3, x + 4, ly + ROW - 3, Colors.scaleAlpha(TreePaint.accent(), o));

		float fraction = Trees.fraction(entry);
		EmiStack icon = entry.icon();
		// The item icon appears only once the fade passes 0.6.
		if (icon != null && o > 0.6f) icon.render(g, x + PAD + 3, ly + 3, partialTick, 1);

		int tx = x + PAD + 24;
		// Saved rows keep 22 pixels at the right for the pin icon.
		int right = x + w - (entry.saved ? 22 : 6);
		// A negative fraction marks an unreadable tree, 1 or more is done, and anything else is
		// rounded to a percentage: 0.456 shows "46%".
		class_2561 state = fraction < 0f ? class_2561.method_43471("slate_crafting.tree.all.unknown")
				: fraction >= 1f ? class_2561.method_43471("slate_crafting.tree.all.done")
				: class_2561.method_43470(Math.round(fraction * 100) + "%");
		int sw = SlateDraw.width(state);
		g.method_51439(SlateDraw.font(), state, right - sw, ly + 7,
				Colors.scaleAlpha(fraction < 0f ? TreePaint.warning()
						: fraction >= 1f ? TreePaint.success() : TreePaint.muted(), o), van);
		// The name is cut to the room left between its start and the state label, with a 6-pixel
		// gap.
		g.method_51430(SlateDraw.font(), SlateDraw.truncate(entry.name(), right - sw - 6 - tx), tx, ly + 7,
				Colors.scaleAlpha(fraction < 0f ? TreePaint.dim() : TreePaint.text(), o), van);

		if (entry.saved) {
			Icons.draw(g, Icon.PIN, x + w - 16, ly + 7, 8, Colors.scaleAlpha(entry.pinned ? TreePaint.accent()
					: over && overPin ? TreePaint.text() : TreePaint.dim(), o));
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The search field gets the click first; clicks that land on no tree row are still
		// consumed.
		if (search.method_25402(mouseX, mouseY, button)) return true;
		if (hovered < 0 || hovered >= lines.size()) return true;
		TreeEntry entry = lines.get(hovered).entry;
		if (entry == null) return true;
		if (button == 1) {
			TreeMenus.entry(entry, mouseX, mouseY);
			return true;
		}
		// Pinning flips the flag in place, then touches and saves the store.
		if (overPin) {
			entry.pinned = !entry.pinned;
			Trees.store().touch();
			Trees.store().save();
			SlateSounds.tick();
			return true;
		}
		// The popup closes only when Trees.show accepts the entry.
		if (Trees.show(entry)) {
			SlateSounds.click();
			Popups.close(this);
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Each wheel step scrolls one row height (22 pixels), clamped to the scroll range.
		scroll.set((float) class_3532.method_15350(scroll.target() - scrollY * ROW, 0.0, maxScroll()));
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Escape is left unhandled so the caller can deal with it.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) return false;
		if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			// Enter opens the first listed tree that Trees.show accepts; if none is accepted, the
			// popup stays open.
			for (Line line : lines) {
				if (line.entry != null && Trees.show(line.entry)) {
					Popups.close(this);
					break;
				}
			}
			return true;
		}
		search.method_25404(keyCode, scanCode, modifiers);
		return true;
	}

	@Override
	public boolean charTyped(char c, int modifiers) {
		search.method_25400(c, modifiers);
		return true;
	}

	@Override
	public boolean beginClose() {
		// With motion at zero or below, no fade-out is run and false is returned; otherwise the
		// fade runs down with 100 as its new duration.
		if (Theme.current().motion() <= 0f) return false;
		closing = true;
		open.set(0f, 100);
		return true;
	}

	@Override
	public boolean closeFinished() {
		// Closing counts as finished once the fade drops to 0.02.
		return open.get() <= 0.02f;
	}
}
