/*
 * A panel that lays itself out in a room a screen offers, then draws a header of icon buttons, a
 * progress bar, an optional quick-access row, the tree view and a batch footer, and routes mouse
 * and key input to those parts. The open state lives in Trees.store(). layout() records the
 * offered room and screen and computes bounds, which render and most input handlers read, so a
 * closed or cramped dock gets Bounds.EMPTY and stays inert. footer() stores batchX, batchW and
 * footY as it draws, so the batch count can only be clicked or scrolled after a render. Button
 * positions and their field_22764 flags are rewritten on every render, and mouseClicked offers a
 * click to the buttons first, then the quick row, the count and the view.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.EmiRenderHelper;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.input.EmiInput;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.screen.RecipeScreen;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.look.Look;
import dev.galvimex.slate.crafting.look.SidebarLook;
import dev.galvimex.slate.crafting.team.client.TeamTrees;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/** The tree dock: a panel showing the active tree inside the room a screen offers. */
final class TreeDock implements TreeDockSeam.Dock, TreeView.Host {

	/**
	 * The only instance, since the constructor is private, so every screen hosting the dock shares
	 * this object's layout and input state.
	 */
	static final TreeDock INSTANCE = new TreeDock();

	/** Below this width the dock is not laid out. */
	private static final int MIN_WIDTH = 78;
	/**
	 * Upper bound on the dock's width, used both when laying out and when reserving space.
	 */
	private static final int MAX_WIDTH = 320;
	/**
	 * Inset from the room's left edge and from the panel top to the header; widthFor and reserve
	 * also subtract it.
	 */
	private static final int MARGIN = 3;
	/**
	 * Used as the top of the laid-out column and as the inner padding on each side of the content.
	 */
	private static final int PAD = 4;
	/** The gap kept between the dock and whatever it sits beside. */
	private static final int BESIDE = 8;
	/** Space kept clear at the bottom of the screen. */
	private static final int FOOT_CLEAR = 25;
	/**
	 * Height of the title row; render advances past it before drawing the progress bar.
	 */
	private static final int HEADER = 20;
	/**
	 * Height of the batch row, which render places FOOTER + 2 above the panel's bottom edge.
	 */
	private static final int FOOTER = 19;

	private final TreeView view = new TreeView(this);
	private final QuickAccess quick = new QuickAccess();

	/**
	 * Result of the last layout, or Bounds.EMPTY when the dock is closed or did not fit; render,
	 * hovered, the mouse handlers and keyPressed all check it first.
	 */
	private Bounds bounds = Bounds.EMPTY;
	/** The room offered by the last layout. */
	private @Nullable Bounds room;
	/** The screen that offered {@link #room}. */
	private @Nullable class_437 roomOf;
	/**
	 * Slide-in progress: render clamps it to 0..1, shifts the panel up to 10 pixels left while it
	 * is below 1, and draws only the panel until it reaches 0.6.
	 */
	private final Anim shown = new Anim(1.0F, 180, Ease.OUT_CUBIC);
	/** The dock is where the keyboard goes when the mouse has not said otherwise. */
	private boolean focused;
	/**
	 * Whether the last press landed inside, so mouseReleased can also consume the matching left or
	 * right release.
	 */
	private boolean pressedInside;

	/* --- the header's icon buttons ---------------------------------------------------------- */

	private final SlateIconButton foldButton = button(Icon.SELECTION, () -> {
		TreeSession s = Trees.active();
		if (s != null) TreeView.foldMode(s, !s.foldMode);
	});
	private final SlateIconButton keepButton = button(Icon.BOOKMARK, () -> {
		TreeEntry e = Trees.shown();
		if (e != null) Trees.save(e, !e.saved);
	});
	private final SlateIconButton plannerButton = button(Icon.FULLSCREEN, TreeActions::openPlanner);
	private final SlateIconButton moreButton = button(Icon.DOTS, () -> {
		TreeSession s = Trees.active();
		if (s != null) TreeMenus.tree(s, moreX(), moreY(), false);
	});

