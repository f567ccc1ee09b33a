package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.view.QuestIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The quest-book tab rail, drawn along one edge of the window. Tabs that don't fit are
 * split into pages, turned with two arrows at the rail's outer end.
 */
final class TabStrip extends SlateWidget {

	/**
	 * Mark codes kept in Tab.mark; marks() draws nothing for NONE on an unlocked tab, a bobbing
	 * bang for WAITING and a check for DONE.
	 */
	static final int NONE = 0;
	static final int WAITING = 1;
	static final int DONE = 2;

	/** One rail tab: its data, hover animation and the mark drawn over the icon. */
	static final class Tab {
		final String id;
		final Component title;
		final QuestIcons.Drawable icon;
		boolean locked;
		/** {@link #NONE}/{@link #WAITING}/{@link #DONE}. */
		int mark = NONE;

		/**
		 * Read once and cached in said on the first tooltip shown, so later changes from the
		 * supplier are not seen; null falls back to the title alone.
		 */
		@Nullable Supplier<List<Component>> tip;

		@Nullable private List<Component> said;

		/**
		 * Carried over by id when tabs() replaces the list, so a rebuild doesn't restart a hover
		 * fade.
		 */
		private final Anim hover = new Anim(0f, 140, Ease.OUT_CUBIC);

		Tab(String id, Component title, QuestIcons.Drawable icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;
		}
	}

	private final WindowArt.Side side;
	private final Consumer<String> onPick;
	@Nullable private final Consumer<String> onAgain;

	private List<Tab> tabs = List.of();
	@Nullable private String selected;
	/** The current page on an overflowing rail. */
	private int page;
	/** The window rect, to position against. */
	private Rect window = new Rect(0, 0, 0, 0);

	/** When the first batch arrived, for the list-filling entrance. */
	private long shownAtMs;

	// Hover tracking for the tooltip delay.
	@Nullable private Tab hot;
	/**
	 * -1, 0 or 1 as from arrowAt; a change here or in hot restarts the tooltip delay.
	 */
	private int hotArrow;
	private long hotSinceMs;
	private final Anim back = new Anim(0f, 120, Ease.OUT_CUBIC);
	private final Anim forward = new Anim(0f, 120, Ease.OUT_CUBIC);

	TabStrip(WindowArt.Side side, Consumer<String> onPick, @Nullable Consumer<String> onAgain) {
		super(0, 0, 10, 10, Component.translatable("slate_quests.vanilla.tabs"));
		this.side = side;
		this.onPick = onPick;
		this.onAgain = onAgain;
		silent();
	}

	/** Position the strip along the window's edge. */
	void place(Rect windowRect) {
		this.window = windowRect;
		switch (side) {
			case ABOVE -> {
				setX(windowRect.x());
				setY(windowRect.y() - 28);
				setWidth(windowRect.w());
				setHeight(32);
			}
			case BELOW -> {
				setX(windowRect.x());
				setY(windowRect.bottom() - 4); // overlaps the window by 4 px
				setWidth(windowRect.w());
				setHeight(32);
			}
			case LEFT -> {
				setX(windowRect.x() - 28);
				setY(windowRect.y());
				setWidth(32);
				setHeight(windowRect.h());
			}
			case RIGHT -> {
				setX(windowRect.right() - 4);
				setY(windowRect.y());
				setWidth(32);
				setHeight(windowRect.h());
			}
		}
		// The window size sets the slot count, so the page can fall out of range on a resize;
		// clamp it first, then jump to the selection's page.
		page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
		turnToSelected();
	}

	/**
	 * Replace the rail's tabs, in the given order. New tabs matched by id to old ones take
	 * over their hover state; the page only jumps to the selection when the id list changed.
	 */
	void tabs(List<Tab> next) {
		List<Tab> old = this.tabs;
		// Stays true only when both lists hold the same ids in the same order; a reorder counts as
		// a change even at equal size.
		boolean same = old.size() == next.size();
		for (int i = 0; i < next.size(); i++) {
			var t = next.get(i);
			if (same && !old.get(i).id.equals(t.id)) same = false;
			for (var o : old) {
				if (o.id.equals(t.id)) {
					t.hover.snap(o.hover.get());
					break;
				}
			}
		}
		// Only the empty-to-filled change restarts the entrance animation; later refills keep the
		// old start time.
		boolean first = old.isEmpty() && !next.isEmpty();
		this.tabs = new ArrayList<>(next);
		if (first) shownAtMs = Clock.nowMs();
		page = Mth.clamp(page, 0, Math.max(0, pages() - 1));
		if (!same) turnToSelected();
	}

