package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.stack.EmiStack;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.team.client.TeamTrees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * The tree quick-access row: a row of circular chips, one per tree worth
 * jumping to — pinned, then the open team trees, then the last tree browsed,
 * then an "all trees" chip. Chips sit at a fixed pitch and slide to their new
 * place when the row changes; pinned chips can be dragged to reorder them.
 */
final class QuickAccess {
	/** Distance between the centres of two neighbouring chips, in pixels. */
	static final int PITCH = 26;
	/** Chip ring radius. */
	static final int RADIUS = 11;
	/** Row height: one circular chip tall. */
	static final int HEIGHT = 2 * RADIUS + 5;

	/** Where the row sits. */
	private int x;
	private int y;
	private int w;

	/** One chip, persistent across ticks so its slide and hover carry over. */
	private static final class Chip {
		/** {@code null} is the "all trees" chip. */
		@Nullable
		final TreeEntry entry;
		/** Whether this is the recents chip (drawn with a dashed ring), not the pins. */
		final boolean recent;
		/** Its slot in the row this tick; the anchor the chip slides to. */
		int slot;
		/** Eased horizontal centre so a chip slides to a new {@link #slot}. */
		final Anim at = new Anim(0f, 160, Ease.OUT_CUBIC);
		final Anim hover = new Anim(0f, 120, Ease.OUT_CUBIC);
		/** Whether {@link #at} has been placed at least once (so the first does not slide in). */
		boolean placed;

		Chip(@Nullable TreeEntry entry, boolean recent) {
			this.entry = entry;
			this.recent = recent;
		}
	}

	private final List<Chip> chips = new ArrayList<>();
	/**
	 * The chip kept per tree, so a survivor carries its slide and hover across
	 * ticks. The "all" chip has no entry, so it lives under the {@link #ALL} key.
	 */
	private final Map<Object, Chip> kept = new HashMap<>();
	private static final Object ALL = new Object();

	@Nullable
	private Chip hovered;
	/** The chip under a held press, or {@code null}. */
	@Nullable
	private Chip pressed;
	private double pressX;
	private boolean dragging;
	/** Where the drag pointer is, in screen pixels. */
	private int dragX;

	/** Whether the row would show anything at all. */
	static boolean any() {
		if (!TeamTrees.quick().isEmpty()) return true;
		TreeEntry shown = Trees.shown();
		for (TreeEntry e : Trees.store().all())
			if (e != shown || e.saved) return true;
		return false;
	}

	/** Places the row. */
	void setBounds(int x, int y, int w) {
		this.x = x;
		this.y = y;
		this.w = w;
	}

	/**
	 * Gathers the chips for this tick, best first, within the room the row was
	 * given: the leftmost pins, then the open team trees, then the recents chip,
	 * then the "all trees" chip.
	 */
	private void collect() {
		// The +3 lets a row three pixels short of a whole pitch still fit its last chip, since the
		// ring is narrower than the pitch; e.g. w = 101 gives (104)/26 = 4 chips. At least one
		// slot is kept so the "all trees" chip always has a place.
		int room = Math.max(1, (w + 3) / PITCH);
		List<TreeEntry> pinned = Trees.quick();
		TreeEntry recent = Trees.recent();
		// Pins and team trees share what is left after reserving the last slot for the "all" chip
		// and, when a recent tree exists, one more for it; with room = 4 and a recent tree,
		// forPinned is 2.
		int forPinned = Math.max(0, room - 1 - (recent != null ? 1 : 0));

		chips.clear();
		int slot = 0;
		for (int i = 0; i < pinned.size() && i < forPinned; i++) chips.add(chip(pinned.get(i), false, slot++));
		// Team trees only fill slots the pins left free, so a full set of pins pushes every team
		// tree out of the row.
		for (TreeEntry team : TeamTrees.quick())
			if (slot < forPinned) chips.add(chip(team, false, slot++));
		if (recent != null && slot < room - 1) chips.add(chip(recent, true, slot++));
		if (slot < room) chips.add(chip(null, false, slot));
		// Drops kept chips whose tree left the row this tick, so a tree that returns later starts
		// fresh instead of sliding from a stale place.
		kept.keySet().removeIf(key -> chips.stream().noneMatch(c -> (c.entry == null ? ALL : c.entry) == key));
	}