	/* --- the footer's batch buttons, and the team button ------------------------------------ */

	private final SlateIconButton lessButton = button(Icon.MINUS, () -> batches(-1));
	private final SlateIconButton moreBatchesButton = button(Icon.PLUS, () -> batches(1));
	/**
	 * header shows this button only when TeamTrees.sync accepts it and the column is at least 150
	 * wide.
	 */
	private final SlateIconButton teamButton = TeamTrees.button(16);

	/**
	 * This order is the order in which mouseClicked offers a click; mouseReleased passes every
	 * release to all of them.
	 */
	private final List<SlateIconButton> buttons =
			List.of(foldButton, keepButton, plannerButton, moreButton, lessButton,
					moreBatchesButton, teamButton);

	/**
	 * Builds a 16-wide button at the origin; place() in header or footer gives it real coordinates
	 * later.
	 */
	private static SlateIconButton button(Icon icon, Runnable press) {
		SlateIconButton b = new SlateIconButton(0, 0, 16, icon, class_2561.method_43473(), press);
		// Hidden until the layout places it.
		b.field_22764 = false;
		return b;
	}

	/**
	 * Only these four get fixed tips here; fold and keep are handed to TreeChrome on each header
	 * pass instead.
	 */
	private TreeDock() {
		plannerButton.tip(class_2561.method_43471("slate_crafting.tree.planner"));
		moreButton.tip(class_2561.method_43471("slate_crafting.tree.more"));
		lessButton.tip(class_2561.method_43471("slate_crafting.tree.batches.less"));
		moreBatchesButton.tip(class_2561.method_43471("slate_crafting.tree.batches.more"));
	}

	/** Under the more-button's own square. */
	private int moreX() { return moreButton.method_46426(); }
	private int moreY() { return moreButton.method_46427() + moreButton.method_25364() + 1; }

	// --- the toggle ------------------------------------------------------------------------

	@Override
	public boolean isOpen() { return Trees.store().dockOpen; }

	/**
	 * Does nothing when already open. Snapping shown to 0 and then setting it to 1 restarts the
	 * slide-in, and changed() tells EMI's screen manager so the next layout makes room.
	 */
	void open() {
		if (isOpen()) return;
		Trees.store().dockOpen = true;
		Trees.store().touch();
		shown.snap(0F);
		shown.set(1F);
		TreeDockSeam.changed();
	}

	/**
	 * Clearing focused stops keyPressed from routing keys to the tree until a later click lands
	 * inside.
	 */
	void close() {
		if (!isOpen()) return;
		Trees.store().dockOpen = false;
		Trees.store().touch();
		focused = false;
		TreeDockSeam.changed();
	}

	/** True when the last measurement on the current screen left a column that clears the minimum width. */
	boolean fits() {
		// Comparing roomOf with the current screen rejects a room that was measured on an earlier
		// screen.
		return room != null && roomOf == class_310.method_1551().field_1755
				&& widthFor(room) >= MIN_WIDTH;
	}

	/**
	 * Open with bounds closes. Closed with a fitting room, or before any layout, opens. Closed on
	 * a too-narrow screen opens the planner, and so does an open dock whose last layout left no
	 * bounds.
	 */
	@Override
	public void buttonPressed() {
		SlateSounds.click();
		if (isOpen() && !bounds.empty()) {
			close();
			return;
		}
		// Where the dock cannot fit, the planner opens instead.
		if (!isOpen() && (fits() || room == null)) open();
		else TreeActions.openPlanner();
	}

	/** The configured width, clamped, and never wider than the room leaves after the margin
	 *  and the gap. */
	private static int widthFor(Bounds room) {
		// A dockWidth of 0 or less means MAX_WIDTH. The result then loses MARGIN + BESIDE = 11
		// from the room: for example, a wanted 200 in a 150-wide room gives 139.
		int set = TreeConfig.get().dockWidth;
		int cap = MAX_WIDTH;
		int want = set > 0 ? class_3532.method_15340(set, MIN_WIDTH, cap) : cap;
		return Math.min(want, room.width() - MARGIN - BESIDE);
	}