	/** Select a tab by id, turning to its page when the selection changed. */
	void select(@Nullable String id) {
		// True when exactly one side is null or the ids differ, so selecting the current tab again
		// keeps a page the user turned to by hand.
		boolean other = id == null ? selected != null : !id.equals(selected);
		this.selected = id;
		if (other) turnToSelected();
	}

	boolean isEmpty() {
		return tabs.isEmpty();
	}

	/**
	 * The nearest unlocked tab from the selection in {@code direction}, skipping locked tabs.
	 * A move off the edge answers {@code null}.
	 */
	@Nullable
	String neighbour(int direction) {
		// With no match at stays -1, so direction 1 starts from the first tab and direction -1
		// finds nothing.
		int at = -1;
		for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).id.equals(selected)) {
			at = i;
			break;
		}
		for (int i = at + direction; i >= 0 && i < tabs.size(); i += direction) {
			if (!tabs.get(i).locked) return tabs.get(i).id;
		}
		return null;
	}

	/**
	 * How many tabs the rail's length fits.
	 */
	private int slots() {
		// Horizontal rails add 4 px, so a tab that hangs 4 px past the window's right edge still
		// counts. For example a width of 196 with a pitch of 28 gives 200 / 28 = 7 slots.
		int length = side.horizontal() ? window.w() + 4 : window.h();
		// At least one slot, even when the rail is shorter than one pitch.
		return Math.max(1, length / side.pitch());
	}

	/** How many tabs a page holds — one fewer than the slots when an arrow takes one. */
	private int perPage() {
		// When the tabs don't fit, the last slot goes to the arrows. For example with 7 slots and
		// 10 tabs, each page holds 6 and there are 2 pages.
		return tabs.size() <= slots() ? slots() : Math.max(1, slots() - 1);
	}

	private int pages() {
		// Ceiling division; an empty list still counts as one page.
		return Math.max(1, (tabs.size() + perPage() - 1) / perPage());
	}

	/** Snap to the page holding the selection. */
	private void turnToSelected() {
		if (selected == null) return;
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).id.equals(selected)) {
				// The page holding the selection; if the selection isn't in the list, the page
				// stays as it was.
				page = i / perPage();
				return;
			}
		}
	}

	/** Slot {@code k}'s x position. */
	private int slotX(int k) {
		return switch (side) {
			case ABOVE, BELOW -> window.x() + side.pitch() * k;
			case LEFT -> window.x() - 28;
			case RIGHT -> window.right() - 4;
		};
	}

	private int slotY(int k) {
		return switch (side) {
			case ABOVE -> window.y() - 28;
			case BELOW -> window.bottom() - 4;
			case LEFT, RIGHT -> window.y() + side.pitch() * k;
		};
	}

	/** Whether slot {@code k}'s tab ends flush with the window's far edge. */
	private boolean flush(int k) {
		return side.horizontal()
				? slotX(k) + side.w == window.right()
				: slotY(k) + side.h == window.bottom();
	}

	@Nullable
	private Tab tabAt(double mx, double my) {
		int per = perPage();
		for (int k = 0; k < per; k++) {
			// Only the current page's tabs are tested, and slots past the end of the list are
			// skipped.
			int i = page * per + k;
			if (i >= tabs.size()) break;
			int x = slotX(k), y = slotY(k);
			if (mx >= x && mx < x + side.w && my >= y && my < y + side.h) return tabs.get(i);
		}
		return null;
	}

	/** The page arrows' position, in the slot after the last tab of a page. */
	private int arrowX() {
		// The arrows sit in the slot at index perPage, which is free only when the rail overflows.
		return slotX(perPage()) + (side == WindowArt.Side.RIGHT ? 5 : 1);
	}

	private int arrowY() {
		return slotY(perPage()) + (side == WindowArt.Side.BELOW ? 9 : 5);
	}

	/** -1 previous page · 1 next page · 0 anywhere else. */
	private int arrowAt(double mx, double my) {
		if (pages() <= 1) return 0;
		int x = arrowX(), y = arrowY();
		// Each arrow is 12 by 17 px, and there is a 2 px gap between the two.
		if (my < y || my >= y + 17) return 0;
		if (mx >= x && mx < x + 12) return -1;
		if (mx >= x + 14 && mx < x + 26) return 1;
		return 0;
	}

	private void turn(int by) {
		int to = Mth.clamp(page + by, 0, pages() - 1);
		if (to == page) return;
		page = to;
		SlateSounds.tick();
	}

	// ===========================
	// Input
	// ===========================

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return visible && (tabAt(mouseX, mouseY) != null || arrowAt(mouseX, mouseY) != 0);
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		// Unused — clicks are handled in mouseClicked below.
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!visible || button != 0) return false;
		int arrow = arrowAt(mouseX, mouseY);
		if (arrow != 0) {
			turn(arrow);
			return true;
		}
		Tab t = tabAt(mouseX, mouseY);
		if (t == null) return false;
		// Clicking the selected tab goes to onAgain even when that tab is locked. Clicking a
		// locked tab that isn't selected still consumes the click, but picks nothing.
		if (t.id.equals(selected)) {
			// Clicking the selected tab again.
			if (onAgain != null) onAgain.accept(t.id);
		} else if (!t.locked) {
			SlateSounds.tick();
			onPick.accept(t.id);
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (pages() <= 1 || !isMouseOver(mouseX, mouseY)) return false;
		// The mouse wheel turns pages while hovering the rail.
		turn(scrollY > 0 || scrollX > 0 ? -1 : 1);
		return true;
	}

	public ComponentPath nextFocusPath(FocusNavigationEvent event) {
		return null;
	}

	@Override
	protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY);
	}

	@Override
	protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY);
	}

	private void draw(GuiGraphics g, int mouseX, int mouseY) {
		if (tabs.isEmpty()) return;
		var t = Theme.current();
		boolean van = t.isVanilla();
		float alpha = effectiveAlpha();
		// Outside the scissor nothing counts as hovered, so clipped tabs don't highlight or show a
		// tooltip.
		boolean inside = g.containsPointInScissor(mouseX, mouseY);
		Tab over = inside ? tabAt(mouseX, mouseY) : null;
		int arrow = inside ? arrowAt(mouseX, mouseY) : 0;
		if (over != hot || arrow != hotArrow) {
			hot = over;
			hotArrow = arrow;
			hotSinceMs = Clock.nowMs();
		}

		int per = perPage(), slots = slots();
		long now = Clock.nowMs();
		float motion = t.motion();
		// Three passes: all tab art first (a later tab's shape must not paint over an
		// earlier tab's icon), then icons, then marks on top. On first show the tabs
		// slide in one after another.
		for (int pass = 0; pass < 3; pass++) {
			for (int k = 0; k < per; k++) {
			int i = page * per + k;
			if (i >= tabs.size()) break;
			Tab tab = tabs.get(i);
			boolean on = tab.id.equals(selected);
			// Each tab starts 24 ms × motion after the one before it and takes 190 ms × motion to
			// arrive. A motion of 0 or an unset start time shows every tab fully in place at once.
			float enter = motion <= 0 || shownAtMs == 0 ? 1f
					: Mth.clamp((now - shownAtMs - k * 24f * motion) / (190f * motion), 0f, 1f);
			int slide = Math.round((1f - Ease.OUT_CUBIC.apply(enter)) * 7f);
			int x = slotX(k) + (side == WindowArt.Side.LEFT ? slide : side == WindowArt.Side.RIGHT ? -slide : 0);
			int y = slotY(k) + (side == WindowArt.Side.ABOVE ? slide : side == WindowArt.Side.BELOW ? -slide : 0);
			// Opacity reaches full at two thirds of the entrance, before the slide ends.
			float tabAlpha = alpha * Math.min(1f, enter * 1.5f);

			if (pass == 0) {
				tab.hover.set(tab == over && !tab.locked && !on);
				// The tab shape depends on position: 0 for the first slot, 2 for a last slot that
				// ends flush with the window, 1 for anything else.
				int fit = k == 0 ? 0 : k == slots - 1 && flush(k) ? 2 : 1;
				WindowArt.tab(g, side, x, y, fit, on, tab.hover.get(), tabAlpha);
			} else if (pass == 1) {
				// Icons stay hidden until the tab is over half opaque.
				if (tabAlpha > 0.5f)
					tab.icon.draw(
							g,
							x + side.iconX + 8,
							y + side.iconY + 8,
							16f,
							van ? 0xFF2B2622 : on ? t.palette().text() : t.palette().textMuted());
			} else {
				marks(g, tab, x, y, on, tabAlpha);
			}
		}
			if (pass == 0) g.flush(); // keep the texture batches apart
		}

		// Page arrows at the rail's outer end.
		if (pages() > 1) {
			back.set(arrow < 0 && page > 0);
			forward.set(arrow > 0 && page < pages() - 1);
			WindowArt.pageArrow(g, arrowX(), arrowY(), false, back.get(), page > 0, alpha);
			WindowArt.pageArrow(g, arrowX() + 14, arrowY(), true, forward.get(), page < pages() - 1, alpha);
		}

		// Tooltips appear only after 350 ms on the same tab or arrow.
		if (Clock.nowMs() - hotSinceMs > 350) {
			if (over != null) {
				if (over.said == null) over.said = over.tip == null ? List.of(over.title) : over.tip.get();
				SlateTooltips.request(over.said, this);
			} else if (arrow != 0) SlateTooltips.request(
					Component.translatable("slate_quests.vanilla.tabs.page", page + 1, pages()), this);
		}
	}

	// Pixel marks painted on top of the icon, each over a 1px dark backing.
	private static final String[] BANG = {".X.", ".X.", ".X.", ".X.", "...", ".X."};
	private static final String[] LOCK = {".XXX.", "X...X", "XXXXX", "XX.XX", "XXXXX"};
	private static final String[] CHECK = {".....X", "....XX", "X..XX.", "XXXX..", ".XX..."};

	/** A small bitmap of 'X' pixels, drawn shadowed in one go — runs, not per-pixel quads. */
	private static void pixels(GuiGraphics g, String[] rows, int x, int y, int color, float alpha) {
		// The dark backing reaches one pixel past the bitmap on every side.
		int w = rows[0].length(), h = rows.length;
		g.fill(x - 1, y - 1, (int) (x + w + 1), (int) (y + h + 1), Colors.scaleAlpha(0xFF000000, alpha));
		int ink = Colors.scaleAlpha(color, alpha);
		for (int row = 0; row < h; row++) {
			String s = rows[row];
			int from = -1;
			// Runs one step past the end of the row, so a run that ends on the last character is
			// still filled.
			for (int i = 0; i <= s.length(); i++) {
				boolean lit = i < s.length() && s.charAt(i) == 'X';
				if (lit && from < 0) from = i;
				else if (!lit && from >= 0) {
					g.fill(x + from, y + row, (int) (x + i), (int) (y + row + 1), ink);
					from = -1;
				}
			}
		}
	}

	private void marks(GuiGraphics g, Tab tab, int x, int y, boolean on, float tabAlpha) {
		var t = Theme.current();
		boolean van = t.isVanilla();
		int ix = x + side.iconX, iy = y + side.iconY;
		if (!tab.locked && tab.mark == NONE) return;
		g.pose().pushPose();
		// Lifted in z so the marks draw over the icons, which were drawn in an earlier pass.
		g.pose().translate(0, 0, 200); // over the icon
		// Locked takes priority over any mark.
		if (tab.locked) {
			// Dim the icon and pin a lock on it.
			g.fill(ix - 1, iy - 1, ix + 17, iy + 17, Colors.scaleAlpha(van ? 0x90000000 : Colors.withAlpha(t.palette().bg(), 168), tabAlpha));
			pixels(g, LOCK, ix + 10, iy + 10, van ? 0xFFE0E0E0 : t.palette().textMuted(), tabAlpha);
		} else if (tab.mark == WAITING) {
			// A gentle bob while something is waiting.
			int bob = t.motion() > 0 ? Math.round(Math.abs(Mth.sin(Clock.nowMs() / 310f)) * 2f) : 0;
			pixels(g, BANG, ix + 13, iy - 3 - bob, van ? 0xFFFFFF55 : t.palette().warning(), tabAlpha);
		} else if (tab.mark == DONE) {
			pixels(g, CHECK, ix + 10, iy - 2, van ? 0xFF55FF55 : t.palette().success(), tabAlpha);
		}
		g.pose().popPose();
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		out.add(NarratedElementType.TITLE, getMessage());
	}
}