	/** The chip for {@code entry}, carried over from a previous paint or freshly made. */
	private Chip chip(@Nullable TreeEntry entry, boolean recent, int slot) {
		Object key = entry == null ? ALL : entry;
		Chip chip = kept.get(key);
		// A tree that moves between the pins and the recents slot gets a new chip, because the
		// recent flag is final and decides the ring style.
		if (chip == null || chip.recent != recent) kept.put(key, chip = new Chip(entry, recent));
		chip.slot = slot;
		return chip;
	}

	/** Screen-x of the chip at {@code slot}'s centre. */
	private int centerX(int slot) {
		return x + RADIUS + 1 + slot * PITCH;
	}

	private int centerY() {
		return y + HEIGHT / 2;
	}

	/**
	 * Advances each chip's slide toward its slot and draws the row, tracking
	 * which chip is under the cursor.
	 */
	void render(class_332 g, int mouseX, int mouseY, float delta) {
		collect();
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();
		TreeEntry shown = Trees.shown();
		int cy = centerY();
		hovered = null;
		// The slot the dragged chip is over this frame, or -1 when none is dragged.
		int dropSlot = dragging && pressed != null ? dropSlot() : -1;

		// Retarget every chip to its slot and advance each slide; then draw them,
		// the dragged one last, on top, where the cursor holds it.
		for (Chip chip : chips) {
			int slot = chip.slot;
			// While dragging, chips between the old slot and the drop slot close the
			// gap, so the gap marks where the drop will land.
			if (dropSlot >= 0 && chip != pressed && chip.entry != null && !chip.recent) {
				// Only pins shift to make the gap; the recents and "all" chips hold their slots so
				// the drop stays among the pins.
				int from = pressed.slot;
				if (from < dropSlot && slot > from && slot <= dropSlot) slot--;
				else if (from > dropSlot && slot >= dropSlot && slot < from) slot++;
			}
			// A chip seen for the first time snaps to its slot; only later retargets ease, so new
			// chips do not slide in from x = 0.
			if (!chip.placed) {
				chip.at.snap(centerX(slot));
				chip.placed = true;
			} else {
				chip.at.set(centerX(slot));
			}
		}
		for (Chip chip : chips) {
			boolean held = dragging && chip == pressed;
			// The held chip follows the pointer, clamped so its ring never leaves the row's band.
			int cx = held ? class_3532.method_15340(dragX, x + RADIUS, x + w - RADIUS) : Math.round(chip.at.get());
			// Hover is a circle test with a one-pixel margin, so the corners of the chip's square
			// do not count; nothing hovers under an open popup or during a drag.
			boolean over = !Popups.any() && !dragging
					&& (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy) <= (RADIUS + 1) * (RADIUS + 1);
			if (over) hovered = chip;
			chip.hover.set(over || held);
			float hov = chip.hover.get();
			boolean current = chip.entry != null && chip.entry == shown;
			if (held) continue; // drawn raised after the rest, so it sits on top
			draw(g, chip, cx, cy, hov, current, delta, van, p);
		}
		// The dragged chip is drawn after all others, one pixel higher and at full hover, so it
		// reads as lifted above the row.
		if (dragging && pressed != null)
			draw(g, pressed, class_3532.method_15340(dragX, x + RADIUS, x + w - RADIUS), cy - 1, 1f,
					pressed.entry == shown, delta, van, p);

		if (hovered != null) tip(hovered);
	}