	// --- layout (TreeDockSeam.Dock) ----------------------------------------------------------

	@Override
	public Bounds layout(class_437 screen, Bounds room, List<Bounds> exclusion) {
		// The room and screen are stored before the open check so that fits() can judge a closed
		// dock when its button is pressed. Clearing bounds first means a failed layout leaves
		// nothing to draw or click.
		this.room = room;
		this.roomOf = screen;
		bounds = Bounds.EMPTY;
		if (!isOpen()) return Bounds.EMPTY;

		int x = room.x() + MARGIN;
		int width = widthFor(room);
		int top = PAD;
		int bottom = SidebarLook.shownHeight(screen.field_22790) - FOOT_CLEAR;

		// Each exclusion area the dock overlaps either narrows it or cuts off its top or bottom,
		// whichever keeps more area; narrowing wins ties.
		for (Bounds area : exclusion) {
			// An area lying wholly right of, left of, below or above the current column does not
			// touch it and is skipped.
			if (area.empty() || area.x() >= x + width || area.right() <= x
					|| area.y() >= bottom || area.bottom() <= top) {
				continue;
			}
			// narrow is the width left if the dock stops BESIDE short of the area. When the area
			// starts near x it falls below MIN_WIDTH or goes negative, keptNarrow becomes -1, and
			// cutting always wins.
			int narrow = Math.min(width, area.x() - x - BESIDE);
			// An area whose middle lies below half of field_22790 pulls the bottom up to 2 above
			// it; otherwise the top is pushed to 2 below it.
			boolean low = area.y() + area.height() / 2 > screen.field_22790 / 2;
			int cutTop = low ? top : Math.max(top, area.bottom() + 2);
			int cutBottom = low ? Math.min(bottom, area.y() - 2) : bottom;
			long keptNarrow = narrow >= MIN_WIDTH ? (long) narrow * (bottom - top) : -1L;
			long keptCut = (long) width * Math.max(0, cutBottom - cutTop);
			// Example: width 200, top 4, bottom 200, and an area starting 150 past x spanning y 10
			// to 60 on a field_22790 of 240. Its middle, 35, is in the upper half, so cutTop is
			// 62. narrow is 142, and 142 × 196 = 27832 beats 200 × 138 = 27600, so the dock
			// narrows to 142. Each area is checked against the column the earlier ones left.
			if (keptNarrow >= keptCut) {
				width = narrow;
			} else {
				top = cutTop;
				bottom = cutBottom;
			}
		}
		// After all areas are applied, a column under MIN_WIDTH or shorter than 80 is dropped.
		if (width < MIN_WIDTH || bottom - top < 80) return Bounds.EMPTY;

		bounds = new Bounds(x, top, width, bottom - top);
		return bounds;
	}

	/**
	 * The threshold 89 equals MIN_WIDTH + MARGIN + BESIDE. With a field_22789 of 300, left is 300
	 * − 176 − 44 = 80, so nothing is reserved. Otherwise the reservation covers the wanted width
	 * plus margin and gap, capped at left.
	 */
	@Override
	public int reserve(class_437 screen) {
		if (!isOpen()) return 0;
		int set = TreeConfig.get().dockWidth;
		int wanted = set > 0
				? class_3532.method_15340(set, MIN_WIDTH, MAX_WIDTH)
				: class_3532.method_15340(Math.round(screen.field_22789 * 0.3F), 132, MAX_WIDTH);
		int left = screen.field_22789 - 176 - 44;
		if (left < 89) return 0;
		return Math.min(wanted + MARGIN + BESIDE, left);
	}

	// --- render ------------------------------------------------------------------------------

	@Override
	public void render(EmiDrawContext ctx, int mouseX, int mouseY, float delta) {
		// Nothing is drawn when the last layout gave no bounds.
		if (bounds.empty()) return;
		class_332 g = ctx.raw();
		// A null session switches the body to the empty message and hides every button.
		TreeSession s = Trees.sync();
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();

		float a = class_3532.method_15363(shown.get(), 0F, 1F);
		int bx = bounds.x() - Math.round((1F - a) * 10F);
		int by = bounds.y();
		int bw = bounds.width();
		int bh = bounds.height();

		// When Look.plate reports false, SlateDraw.floatingPanel draws the background instead,
		// given the current a.
		if (!Look.plate(g, bx, by, bw, bh)) SlateDraw.floatingPanel(g, bx, by, bw, bh, a);
		// This return comes before enterPanel, so there is nothing to undo.
		if (a < 0.6F) return; // only the panel is drawn early in the animation

		// The try/finally pairs exitPanel with enterPanel, including on the early return for a
		// missing session.
		Theme.enterPanel();
		try {
			int ix = bx + PAD;
			int iw = bw - PAD * 2;
			int top = by + MARGIN;

			// Header: title and buttons.
			header(g, s, ix, top, iw, mouseX, mouseY, delta);
			top += HEADER;

			// With no session only a 1-pixel track line is drawn. Otherwise the bar shows
			// s.fraction(), 1 high in the vanilla theme and 2 otherwise, in the success color once
			// complete.
			int track = van ? 0x60FFFFFF : p.border();
			if (s == null) {
				g.method_25294(ix, top, ix + iw, top + 1, track);
			} else {
				TreePaint.bar(g, ix, top, iw, van ? 1 : 2, s.fraction(), track,
						s.complete() ? TreePaint.success() : TreePaint.accent());
			}
			top += 4;

			// When shown, the quick-access row takes 28 pixels above the view.
			if (QuickAccess.any()) {
				quick.setBounds(ix, top, iw);
				quick.render(g, mouseX, mouseY, delta);
				top += 28;
			} else {
				quick.hidden();
			}

			// foot is the separator line's y; the footer row starts 2 below it.
			int foot = by + bh - FOOTER - 2;
			if (s == null) {
				view.render(g, null, mouseX, mouseY, delta);
				empty(g, ix, top, iw, foot - top);
				// Flagging the buttons off keeps mouseClicked, which skips unflagged buttons, from
				// hitting them at positions left from an earlier frame.
				for (SlateIconButton b : buttons) b.field_22764 = false;
				return;
			}

			// The view spans the panel inset by 1 on each side, from below the quick row down to
			// foot.
			view.setBounds(bx + 1, top, bw - 2, foot - top);
			view.render(g, s, mouseX, mouseY, delta);

			g.method_25294(ix, foot, ix + iw, foot + 1, van ? 0x40FFFFFF : p.border());
			footer(g, s, ix, foot + 2, iw, mouseX, mouseY, delta);
		} finally {
			Theme.exitPanel();
		}
	}