	/** Draws one chip: its plate and ring track, the progress arc, the icon and its badges. */
	private void draw(class_332 g, Chip chip, int cx, int cy, float hov, boolean current, float delta,
			boolean van, Palette p) {
		// A plain plate that brightens on hover.
		int plate = van ? Colors.lerp(0xFF4A4A4A, 0xFF6A6A6A, hov) : Colors.lerp(current ? p.surfaceActive() : p.surface(), p.surfaceHover(), hov);
		SlateDraw.pixelCircle(g, cx, cy, RADIUS - 1, plate);
		int track = van ? 0xFF000000 : Colors.lerp(p.border(), p.borderStrong(), Math.max(hov, current ? 1f : 0f));

		if (chip.entry == null) {
			TreePaint.ring(g, cx, cy, RADIUS, 1f, track);
			Icons.draw(g, Icon.LIST, cx - 4, cy - 4, 8, Colors.lerp(TreePaint.muted(), TreePaint.text(), hov));
			return;
		}
		// The recents chip reads differently from the pins: a dashed ring.
		float fraction = Trees.fraction(chip.entry);
		// A negative fraction marks a tree whose progress cannot be read; it gets no progress arc
		// and a dimmed icon.
		boolean unreadable = fraction < 0f;
		if (chip.recent) TreePaint.ringDashes(g, cx, cy, RADIUS, 2, 2, 0f, track);
		else TreePaint.ring(g, cx, cy, RADIUS, 1f, track);
		if (fraction > 0f) TreePaint.ring(g, cx, cy, RADIUS, fraction, fraction >= 1f ? TreePaint.success() : TreePaint.accent());
		EmiStack icon = chip.entry.icon();
		if (icon != null) icon.render(g, cx - 8, cy - 8, delta, 1);

		// Badges and the dimming plate are pushed forward in depth so they draw over the item
		// icon, which renders at its own depth.
		g.method_51448().method_22903();
		g.method_51448().method_46416(0, 0, 260);
		// An unreadable tree's item is dimmed under a translucent plate.
		if (unreadable) SlateDraw.pixelCircle(g, cx, cy, RADIUS - 1, Colors.withAlpha(TreePaint.ground(), 168));
		// A corner badge marks the recents chip (a clock) or a finished tree (a tick).
		int bx = cx + RADIUS - 3, by = cy + RADIUS - 3;
		if (chip.recent) TreePaint.badge(g, bx, by, TreePaint.muted(), TreePaint.CLOCK_SMALL, 1f);
		else if (fraction >= 1f) TreePaint.badge(g, bx, by, TreePaint.success(), TreePaint.TICK_SMALL, 1f);
		g.method_51448().method_22909();
		// Team trees carry their mark on top of the chip.
		if (TeamTrees.isTeam(chip.entry)) TeamTrees.mark(g, cx, cy, RADIUS);
		// An underline marks the open tree.
		if (current) g.method_25294(cx - 3, cy + RADIUS + 2, cx + 4, cy + RADIUS + 3, TreePaint.accent());
	}

	private void tip(Chip chip) {
		List<class_2561> lines = new ArrayList<>();
		if (chip.entry == null) {
			lines.add(class_2561.method_43471("slate_crafting.tree.quick.all"));
		} else {
			lines.add(chip.entry.name());
			float fraction = Trees.fraction(chip.entry);
			TreeSession s = chip.entry.session();
			// A missing session is treated as unknown too, so the progress line never reads from a
			// null session.
			if (fraction < 0f || s == null) {
				lines.add(class_2561.method_43471("slate_crafting.tree.quick.unknown")
						.method_27694(st -> st.method_36139(TreePaint.warning() & 0x00FFFFFF)));
			} else {
				lines.add((s.complete() ? class_2561.method_43471("slate_crafting.tree.quick.done")
						: TreeTips.counted("slate_crafting.tree.quick.progress", s.steps(), Math.round(fraction * 100),
								s.stepsDone(), s.steps())).method_27694(st ->
								st.method_36139((s.complete() ? TreePaint.success() : TreePaint.muted()) & 0x00FFFFFF)));
			}
			lines.add(class_2561.method_43471(chip.recent ? "slate_crafting.tree.quick.recent"
					: "slate_crafting.tree.quick.keys").method_27694(st -> st.method_36139(TreePaint.dim() & 0x00FFFFFF)));
			TeamTrees.tip(chip.entry, lines);
		}
		SlateTooltips.request(lines, null);
	}