	private void header(class_332 g, @Nullable TreeSession s, int x, int y, int w,
			int mouseX, int mouseY, float delta) {
		Theme t = Theme.current();
		boolean van = t.isVanilla();

		// The buttons are placed from the right; below 140 the planner and keep buttons drop
		// out, and the title takes whatever is left.
		int right = x + w;
		// Each place() returns the next right edge, so the buttons stack leftwards in the order
		// more, planner, keep, team, fold. At w 130 only more and fold appear; at 145, planner and
		// keep (with a shown entry) are added, but team still needs 150.
		if (s != null) {
			boolean narrow = w < 140;
			TreeEntry entry = Trees.shown();
			right = place(moreButton, right, y + 2, true);
			if (!narrow) right = place(plannerButton, right, y + 2, true);
			else plannerButton.field_22764 = false;
			if (!narrow && entry != null) {
				// field_22763 follows entry.writable().
				keepButton.field_22763 = entry.writable();
				TreeChrome.keep(keepButton, entry);
				right = place(keepButton, right, y + 2, true);
			} else {
				keepButton.field_22764 = false;
			}
			if (w >= 150 && TeamTrees.sync(teamButton))
				right = place(teamButton, right, y + 2, true);
			else teamButton.field_22764 = false;
			TreeChrome.foldMode(foldButton, s);
			right = place(foldButton, right, y + 2, true);

			// Drawing waits until every position is set; the buttons left unflagged are skipped.
			moreButton.method_25394(g, mouseX, mouseY, delta);
			if (plannerButton.field_22764) plannerButton.method_25394(g, mouseX, mouseY, delta);
			if (keepButton.field_22764) keepButton.method_25394(g, mouseX, mouseY, delta);
			if (teamButton.field_22764) teamButton.method_25394(g, mouseX, mouseY, delta);
			foldButton.method_25394(g, mouseX, mouseY, delta);
		}

		// Without a session no buttons are placed, so right stays x + w and the fixed title gets
		// the whole row.
		class_2561 title = Fonts.heading(s == null
				? class_2561.method_43471("slate_crafting.tree.title") : s.displayName());
		// The title stops 4 pixels short of the leftmost placed button.
		var shownTitle = SlateDraw.truncate(title, right - x - 4);
		g.method_51430(SlateDraw.font(), shownTitle, x + 1, SlateDraw.textY(y, HEADER),
				van ? 0xFFFFFFFF : t.text(), van);
	}

	/**
	 * Puts b's right edge at right and sets field_22764 from visible; the returned edge leaves a
	 * 1-pixel gap for the next button.
	 */
	private static int place(SlateIconButton b, int right, int y, boolean visible) {
		b.field_22764 = visible;
		b.method_46421(right - b.method_25368());
		b.method_46419(y);
		return right - b.method_25368() - 1;
	}