	/**
	 * The slot the dragged chip would drop into, among the reorderable pins
	 * (recents and team trees stay out of the way), by where the pointer sits.
	 */
	private int dropSlot() {
		// Pins come first in the row, so the reorderable ones occupy the first slots.
		int pinned = 0;
		for (Chip chip : chips)
			if (chip.entry != null && !chip.recent && !TeamTrees.isTeam(chip.entry)) pinned++;
		// The pointer's offset from slot 0's centre is rounded to the nearest slot and clamped to
		// the pins, so the drop never lands among team, recent or "all" chips; e.g. 40 px past
		// slot 0 with PITCH 26 rounds to slot 2.
		return class_3532.method_15340(Math.round((dragX - x - RADIUS - 1) / (float) PITCH), 0, Math.max(0, pinned - 1));
	}

	/** Whether the cursor is over the row band. */
	boolean contains(double mx, double my) {
		return mx >= x && mx < x + w && my >= y && my < y + HEIGHT;
	}

	/** Arms a chip press, so a drag can later move it; opens the menu on a right-click. */
	boolean mouseClicked(double mx, double my, int button) {
		if (!contains(mx, my)) return false;
		Chip chip = hovered;
		// A press in the gaps between chips is still consumed so it does not reach whatever lies
		// under the row.
		if (chip == null) return true; // swallow the band between chips

		if (button == 1) {
			if (TeamTrees.isTeam(chip.entry)) TeamTrees.menu(chip.entry, mx, my);
			else if (chip.entry != null) TreeMenus.entry(chip.entry, mx, my);
			return true;
		}
		// Buttons other than left and right fall through to other handlers.
		if (button != 0) return false;
		pressed = chip;
		pressX = mx;
		dragging = false;
		return true;
	}

	/** Drags the pressed chip once the pointer moves far enough off its start. */
	boolean mouseDragged(double mx, double my) {
		if (pressed == null) return false;
		// Only saved pins can be dragged, and only after moving more than 4 px, so a slightly
		// shaky click still opens the tree.
		if (!dragging && pressed.entry != null && !pressed.recent && !TeamTrees.isTeam(pressed.entry)
				&& Math.abs(mx - pressX) > 4) dragging = true;
		dragX = (int) mx;
		return dragging;
	}

	/** On release: reorders a dragged pin, or opens a plain click's target. */
	boolean mouseReleased(double mx, double my, int button) {
		Chip chip = pressed;
		if (chip == null || button != 0) return false;
		pressed = null;
		if (dragging) {
			dragging = false;
			if (chip.entry != null) {
				dragX = (int) mx;
				// The drop slot is taken from the release point, not the last drag event, so a
				// release without a final move lands where the pointer is.
				Trees.store().move(chip.entry, dropSlot());
				Trees.store().save();
				// The chip snaps to where it was let go, then eases from there to its new slot on
				// the next paint instead of jumping back to its old one.
				chip.at.snap(class_3532.method_15340(dragX, x + RADIUS, x + w - RADIUS));
				SlateSounds.tick();
			}
			return true;
		}
		if (chip.entry == null) {
			SlateSounds.click();
			SavedTreesPopup.open(centerX(chip.slot) - RADIUS, y + HEIGHT);
		} else if (TeamTrees.isTeam(chip.entry)) {
			if (TeamTrees.open(chip.entry)) SlateSounds.click();
		} else if (chip.entry != Trees.shown() && Trees.show(chip.entry)) {
			SlateSounds.click();
		}
		return true;
	}

	/** The centre of the chip at {@code slot}, in screen pixels. */
	int[] placeOf(int slot) {
		return new int[] {centerX(slot), centerY()};
	}

	/** Clears held chip state when the row is hidden. */
	void hidden() {
		// Clears the press too, so a release that arrives after the row hides neither reorders nor
		// opens anything.
		hovered = null;
		pressed = null;
		dragging = false;
	}
}