	/**
	 * Requires a non-null session; render calls it only after its null check.
	 */
	private void footer(class_332 g, TreeSession s, int x, int y, int w,
			int mouseX, int mouseY, float delta) {
		Theme t = Theme.current();
		boolean van = t.isVanilla();

		// Minus, the batch count, plus; the step status is right-aligned where it fits.
		lessButton.field_22763 = s.tree.batches > 1L;
		place(lessButton, x + 16, y, true);
		String count = "x" + s.tree.batches;
		// batchX, batchW and footY let mouseClicked and mouseScrolled hit-test the count exactly
		// where it was last drawn.
		batchW = Math.max(14, SlateDraw.width(count) + 6);
		batchX = x + 17;
		footY = y;
		place(moreBatchesButton, batchX + batchW + 16, y, true);

		// While a popup is open the count neither highlights nor shows its tooltip.
		boolean overCount = mouseX >= batchX && mouseX < batchX + batchW
				&& mouseY >= y && mouseY < y + 16 && !Popups.any();
		int countColor = overCount ? TreePaint.accent() : TreePaint.text();
		g.method_51433(SlateDraw.font(), count,
				batchX + (batchW - SlateDraw.width(count)) / 2, y + 4, countColor, van);

		lessButton.method_25394(g, mouseX, mouseY, delta);
		moreBatchesButton.method_25394(g, mouseX, mouseY, delta);
		// The second tooltip line uses dim() with its top byte masked off.
		if (overCount) SlateTooltips.request(List.of(
				class_2561.method_43469("slate_crafting.tree.batches", s.tree.batches),
				class_2561.method_43471("slate_crafting.tree.batches.tip")
						.method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF))), null);

		// The status area starts 6 pixels right of the plus button's right edge.
		int left = batchX + batchW + 18 + 4;
		class_2561 state;
		int color;
		// The status shows done when complete, the ready count when any steps are ready, and
		// otherwise a counted steps message.
		if (s.complete()) {
			state = class_2561.method_43471("slate_crafting.tree.state.done");
			color = TreePaint.success();
		} else if (s.stepsReady() > 0) {
			state = class_2561.method_43469("slate_crafting.tree.state.ready", s.stepsReady());
			color = van ? 0xFFFFFF55 : TreePaint.accent();
		} else {
			state = TreeTips.counted("slate_crafting.tree.state.steps",
					s.steps(), s.stepsDone(), s.steps());
			color = TreePaint.muted();
		}
		// A status too wide for its space falls back to done/total; if even that does not fit,
		// nothing is drawn.
		if (SlateDraw.width(state) > x + w - left) {
			state = class_2561.method_43470(s.stepsDone() + "/" + s.steps());
		}
		if (SlateDraw.width(state) <= x + w - left) {
			g.method_51439(SlateDraw.font(), state, x + w - SlateDraw.width(state),
					y + 4, color, van);
		}
	}

	/**
	 * These stay 0 until the first footer pass and are not updated while there is no session.
	 */
	private int batchX;
	private int batchW;
	private int footY;

	/**
	 * Centers a 16-pixel icon and the wrapped lines vertically: height 20 plus 10 per line, never
	 * closer than 4 to the top. With h 100 and two lines, the icon sits 30 below y and the text
	 * starts at y + 52.
	 */
	private void empty(class_332 g, int x, int y, int w, int h) {
		boolean van = Theme.current().isVanilla();
		// The message is wrapped to the column rather than clipped.
		List<class_5481> lines = new ArrayList<>(
				SlateDraw.font().method_1728(class_2561.method_43471(QuickAccess.any()
						? "slate_crafting.tree.empty" : "slate_crafting.tree.empty.none"),
						Math.max(40, w - 8)));
		int total = 20 + lines.size() * 10;
		int ty = y + Math.max(4, (h - total) / 2);
		Icons.draw(g, Icon.LAN, x + w / 2 - 8, ty, 16, TreePaint.dim());
		ty += 22;
		for (var line : lines) {
			g.method_51430(SlateDraw.font(), line, x + (w - SlateDraw.width(line)) / 2,
					ty, TreePaint.muted(), van);
			ty += 10;
		}
	}

	// --- hover, tooltip, interaction ----------------------------------------------------

	void tooltip(class_437 screen, class_332 g, int mouseX, int mouseY) {
		// Each guard returns early: no bounds, a screen other than the one laid out, a closed
		// dock, an open popup, or the seam holding no bounds.
		if (bounds.empty() || screen != roomOf || !isOpen() || Popups.any() || TreeDockSeam.bounds().empty()) return;
		// Only class_465 and RecipeScreen screens get dock tooltips; a class_465 is also skipped
		// depending on method_34255() of its method_17577().
		if (!(screen instanceof class_465) && !(screen instanceof RecipeScreen)) return;
		if (screen instanceof class_465<?> container
				&& !container.method_17577().method_34255().method_7960()) return;
		// No tooltip while EMI has a dragged stack or reports itself disabled.
		if (!EmiScreenManager.draggedStack.isEmpty() || EmiScreenManager.isDisabled()) return;
		List<class_5684> tip =
				view.contains(mouseX, mouseY) ? view.tooltip() : null;
		if (tip != null && !tip.isEmpty())
			EmiRenderHelper.drawTooltip(screen, EmiDrawContext.wrap(g), tip, mouseX, mouseY);
	}

	/**
	 * Half-open test: the right and bottom edges count as outside, and empty bounds contain
	 * nothing.
	 */
	private boolean inside(double mx, double my) {
		return !bounds.empty()
				&& mx >= bounds.x() && mx < bounds.right()
				&& my >= bounds.y() && my < bounds.bottom();
	}

	/**
	 * A stack is reported only when the point is both inside the dock and inside the view's area.
	 */
	@Override
	public EmiStackInteraction hovered(int mouseX, int mouseY) {
		return inside(mouseX, mouseY) && view.contains(mouseX, mouseY)
				? view.hoveredStack() : EmiStackInteraction.EMPTY;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Every click updates focus: a click inside focuses the dock, a click outside unfocuses it
		// and is not consumed.
		pressedInside = inside(mouseX, mouseY);
		focused = pressedInside;
		if (!pressedInside) return false;

		// the buttons get the clicks first
		for (SlateIconButton b : buttons) {
			if (b.field_22764 && b.method_25402(mouseX, mouseY, button)) return true;
		}
		if (QuickAccess.any() && quick.mouseClicked(mouseX, mouseY, button)) return true;

		// clicking the batch count sets it to the ideal batch
		TreeSession s = Trees.active();
		// Only a left click on the 16-high count box counts, tested against the positions footer
		// last stored.
		if (s != null && button == 0 && mouseX >= batchX && mouseX < batchX + batchW
				&& mouseY >= footY && mouseY < footY + 16) {
			s.batches(s.tree.cost.getIdealBatch(s.tree.goal, 1L, 1L));
			SlateSounds.click();
			return true;
		}

		if (view.mouseClicked(mouseX, mouseY, button)) return true;

		// left and right clicks inside the dock are consumed even when nothing took them
		return button == 0 || button == 1;
	}

	/**
	 * Every button, the quick row and the view see each release. Using |= rather than || keeps
	 * view.mouseReleased running even when quick took the release.
	 */
	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		for (SlateIconButton b : buttons) b.method_25406(mouseX, mouseY, button);
		boolean taken = quick.mouseReleased(mouseX, mouseY, button);
		taken |= view.mouseReleased(mouseX, mouseY, button);
		// A left or right release is consumed when its press began inside, even if it ends
		// outside.
		boolean was = pressedInside && (button == 0 || button == 1);
		pressedInside = false;
		return taken || was;
	}

	/**
	 * Not gated by inside, so a drag begun in the quick row or the view continues past the dock's
	 * edge; quick gets first claim.
	 */
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (quick.mouseDragged(mouseX, mouseY)) return true;
		return view.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
		if (!inside(mouseX, mouseY)) return false;
		TreeSession s = Trees.active();
		// scrolling over the footer changes the batch count
		if (s != null && mouseY >= footY - 2) {
			long step = (long) Math.signum(amount) * (EmiInput.isShiftDown() ? 16 : 1);
			if (step != 0) s.batches(s.tree.batches == 1 && step > 1 ? step : s.tree.batches + step);
			return true;
		}
		// Any scroll inside the dock is consumed, whether or not the view used it.
		view.mouseScrolled(mouseX, mouseY, amount);
		return true;
	}

	/** Steps the batch count; with shift held, by 16 at a time. */
	private void batches(int by) {
		TreeSession s = Trees.active();
		// There is no jump from 1 here: shift-plus at 1 gives 17. How values below 1 are handled
		// is left to s.batches.
		if (s != null) s.batches(s.tree.batches + (long) by * (EmiInput.isShiftDown() ? 16 : 1));
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// the dock key toggles the dock when no shift, control or alt is held
		int key = TreeConfig.get().dockKey;
		// A dockKey of 0 or less turns the toggle off entirely.
		if (key > 0 && keyCode == key && (modifiers & 7) == 0) {
			buttonPressed();
			return true; // consumed even where the dock cannot open
		}
		// Other keys need laid-out bounds and an open dock.
		if (bounds.empty() || !isOpen()) return false;
		// other keys go to the tree while the mouse is over the dock or it has focus
		boolean over = inside(EmiScreenManager.lastMouseX, EmiScreenManager.lastMouseY);
		if (!over && !focused) return false;
		return view.keyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * Typed characters are never consumed.
	 */
	@Override
	public boolean charTyped(char chr, int modifiers) { return false; }

	// --- TreeView.Host ------------------------------------------------------------------

	@Override
	public void chosen(TreeSession session, TreeNode node) {
		// on the recipe screen, a chosen node with a recipe shows that recipe
		if (class_310.method_1551().field_1755 instanceof RecipeScreen && node.recipe() != null)
			TreeActions.showRecipe(node);
	}

	// --- the rest of the surface ---------------------------------------------------------

	TreeView view() { return view; }

	QuickAccess quick() { return quick; }

	/**
	 * The last layout's result, Bounds.EMPTY when the dock is closed or cramped.
	 */
	Bounds bounds() { return bounds; }
}
