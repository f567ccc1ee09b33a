/*
 * Draws a crafting plan as a scrolling, animated list of rows and turns mouse and key input into
 * actions on a tree session. Each frame, render hands off to draw, which syncs the session's row
 * list into Line objects keyed by row id and carries their animation state over. Draw then sizes
 * the indent, moves each line along its slide and fade, collects the lines in sight and works out
 * hover and the fold preview. It paints rails, island brackets, row chrome, item stacks and a
 * raised overlay inside a clip, then the scrollbar. The input handlers read the hovered line and
 * zone from the last frame and write selection, folds, fold mode and island picks back to the
 * session, or call the crafting and menu helpers.
 */
package dev.galvimex.slate.crafting.tree;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.input.EmiInput;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The plan, drawn. A single flattened row list feeds a single placement pass
 * that animates rows between list positions; drawing walks only the lines in
 * sight, never the whole tree.
 */
public final class TreeView {

	/**
	 * Told when a step row is picked, whether by a click, by arrow keys or by an Enter that did
	 * not craft; the default does nothing.
	 */
	public interface Host {

		/** A node was chosen. */
		default void chosen(TreeSession session, TreeNode node) {
		}
	}

	/**
	 * Height of a plain row in pixels; an island row that carries a raw line adds RAW_LINE, for 31
	 * in all.
	 */
	static final int ROW = 20;
	/**
	 * Side of the square plate that holds a row's item, drawn right after the caret slot.
	 */
	static final int PLATE = 18;
	/**
	 * Width of the caret slot that sits between a row's indent and its plate.
	 */
	static final int CARET = 8;

	/**
	 * Largest indent per depth level; measure shrinks it to fit the width, down to a floor of 4.
	 */
	static final int STEP = 12;
	/**
	 * Width of one island bracket lane in the left gutter.
	 */
	static final int LANE = 6;
	/**
	 * Extra gutter width for the fold handles while fold mode is on.
	 */
	static final int HANDLES = 10;

	private static final int RAW_LINE = 11;
	/**
	 * Narrowest room in which a name is still drawn; measure also keeps this much free past the
	 * deepest plate.
	 */
	private static final int NAME_ROOM = 34;

	/**
	 * Durations in milliseconds. MOVE_MS, LIT_MS, TICK_MS and BURST_MS pass through the theme's ms
	 * scaling where they are read; SHAKE_MS and the two Anim fields use their raw value.
	 */
	private static final int MOVE_MS = 150;
	private static final int LIT_MS = 900;
	private static final int TICK_MS = 240;
	private static final int SHAKE_MS = 320;
	private static final int BURST_MS = 1300;

	private final Host host;
	/**
	 * View bounds from setBounds; every layout helper and hit test reads them.
	 */
	private int x;
	private int y;
	private int w;
	private int h;

	/**
	 * The session last synced; it is compared by identity to detect a switch.
	 */
	@Nullable private TreeSession session;

	/**
	 * Per-row view state. The line slides from fromTop and fromAlpha toward top and full opacity,
	 * starting at changedAt plus delay. The results are curTop, alpha and the screen y in sy, and
	 * the line also caches its truncated name and count text.
	 */
	private static final class Line {

		final TreeRow row;

		/**
		 * Content offset from the top of the list, before scrolling; the tops of successive lines
		 * are increasing.
		 */
		int top;
		int height;

		float fromTop;
		float fromAlpha = 1;
		boolean entering;
		boolean leaving;
		/**
		 * Milliseconds the line waits after changedAt before it starts to move, so rows enter one
		 * after another.
		 */
		int delay;

		/**
		 * Hover fade; it is handed to the new line on a resync so a hovered row keeps its wash.
		 */
		Anim hover = new Anim(0, 110, Ease.OUT_CUBIC);

		float curTop;
		float alpha = 1;
		/**
		 * Screen y for this frame: y plus the rounded curTop minus scrolled.
		 */
		int sy;

		@Nullable class_5481 name;
		/**
		 * Room the cached name was truncated for; -1 forces the name to be truncated again.
		 */
		int nameRoom = -1;
		/**
		 * The count text cached for the countLooks value; countWas keeps the text before the last
		 * change for the tick animation.
		 */
		@Nullable String count;
		@Nullable String countWas;
		/**
		 * -1 until a count has been worked out once, which keeps the first count from animating.
		 */
		int countLooks = -1;

		Line(TreeRow row) {
			this.row = row;
		}
	}

	/** The rows an island spans, laid out once per row list. */
	private static final class Span {

		/**
		 * Keyed by identity in spans, so two equal islands would still get separate spans.
		 */
		final Island island;

		/**
		 * Lowest and highest row index inside the island; -1 until a row has been seen.
		 */
		int first = -1;
		int last = -1;
		/**
		 * The island's position in a row's within list, which is also its gutter column.
		 */
		int lane;

		Span(Island island) {
			this.island = island;
		}
	}

	/**
	 * -1 means nothing is synced, so the next sync rebuilds whatever the session's version.
	 */
	private int rowsVersion = -1;
	private List<Line> lines = List.of();
	/**
	 * Lines that dropped out at the last sync, still fading and drifting up; place removes them
	 * once their alpha falls to 0.01.
	 */
	private final List<Line> gone = new ArrayList<>();
	private Map<String, Line> byId = new HashMap<>();
	private final Map<Island, Span> spans = new IdentityHashMap<>();

	/**
	 * Time of the last sync; every line's progress is measured from here.
	 */
	private long changedAt;
	/**
	 * True once every line has reached its target and nothing is leaving. Place then skips
	 * per-line work, and inSight switches to a binary search.
	 */
	private boolean settled;

	private int scrolled;
	/**
	 * Sum of the line heights plus 3 pixels of bottom padding.
	 */
	private int contentHeight;

	private int step = STEP;
	/**
	 * Number of gutter lanes in use, one more than the highest span lane.
	 */
	private int laneCount;
	private int deepest;

	/**
	 * The target stays clamped to 0..maxScroll by the callers; get returns the eased value drawn
	 * this frame.
	 */
	private final Anim scroll = new Anim(0, MOVE_MS, Ease.OUT_CUBIC);
	/**
	 * Animated gutter width, so indentation slides when lanes or fold handles appear or go away.
	 */
	private final Anim gutter = new Anim(0, MOVE_MS, Ease.OUT_CUBIC);

	/**
	 * Lines to draw this frame, rebuilt by inSight: leaving lines first, then the listed lines in
	 * sight.
	 */
	private final List<Line> visible = new ArrayList<>();

	/**
	 * Results of the last hover pass, which the click, tooltip and EMI handlers read; a hovered
	 * span takes precedence over a hovered row.
	 */
	@Nullable private Line hovered;
	private Zone zone = Zone.NONE;
	@Nullable private Span hoveredSpan;

	private boolean draggingBar;
	private double dragStartY;
	private double dragStartScroll;

	/**
	 * Path and time of the last plain click; a second click on the same path within 320 ms counts
	 * as a double click.
	 */
	@Nullable private String lastClicked;
	private long lastClickAt;

	/**
	 * The last refused island pick: its row shakes for SHAKE_MS and the tooltip shows the reason
	 * for 2600 ms.
	 */
	@Nullable private String refusedId;
	@Nullable private TreeRows.Refusal refusedWhy;
	private long refusedAt;

	/**
	 * The island a pick from firstPoint to the hovered step would form; previewFor is the path it
	 * was worked out for.
	 */
	@Nullable private Island preview;
	private boolean previewRefused;
	@Nullable private String previewFor;

	/**
	 * Static, so all views share it and log a failed stack draw only once.
	 */
	private static boolean complained;

	/**
	 * When set, receives how long each render took, in nanoseconds.
	 */
	@Nullable static LongConsumer probe;

	private enum Zone { NONE, BODY, CARET, CRAFT, HANDLE }

	public TreeView(Host host) {
		this.host = host;
	}

	/**
	 * A new width changes how much room names get, so each cached name is marked stale.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (this.w != width) {
			for (var line : lines) line.nameRoom = -1;
		}
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public boolean contains(double mx, double my) {
		// Half-open on the right and bottom edges, matching the clip rectangle.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	// --- sync: rows in, lines out ----------------------------------------------

	private void sync(@Nullable TreeSession now) {
		// Identity, not equality, decides whether this counts as a new session.
		boolean other = now != session;
		// No session: drop all rows and state; rowsVersion -1 makes the next non-null session
		// rebuild.
		if (now == null) {
			session = null;
			lines = List.of();
			byId = new HashMap<>();
			gone.clear();
			spans.clear();
			rowsVersion = -1;
			return;
		}
		// Same session with an unchanged rows version: the lines are still current.
		if (!other && rowsVersion == now.rowsVersion()) return;

		boolean moving = Theme.current().motion() > 0;
		List<TreeRow> rows = now.rows();
		// On a switch nothing is reused, so every row enters fresh and staggered.
		Map<String, Line> old = other ? new HashMap<>() : byId;
		Map<String, Line> next = new HashMap<>(rows.size() * 2);
		List<Line> made = new ArrayList<>(rows.size());

		// Lines stack top to bottom in row order. For example a plain row, an island with a raw
		// line and a plain row get tops 0, 20 and 51, and contentHeight becomes 71 + 3 = 74.
		int top = 0;
		deepest = 0;
		for (var row : rows) {
			var line = new Line(row);
			line.height = row.isIsland() ? islandHeight(row) : ROW;
			line.top = top;
			top += line.height;

			deepest = Math.max(deepest, row.depth);

			// Removing matches from old leaves behind exactly the rows that disappeared.
			var was = old.remove(row.id);
			if (was != null) {
				// A row still listed glides from where it is drawn now to its new top, keeping its
				// opacity, hover and count caches.
				line.fromTop = was.curTop;
				line.fromAlpha = was.alpha;
				line.hover = was.hover;
				line.countWas = was.countWas;
				line.count = was.count;
				line.countLooks = was.countLooks;
			} else if (moving) {
				line.entering = true;
				line.fromAlpha = 0;
				line.fromTop = line.top + (other ? 6 : -9);
				line.delay = other ? Math.min(row.index * 14, 196) : 0;
			} else {
				line.fromTop = line.top;
			}
			line.curTop = line.fromTop;
			line.alpha = line.fromAlpha;

			made.add(line);
			next.put(row.id, line);
		}

		// Lines still leaving from an earlier sync are dropped here rather than finishing their
		// fade.
		gone.clear();
		if (moving && !other) {
			for (var was : old.values()) {
				// Lines already leaving or nearly transparent (alpha under 0.05) are not animated
				// out.
				if (was.leaving || was.alpha < 0.05f) continue;
				was.leaving = true;
				was.fromTop = was.curTop;
				was.fromAlpha = was.alpha;
				was.top = Math.round(was.curTop) - 6; // settle up and out
				gone.add(was);
			}
		}

		lines = made;
		byId = next;
		// Three pixels of padding under the last row.
		contentHeight = top + 3;
		session = now;
		rowsVersion = now.rowsVersion();
		// Restarting the clock restarts every line's move, including the reused ones, from their
		// current spot.
		changedAt = Clock.nowMs();
		settled = false;

		// Each island in a row's within list gets a span; its lane is its position in that list,
		// and since rows come in order, first and last end up as the smallest and largest index. A
		// row inside islands [A, B] puts A in lane 0 and B in lane 1, so laneCount becomes 2.
		spans.clear();
		laneCount = 0;
		for (var line : made) {
			var within = line.row.within;
			for (int lane = 0; lane < within.size(); lane++) {
				var span = spans.computeIfAbsent(within.get(lane), Span::new);
				if (span.first < 0) span.first = line.row.index;
				span.last = line.row.index;
				span.lane = lane;
				laneCount = Math.max(laneCount, lane + 1);
			}
		}

		// A switched session starts at the top.
		if (other) scroll.snap(0);

		// The preview belonged to the old rows, so it is worked out again on the next hover.
		preview = null;
		previewFor = null;
	}

	/**
	 * Reads only the row's hidden list, so the height is fixed at sync time and changes only with
	 * a new rows version.
	 */
	private static int islandHeight(TreeRow row) {
		// A hidden node that is not a step earns the raw line under the island.
		for (var node : row.hidden) if (!node.step()) return ROW + RAW_LINE;
		return ROW;
	}

	/**
	 * Splits the width left after the margins, gutter lanes, caret, plate and name room across the
	 * depth levels. With w 200, two lanes and deepest 8: room = 200 − 4 − 12 − 8 − 18 − 34 = 124,
	 * and 124 / 8 = 15 is held to 12; with deepest 20 it is 6. The fold handle width is not
	 * reserved here.
	 */
	private void measure() {
		int room = w - 4
				- laneCount * LANE
				- CARET
				- PLATE
				- NAME_ROOM;
		// Depth 0 alone divides by nothing, so the full step is kept.
		step = deepest <= 0 ? STEP : class_3532.method_15340(room / deepest, 4, STEP);
	}

	private int maxScroll() {
		return Math.max(0, contentHeight - h);
	}

	private boolean scrollable() {
		return maxScroll() > 0;
	}

	private int gutterWidth() {
		return Math.round(gutter.get());
	}

	private int left() {
		// Uses the animated gutter width, so every row's indent slides along with it.
		return x + 2 + gutterWidth();
	}

	private int right() {
		// Five pixels are kept for the scrollbar only while the content overflows.
		return x + w - 2 - (scrollable() ? 5 : 0);
	}

	private int cx(int depth) {
		return left() + depth * step;
	}

	private boolean names() {
		// Names need both the config option and at least 120 px of width.
		return TreeConfig.get().names && w >= 120;
	}

	// --- placement: where every line is, this frame -----------------------------

	private void place() {
		// The scroll offset is read every frame, even when every line has settled.
		scrolled = Math.round(scroll.get());
		// Settled lines have sy worked out on demand by placed, so nothing more is needed here.
		if (settled && gone.isEmpty()) return;

		long now = Clock.nowMs();
		float duration = Theme.current().ms(MOVE_MS);
		boolean moving = false;

		// Only listed lines decide moving; leaving lines keep the view unsettled until gone is
		// empty.
		for (var line : lines) moving |= place(line, now, duration);
		for (var line : gone) place(line, now, duration);
		// Fully faded leaving lines are dropped here.
		gone.removeIf(line -> line.alpha <= 0.01f);

		settled = !moving && gone.isEmpty();
	}

	/**
	 * Progress t runs from 0 to 1 over the duration, starting delay ms after changedAt; a zero
	 * duration jumps straight to the end. With changedAt 1000, delay 70, now 1145 and duration
	 * 150, t = 75 / 150 = 0.5. Returns whether the line is still moving.
	 */
	private boolean place(Line line, long now, float duration) {
		float t = duration <= 0 ? 1
				: class_3532.method_15363((now - changedAt - line.delay) / duration, 0, 1);
		float e = Ease.OUT_CUBIC.apply(t);
		line.curTop = class_3532.method_16439(e, line.fromTop, line.top);

		// A leaving line is gone by t = 0.55, so it disappears before the others land.
		if (line.leaving) {
			line.alpha = line.fromAlpha * (1 - smooth(t / 0.55f));
		} else if (line.entering) {
			line.alpha = smooth((t - 0.25f) / 0.75f);
		} else {
			line.alpha = class_3532.method_16439(e, line.fromAlpha, 1);
		}

		// Finished lines are pinned exactly to their target. Leaving lines are never pinned and
		// stay in gone until place removes them.
		if (t >= 1 && !line.leaving) {
			line.entering = false;
			line.fromTop = line.top;
			line.fromAlpha = 1;
			line.curTop = line.top;
			line.alpha = 1;
		}

		line.sy = y + Math.round(line.curTop) - scrolled;
		return t < 1 || line.leaving;
	}

	/**
	 * Relies on each row's index equal to its position in lines, so parent, sibling and span
	 * indices can be looked up here.
	 */
	private Line line(int index) {
		return placed(lines.get(index));
	}

	/** Settled lines are not touched by the animator every frame — their
	 * positions are done. Their screen place is computed when asked for, and
	 * only for the in-sight ones at that. */
	private Line placed(Line line) {
		// Leaving lines keep the sy that place gave them.
		if (settled && !line.leaving) line.sy = y + line.top - scrolled;
		return line;
	}

	/** Everything the next passes iterate — the leaving rows plus the rows in
	 * the strip; once settled, the strip is found by a binary search. */
	private void inSight() {
		visible.clear();
		for (var line : gone) {
			// Keeps a line whose box overlaps the view by at least a pixel.
			if (line.sy + line.height > y && line.sy < y + h) visible.add(line);
		}
		// While lines are still moving, their drawn positions need not follow list order, so every
		// line is checked.
		if (!settled) {
			for (var line : lines) {
				if (line.sy + line.height > y && line.sy < y + h) visible.add(line);
			}
			return;
		}
		int lo = 0;
		int hi = lines.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			var at = lines.get(mid);
			if (at.top + at.height <= scrolled) lo = mid + 1;
			else hi = mid;
		}
		for (int i = lo; i < lines.size(); i++) {
			var line = line(i);
			// The first line starting below the view ends the strip.
			if (line.sy >= y + h) break;
			visible.add(line);
		}
	}

	/**
	 * Smoothstep on t held to 0..1: zero slope at both ends, 0.5 at the middle.
	 */
	private static float smooth(float t) {
		float k = class_3532.method_15363(t, 0, 1);
		return k * k * (3 - 2 * k);
	}

	// --- drawing -------------------------------------------------------------------

	public void render(class_332 g, @Nullable TreeSession tree, int mouseX, int mouseY, float delta) {
		// The probe is read once, so the same consumer that started the timing also gets the
		// result.
		LongConsumer timing = probe;
		long began = timing != null ? System.nanoTime() : 0L;
		draw(g, tree, mouseX, mouseY, delta);
		if (timing != null) timing.accept(System.nanoTime() - began);
	}

	private void draw(class_332 g, @Nullable TreeSession tree, int mouseX, int mouseY, float delta) {
		// Sync comes first, so every later pass sees the current rows.
		sync(tree);
		var s = session;
		if (s == null || w <= 0 || h <= 0) return;

		measure();
		// The gutter aims at the lane width plus the handle column in fold mode; the drawn width
		// eases toward that.
		gutter.set(laneCount * LANE + (s.foldMode ? HANDLES : 0));
		// The content may have shrunk since the target was set, so the target is pulled back into
		// range.
		scroll.set(class_3532.method_15363(scroll.target(), 0, maxScroll()));
		// An eased value more than 20 px past the end jumps there at once instead of sliding a
		// long way back.
		if (scroll.get() > maxScroll() + 20) scroll.snap(maxScroll());

		// Order matters: place sets sy, inSight reads sy, hover walks visible, and preview reads
		// the hovered row.
		place();
		inSight();
		hover(mouseX, mouseY);
		preview(s);

		// Clips everything up to method_44380 to the view's rectangle.
		g.method_44379(x, y, x + w, y + h);

		g.method_51741(() -> {
			rails(g, s);
			brackets(g, s);
			for (var line : visible) flat(g, s, line, mouseX, mouseY);
		});

		// Item stacks are drawn between the flat layer and the overlay, so the overlay can veil
		// and badge them.
		for (var line : visible) items(g, s, line, delta);

		g.method_51448().method_22903();
		// Pushing the overlay forward by 260 keeps veils and badges in front of the item stacks
		// just drawn.
		g.method_51448().method_46416(0, 0, 260);
		g.method_51741(() -> {
			for (var line : visible) over(g, s, line);
			burst(g, s);
		});
		g.method_51448().method_22909();

		g.method_44380();

		// The scrollbar is drawn outside the clip.
		scrollbar(g, mouseX, mouseY);
	}

	// --- hover, zones, the fold preview ------------------------------------------

	private void hover(int mouseX, int mouseY) {
		// Hover is worked out fresh each frame; nothing is hovered while popups are open, while
		// the scrollbar is dragged, or over the scrollbar column.
		var was = hovered;
		hovered = null;
		hoveredSpan = null;
		zone = Zone.NONE;

		boolean inside = contains(mouseX, mouseY)
				&& !Popups.any()
				&& !draggingBar
				&& mouseX < right() + 2;
		if (inside) {
			// Each span's diamond is hit within ±4 px across and ±5 px down of the centre of its
			// head row; spans are checked before rows.
			for (var span : spans.values()) {
				// Span indices come from the last sync and are checked against the list before
				// use.
				var head = span.first >= 0 && span.first < lines.size() ? line(span.first) : null;
				if (head == null) continue;
				int hx = laneX(span.lane);
				int hy = head.sy + ROW / 2;
				if (Math.abs(mouseX - hx) <= 4 && Math.abs(mouseY - hy) <= 5) {
					hoveredSpan = span;
					break;
				}
			}

			if (hoveredSpan == null) {
				for (var line : visible) {
					// Leaving lines are still drawn but cannot be hovered.
					if (line.leaving) continue;
					if (mouseY < line.sy || mouseY >= line.sy + line.height) continue;
					hovered = line;
					zone = zoneOf(line, mouseX, mouseY);
					break;
				}
			}
		}

		// The line that lost hover fades its wash out; the new one fades in.
		if (was != null && was != hovered) was.hover.set(0);
		if (hovered != null) hovered.hover.set(1);
	}

	/**
	 * The 16 × 16 craft button at the right edge is checked first and wins over everything. Island
	 * rows are otherwise all body, every step row is a handle in fold mode, and the caret slot
	 * runs from cx − 2 to cx + 8 on rows with children.
	 */
	private Zone zoneOf(Line line, int mouseX, int mouseY) {
		var s = session;
		if (s == null) return Zone.NONE;
		if (craftShown(s, line)) {
			int cxr = right() - 16;
			if (mouseX >= cxr && mouseX < cxr + 16
					&& mouseY >= line.sy + 2 && mouseY < line.sy + 18) {
				return Zone.CRAFT;
			}
		}
		if (line.row.isIsland()) return Zone.BODY;

		int cx = cx(line.row.depth);
		if (s.foldMode) return Zone.HANDLE;
		if (line.row.hasChildren && mouseX >= cx - 2 && mouseX < cx + CARET) return Zone.CARET;
		return Zone.BODY;
	}

	/** Whether a row shows the craft button: an island with a next step, or a
	 * ready step that is here. One gate, for zone and draw both. */
	private static boolean craftShown(TreeSession s, Line line) {
		if (line.leaving) return false;
		// An island shows the button while its fold names a next step.
		if (line.row.isIsland()) return s.fold(line.row).next != null;
		var f = s.figures(line.row.node.path);
		return f.state == TreeFigures.State.READY && f.here && line.row.node.step();
	}

	/** What fusing the hovered step onto the first point would swallow —
	 * worked out once per hovered path, not every frame the hover rests. */
	private void preview(TreeSession s) {
		String at = s.foldMode && s.firstPoint != null && hovered != null && hovered.row.node != null
				? hovered.row.node.path : null;
		if (at == null || at.equals(s.firstPoint)) {
			preview = null;
			previewFor = null;
			return;
		}
		// A refusal check per frame is avoided by reusing the result while the hovered path stays
		// the same.
		if (at.equals(previewFor)) return;

		previewFor = at;
		var refusal = TreeRows.refusal(s.outline(), s.marks.islands, s.firstPoint, at);
		preview = new Island(s.firstPoint, at);
		// ALREADY_THERE is not washed as refused, since picking that pair opens the existing
		// island.
		previewRefused = refusal != null && refusal != TreeRows.Refusal.ALREADY_THERE;
	}

	private int laneX(int lane) {
		// Centre of a lane: lane 1 sits at x + 2 + 6 + 3 = x + 11. It uses the fixed left edge,
		// not the animated gutter.
		return x + 2 + lane * LANE + LANE / 2;
	}

	// --- rails -------------------------------------------------------------------

	private static int railColor(TreeFigures f) {
		// A done step that was never asked for keeps the plain rail; one that was asked for is
		// tinted 70% toward success on vanilla and 50% otherwise.
		return switch (f.state) {
			case DONE -> f.unasked() ? TreePaint.rail()
					: Colors.mix(TreePaint.rail(), TreePaint.success(), TreePaint.vanilla() ? 0.7f : 0.5f);
			case READY -> TreePaint.vanilla() ? 0xFFFFFFFF : TreePaint.accent();
			default -> TreePaint.rail();
		};
	}

	@Nullable
	private TreeFigures figuresOf(TreeSession s, Line line) {
		// Island rows have no node and so no figures.
		return line.row.node != null ? s.figures(line.row.node.path) : null;
	}

	/** Where a row's rail ends: into the caret slot for a leaf step, short of
	 * it otherwise. */
	private int railEnd(Line line) {
		int cx = cx(line.row.depth);
		// A leaf step's rail runs 7 px further, into the empty caret slot.
		return !line.row.isIsland() && !line.row.hasChildren ? cx + 8 - 1 : cx - 1;
	}

	/** The rails, off the flat list: each visible row draws its own stub and
	 * the trunk up to its parent's axis. */
	private void rails(class_332 g, TreeSession s) {
		// Each visible row draws its own rail; the loop then walks up from the last one.
		if (lines.isEmpty()) return;
		Line last = null;

		for (var line : visible) {
			if (line.leaving) continue;
			rail(g, s, line);
			last = line;
		}

		// The spine under the last visible row: its ancestors whose next
		// siblings still lie below the view carry the wire on down.
		for (var up = last; up != null; up = up.row.parent >= 0 ? line(up.row.parent) : null) {
			if (up.row.nextSibling < 0) continue;
			var next = line(up.row.nextSibling);
			if (next.sy >= y + h) rail(g, s, next);
		}
	}

	private void rail(class_332 g, TreeSession s, Line line) {
		// Root rows have no parent and so no rail.
		if (line.row.parent < 0) return;
		var parent = line(line.row.parent);

		// The trunk hangs 3 px right of the parent's indent.
		int trunk = cx(parent.row.depth) + 3;
		int mid = line.sy + ROW / 2;
		// The first child's trunk starts under its parent; a later sibling's
		// starts at the sibling before it.
		int from = line.row.prevSibling >= 0 ? line(line.row.prevSibling).sy + ROW / 2 - 1
				: parent.sy + (parent.row.isIsland() ? parent.height - 1 : ROW - 5);
		int end = railEnd(line);

		var f = line.row.isIsland() ? null : figuresOf(s, line);
		// Steps take readiness from their figures and islands from their fold.
		boolean ready = f != null ? f.state == TreeFigures.State.READY : s.fold(line.row).ready;
		int color = Colors.scaleAlpha(
				f != null ? railColor(f)
						: ready ? (TreePaint.vanilla() ? 0xFFFFFFFF : TreePaint.accent()) : TreePaint.rail(),
				line.alpha);

		// The trunk's top is held at 4 px above the view, so a parent scrolled far above does not
		// draw a long run of hidden rail.
		TreePaint.trunk(g, trunk, Math.max(from, y - 4), mid - 1, Colors.scaleAlpha(TreePaint.rail(), line.alpha));
		TreePaint.rail(g, trunk, mid - 1, mid, end, color);

		// Ready rows run a bright light along their rail, on a shared clock.
		if (ready && Theme.current().motion() > 0 && line.alpha > 0.9f) {
			int top = Math.max(from, y - 4);
			int length = TreePaint.railLength(trunk, top, mid, end);
			// The light goes around once every 2600 ms, each row shifted by index × 137 ms so rows
			// do not pulse together. At now 5000 with index 2, (5000 + 274) % 2600 = 74, so at ≈
			// 0.028.
			float at = (Clock.nowMs() + (long) line.row.index * 137) % 2600 / 2600f;

			// The light covers the rail length plus 40 px, so it runs off the end before it starts
			// over.
			TreePaint.railLight(g, trunk, top, mid, end, at * (length + 40), 7,
					Colors.brighten(TreePaint.accent(), TreePaint.vanilla() ? 0f : 0.45f));
		}
	}

	// --- the spans ---------------------------------------------------------------

	private void brackets(class_332 g, TreeSession s) {
		if (laneCount <= 0) return;
		// The brackets fade with the gutter as it opens, and are skipped while it is almost
		// closed.
		float shown = class_3532.method_15363(gutter.get() / (laneCount * (float) LANE), 0, 1);
		if (shown <= 0.02f) return;

		for (var span : spans.values()) {
			// Span indices from the last sync are checked against the list first.
			if (span.first < 0 || span.first >= lines.size() || span.last >= lines.size()) continue;
			var head = line(span.first);
			var tail = line(span.last);

			int lx = laneX(span.lane);
			boolean hot = hoveredSpan == span;
			int color = Colors.scaleAlpha(hot ? TreePaint.accent()
					: Colors.withAlpha(TreePaint.accent(), TreePaint.vanilla() ? 176 : 154), shown);

			// The bracket runs from 5 px under the diamond to 5 px above the bottom of the last
			// row.
			int top = head.sy + ROW / 2 + 5;
			int bottom = tail.sy + tail.height - 5;

			// One pass over the rows in view: solid where a row sits in the
			// island, dashed where it only lies within the span.
			for (var line : visible) {
				if (line.leaving) continue;
				if (line.row.index < span.first || line.row.index > span.last) continue;

				int a = Math.max(top, line.sy);
				int b = Math.min(bottom, line.sy + line.height);
				if (b <= a) continue;

				if (line.row.within.contains(span.island)) {
					g.method_25294(lx, a, lx + 1, b, color);
				} else {
					TreePaint.dashesDown(g, lx, a, b, 1, 2, color);
				}
			}

			// The foot curls in; the head gets a diamond.
			int foot = tail.sy + tail.height - 5;
			// The two-pixel curl at the foot is drawn only when it is near the view.
			if (foot > y && foot < y + h + 4) {
				g.method_25294(lx + 1, foot, lx + 2, foot + 1, color);
				g.method_25294(lx + 2, foot + 1, lx + 4, foot + 2, color);
			}

			int hy = head.sy + ROW / 2;
			if (hy > y - 6 && hy < y + h + 6) {
				// A diamond in the background colour goes under the visible one, so rails crossing
				// the lane do not show through.
				TreePaint.pixelsCentered(g, TreePaint.DIAMOND, lx, hy,
						Colors.scaleAlpha(TreePaint.vanilla() ? 0xFF000000 : Theme.current().palette().bg(), shown));
				TreePaint.pixelsCentered(g, hot ? TreePaint.DIAMOND : TreePaint.DIAMOND_HOLLOW, lx, hy,
						Colors.scaleAlpha(hot ? Colors.brighten(TreePaint.accent(), 0.2f) : TreePaint.accent(), shown));
			}
		}
	}

	// --- row chrome ---------------------------------------------------------------

	private void flat(class_332 g, TreeSession s, Line line, int mouseX, int mouseY) {
		// Near-invisible lines draw no chrome.
		float a = line.alpha;
		if (a <= 0.01f) return;
		var t = Theme.current();
		var p = t.palette();
		boolean van = t.isVanilla();

		var row = line.row;
		int sy = line.sy;
		// Horizontal offset of a refused row's shake; 0 for every other row.
		int shake = shakeOf(line);

		// The row box starts at the animated gutter's edge and ends at right().
		int rowLeft = x + 1 + gutterWidth();
		int rowRight = right();

		float hov = line.hover.get();
		boolean selected = row.node != null && row.node.path.equals(s.selected);

		// The picked row, and the wash a hover leaves behind.
		if (selected) {
			SlateDraw.pixelRound(g, rowLeft, sy, rowRight - rowLeft, line.height,
					Colors.scaleAlpha(van ? 0x50FFFFFF : Colors.withAlpha(p.surfaceActive(), 208), a), van ? 0 : 2);
			g.method_25294(rowLeft, sy + 3, rowLeft + 2, sy + line.height - 3, Colors.scaleAlpha(TreePaint.accent(), a));
		} else if (hov > 0.01f) {
			SlateDraw.pixelRound(g, rowLeft, sy, rowRight - rowLeft, line.height,
					Colors.scaleAlpha(van ? 0x30FFFFFF : Colors.withAlpha(p.surfaceHover(), 176), a * hov), van ? 0 : 2);
		}

		// The fold preview, painted on rows: everything a fusion with the
		// hovered step would swallow takes the wash; refusals wash in danger.
		if (preview != null && row.node != null) {
			int wash = previewRefused ? TreePaint.danger() : TreePaint.accent();
			// Hidden rows of the would-be island get a flat wash, and its two ends get an outline
			// instead.
			if (preview.hides(row.node.path)) {
				g.method_25294(rowLeft, sy, rowRight, sy + line.height, Colors.scaleAlpha(Colors.withAlpha(wash, 0x26), a));
			} else if (row.node.path.equals(preview.a) || row.node.path.equals(preview.b)) {
				SlateDraw.outline(g, rowLeft, sy, rowRight - rowLeft, line.height,
						Colors.scaleAlpha(Colors.withAlpha(wash, 0xC0), a), van ? 0 : 2);
			}
		}

		// Island rows draw their own body and stop here.
		if (row.isIsland()) {
			island(g, s, line, shake, mouseX, mouseY);
			return;
		}

		var node = row.node;
		var f = s.figures(node.path);
		boolean done = f.state == TreeFigures.State.DONE;
		boolean quiet = done || f.state == TreeFigures.State.COVERED;

		int cx = cx(row.depth) + shake;
		int plateX = cx + CARET;

		// The glow a lit step leaves, fading.
		var lit = s.lit.get(node.path);
		// The glow starts at 1 when the step lights up and falls linearly to 0 over LIT_MS; it is
		// squared, so halfway through it shows at 0.25.
		float glow = lit == null || t.motion() <= 0 ? 0
				: 1 - class_3532.method_15363((Clock.nowMs() - lit) / (float) t.ms(LIT_MS), 0, 1);
		if (glow > 0.01f) {
			g.method_25294(rowLeft, sy, rowRight, sy + line.height, Colors.scaleAlpha(Colors.withAlpha(TreePaint.accent(), 0x40), a * glow * glow));
		}

		// The fold handle.
		if (s.foldMode || gutter.get() > laneCount * (float) LANE + 0.5f) {
			float shown = class_3532.method_15363((gutter.get() - laneCount * LANE) / (float) HANDLES, 0, 1);
			// Centre of the handle column, just right of the last lane.
			int hx = x + 2 + laneCount * LANE + HANDLES / 2 - 1;
			int hy = sy + ROW / 2;
			boolean first = node.path.equals(s.firstPoint);

			if (first) {
				// The first point's outline pulses between 0.2 and 1.0 opacity, about once every
				// 1.13 s.
				float beat = t.motion() <= 0 ? 1 : 0.6f + 0.4f * class_3532.method_15374(Clock.nowMs() / 180f);
				SlateDraw.outline(g, hx - 4, hy - 4, 9, 9,
						Colors.scaleAlpha(Colors.withAlpha(TreePaint.accent(), Math.round(0xC0 * beat)), a * shown), van ? 0 : 2);
				TreePaint.pixelsCentered(g, TreePaint.DIAMOND, hx, hy,
						Colors.scaleAlpha(TreePaint.accent(), a * shown));
			} else {
				TreePaint.pixelsCentered(g, hov > 0.5f ? TreePaint.DIAMOND : TreePaint.DIAMOND_HOLLOW, hx, hy,
						Colors.scaleAlpha(Colors.lerp(TreePaint.dim(), TreePaint.accent(), hov), a * shown));
			}
		}

		if (row.hasChildren) {
			int hot = zone == Zone.CARET && hovered == line ? 0xFFFFFFFF : 0;
			int caret = Colors.scaleAlpha(Colors.lerp(TreePaint.muted(), TreePaint.text(),
					class_3532.method_15363((hot == 0 ? 0 : 1), 0, 1)), a);
			if (row.folded) TreePaint.pixels(g, TreePaint.CARET_RIGHT, cx + 2, sy + 8, caret);
			else TreePaint.pixels(g, TreePaint.CARET_DOWN, cx + 1, sy + 9, caret);
		}

		// Ready plates get an accent ring, given ones a muted ring, and others get 0.
		int ring = f.state == TreeFigures.State.READY ? (van ? 0xFFFFFFFF : p.accent())
				: node.given ? TreePaint.muted() : 0;
		TreePaint.plate(g, plateX, sy + 1, hov, done && !f.unasked(), ring, node.given, a);

		// A ready plate breathes.
		if (f.state == TreeFigures.State.READY && !van && t.motion() > 0) {
			// A ready plate's outline breathes between alpha 24 and 76 about every 2.6 s, each row
			// shifted by its index.
			float breath = 0.5f + 0.5f * class_3532.method_15374(Clock.nowMs() / 420f + row.index);
			SlateDraw.outline(g, plateX - 1, sy, PLATE + 2, PLATE + 2,
					Colors.scaleAlpha(Colors.withAlpha(p.accent(), Math.round(24 + 52 * breath)), a), 3);
		}

		// The trailing columns, right to left: the craft button when shown,
		// else the room the station column keeps.
		int rightEdge = names() && stationColumn() ? rowRight - 19 : rowRight - 2;
		if (craftShown(s, line)) {
			craftButton(g, rowRight - 16, sy + 2,
					hovered == line && zone == Zone.CRAFT ? 1 : 0, a);
			rightEdge = rowRight - 19;
		}

		boolean names = names();
		int textY = sy + (ROW - 8) / 2;

		// Count colour by state; steps in the default case are muted until some amount is on hand.
		int success = switch (f.state) {
			case DONE -> TreePaint.success();
			case READY -> TreePaint.text();
			case MISSING, GIVEN -> TreePaint.warning();
			case COVERED -> TreePaint.dim();
			default -> f.have() > 0 ? TreePaint.text() : TreePaint.muted();
		};
		int countColor = Colors.scaleAlpha(success, a);
		String count = count(line, f, node.ingredient(), s.looks());

		boolean showTick = done && !f.unasked();
		// With no count text, a done tick still takes 7 px.
		int countW = count == null ? (showTick ? 7 : 0) : SlateDraw.width(count);
		// Without names the count sits right after the plate, not at the right edge.
		int countX = names ? rightEdge - countW : plateX + PLATE + 4;

		if (showTick) {
			TreePaint.pixels(g, TreePaint.TICK, names ? rightEdge - 7 : plateX + PLATE + 4, sy + 7,
					Colors.scaleAlpha(TreePaint.success(), a));
		} else if (count != null && countX + countW <= rowRight) {
			var ticked = s.ticked.get(node.path);
			// For TICK_MS after a change, the old count slides up 5 px and fades as the new one
			// rises from 5 px below; without motion or an earlier text the new count shows at
			// once.
			float tick = ticked == null || t.motion() <= 0 || line.countWas == null ? 1
					: class_3532.method_15363((Clock.nowMs() - ticked) / (float) t.ms(TICK_MS), 0, 1);
			if (tick < 1) {
				float eas = Ease.OUT_CUBIC.apply(tick);
				int wasW = SlateDraw.width(line.countWas);
				TreePaint.text(g, line.countWas, names ? rightEdge - wasW : countX,
						textY - Math.round(5 * eas), Colors.scaleAlpha(countColor, 1 - eas));
				TreePaint.text(g, count, countX, textY + Math.round(5 * (1 - eas)),
						Colors.scaleAlpha(countColor, Math.max(0.05f, eas)));
			} else {
				TreePaint.text(g, count, countX, textY, countColor);
			}
		}

		if (names) {
			int nameX = plateX + PLATE + 4;
			// Room left for the name between the plate and the count: rightEdge 180, countW 20 and
			// nameX 60 leave 180 − 20 − 5 − 60 = 95.
			int room = rightEdge - countW - 5 - nameX;
			// Too narrow for a legible name: draw none.
			if (room >= NAME_ROOM) {
				// Names are truncated again only when the room changes, not every frame.
				if (line.nameRoom != room || line.name == null) {
					line.name = SlateDraw.truncate(TreeActions.name(node.ingredient()), room);
					line.nameRoom = room;
				}
				int nameColor = quiet ? TreePaint.dim()
						: node.given ? TreePaint.muted()
						: Colors.lerp(van ? 0xFFE8E8E8 : p.text(), 0xFFFFFFFF, hov * 0.4f);
				TreePaint.text(g, line.name, nameX, textY, Colors.scaleAlpha(nameColor, a));
			}
		}

		// The progress bar, while the step is partly there.
		float fraction = f.fraction();
		// The bar shows only while the step is partly there; done or covered steps show none.
		if (!quiet && fraction > 0 && fraction < 1) {
			TreePaint.bar(g, plateX, sy + ROW - 1, Math.max(CARET, rightEdge - plateX), 1, fraction,
					Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(p.borderStrong(), 0x90), a),
					Colors.scaleAlpha(f.state == TreeFigures.State.MISSING || f.state == TreeFigures.State.GIVEN
							? TreePaint.warning() : TreePaint.accent(), a));
		}
	}

	/** Whether the workstation column shows — decided per frame, from the
	 * config and the width. */
	private boolean stationColumn() {
		// Needs 190 px as well as names, which itself needs 120.
		return TreeConfig.get().workstations && w >= 190 && names();
	}

	/** Which steps show a station: non-crafting recipes that are neither done
	 * nor covered. */
	private boolean stationShown(TreeNode node, TreeFigures f) {
		return stationColumn() && node.step() && node.recipe() != null
				&& node.recipe().getCategory() != VanillaEmiRecipeCategories.CRAFTING
				&& f.state != TreeFigures.State.DONE && f.state != TreeFigures.State.COVERED;
	}

	@Nullable
	private String count(Line line, TreeFigures f, EmiIngredient ingredient, int looks) {
		if (line.countLooks == looks) return line.count;

		String now;
		if (f.state != TreeFigures.State.DONE && f.wanted > 0) {
			now = f.have() <= 0
					? "x" + TreeTips.amount(ingredient, f.wanted, f.chance)
					: TreeTips.amount(ingredient, f.have(), f.chance) + "/"
							+ TreeTips.amount(ingredient, f.wanted, f.chance).replace("~", "");
		} else now = null;

		// countWas is set only when a text worked out before is replaced by a different one, so
		// the first count and unchanged counts do not animate.
		if (line.countLooks >= 0 && line.count != null && !line.count.equals(now)) {
			line.countWas = line.count;
		}
		line.count = now;
		line.countLooks = looks;
		return now;
	}

	private int shakeOf(Line line) {
		// A sine of three full cycles over SHAKE_MS, 3 px wide and shrinking linearly to nothing.
		// At t = 1/12 the sine peaks and the offset is 3 × 11/12 ≈ 2.75, which rounds to 3.
		if (refusedId == null || !refusedId.equals(line.row.id)) return 0;
		float t = (Clock.nowMs() - refusedAt) / (float) SHAKE_MS;
		if (t >= 1 || Theme.current().motion() <= 0) return 0;
		return Math.round(class_3532.method_15374(t * 6.2831855f * 3) * 3 * (1 - t));
	}

	/** The craft button. Modern: the accent square with the hammer.
	 * Vanilla: a vanilla button at sixteen pixels. */
	private static void craftButton(class_332 g, int x, int y, float hover, float alpha) {
		var t = Theme.current();
		var p = t.palette();

		if (t.isVanilla()) {
			SlateDraw.vanillaButton(g, x, y, 16, 16, hover, true, alpha);
			Icons.draw(g, Icon.HAMMER, x + 4, y + 4, 8,
					Colors.scaleAlpha(0xFFFFFFFF, alpha));
			return;
		}

		int fill = Colors.lerp(p.accent(), p.accentHover(), hover);
		SlateDraw.shadow(g, x, y, 16, 16, 0.35f * alpha);
		SlateDraw.pixelRound(g, x, y, 16, 16, Colors.scaleAlpha(fill, alpha), 2);
		SlateDraw.outline(g, x, y, 16, 16, Colors.scaleAlpha(Colors.brighten(fill, 0.15f), alpha), 2);
		Icons.draw(g, Icon.HAMMER, x + 4, y + 4, 8, Colors.scaleAlpha(p.accentText(), alpha));
	}

	// --- the island row -------------------------------------------------------------

	private void island(class_332 g, TreeSession s, Line line, int shake, int mouseX, int mouseY) {
		var t = Theme.current();
		var p = t.palette();
		boolean van = t.isVanilla();
		float a = line.alpha;
		float hov = line.hover.get();

		var fold = s.fold(line.row);
		int cx = cx(line.row.depth) + shake;
		int sy = line.sy;

		int right = right() - 1;
		int cw = right - cx;
		int ch = line.height - 2;
		// An island body narrower than 24 px is not drawn.
		if (cw < 24) return;

		boolean complete = fold.complete();
		// The edge colour goes by complete first, then ready, then the plain hover blend.
		int edge = complete ? TreePaint.success() : fold.ready ? TreePaint.accent()
				: van ? 0xFFC6C6C6 : Colors.lerp(p.textDim(), p.textMuted(), hov);

		int fill = van ? Colors.lerp(0x58000000, 0x70202020, hov)
				: Colors.withAlpha(Colors.lerp(p.surface(), p.surfaceHover(), hov), 200);
		SlateDraw.pixelRound(g, cx, sy + 1, cw, ch, Colors.scaleAlpha(fill, a), van ? 0 : 3);

		// The dashed edge walks while the island is ready.
		float walk = (!fold.ready || t.motion() <= 0) ? 0 : Clock.nowMs() / 110f;
		TreePaint.dashes(g, cx, sy + 1, cw, ch, van ? 0 : 3, 3, 2, walk, Colors.scaleAlpha(edge, a));
		TreePaint.pixelsCentered(g, TreePaint.DIAMOND, cx + 7, sy + ROW / 2, Colors.scaleAlpha(edge, a));

		int rightEdge = right - 3;
		if (craftShown(s, line)) {
			craftButton(g, right() - 16, sy + 2,
					hovered == line && zone == Zone.CRAFT ? 1 : 0, a);
			rightEdge = right() - 19;
		}

		String progress = fold.done + "/" + fold.steps;
		int pw = SlateDraw.width(progress);
		// Progress text needs an island at least 60 px wide and takes its width plus 4 from the
		// label's room.
		boolean roomForProgress = cw >= 60;
		if (roomForProgress) {
			TreePaint.text(g, progress, rightEdge - pw, sy + (ROW - 8) / 2,
					Colors.scaleAlpha(complete ? TreePaint.success() : TreePaint.muted(), a));
			rightEdge -= pw + 4;
		}

		// The long label is used only with names on and at least 150 px; otherwise the short one.
		class_2561 label = names() && cw >= 150
				? TreeTips.counted("slate_crafting.tree.island.steps", fold.steps, fold.steps)
				: class_2561.method_43469("slate_crafting.tree.island.steps.short", fold.steps);
		int lx = cx + 13;
		int labelRoom = rightEdge - lx;
		// A label that does not fit is left out rather than cut.
		if (labelRoom >= SlateDraw.width(label)) {
			TreePaint.text(g, label.method_30937(), lx, sy + (ROW - 8) / 2,
					Colors.scaleAlpha(van ? 0xFFFFFFFF : Colors.lerp(p.textMuted(), p.text(), hov), a));
		}

		if (fold.steps > 0 && fold.done > 0 && !complete) {
			TreePaint.bar(g, cx + 4, sy + ROW - 2, cw - 8, 1, fold.fraction(),
					Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(p.borderStrong(), 0x90), a),
					Colors.scaleAlpha(TreePaint.accent(), a));
		}

		// The raw line: what the folded steps take, in amounts.
		if (line.height > ROW) {
			int rx = cx + 6;
			int ry = sy + ROW + 1;
			for (var raw : fold.raws) {
				String text = rawText(raw);
				int tw = SlateDraw.width(text);
				if (rx + 9 + tw > right - 12) {
					TreePaint.pixels(g, TreePaint.DOTS, rx, ry + 3, Colors.scaleAlpha(TreePaint.dim(), a));
					break;
				}
				TreePaint.text(g, text, rx + 9, ry,
						Colors.scaleAlpha(raw.missing > 0 ? TreePaint.warning() : TreePaint.success(), a));
				rx += 9 + tw + 6;
			}
		}
	}

	/**
	 * Amounts are read with chance 1; an estimate gets a leading "~", and an amount on hand shows
	 * as have/wanted.
	 */
	private static String rawText(TreeFigures.Raw raw) {
		String wanted = TreeTips.amount(raw.ingredient, raw.wanted, 1f);
		return (raw.estimated ? "~" : "") + (raw.have() > 0 ? TreeTips.amount(raw.ingredient, raw.have(), 1f) + "/" + wanted : wanted);
	}

	// --- items -------------------------------------------------------------------------

	private void items(class_332 g, TreeSession s, Line line, float delta) {
		// Item stacks are drawn only on rows past 0.02 opacity; any RuntimeException while drawing
		// them is logged once for all views and swallowed, so the frame still completes.
		if (line.alpha <= 0.02f) return;
		var row = line.row;
		int shake = shakeOf(line);

		try {
			if (row.node != null) {
				var ingredient = row.node.ingredient();
				int cx = cx(row.depth) + shake;

				// The stack sits one pixel inside the plate.
				if (ingredient != null) ingredient.render(g, cx + CARET + 1, line.sy + 2, delta, -3);

				var recipe = row.node.recipe();
				// The station icon takes the craft button's slot only when no button is shown, at
				// 55% of the line's opacity; the shader colour is reset after it.
				if (stationShown(row.node, s.figures(row.node.path)) && !craftShown(s, line)) {
					RenderSystem.enableBlend();
					g.method_51422(1, 1, 1, 0.55f * line.alpha);
					recipe.getCategory().renderSimplified(g, right() - 17, line.sy + 2, delta);
					g.method_51422(1, 1, 1, 1);
				}
				return;
			}

			var fold = s.fold(row);
			int cx = cx(row.depth) + shake;
			int right = right() - 1;
			int cw = right - cx;

			class_2561 label = names() && cw >= 150
					? TreeTips.counted("slate_crafting.tree.island.steps", fold.steps, fold.steps)
					: class_2561.method_43469("slate_crafting.tree.island.steps.short", fold.steps);
			// Leading icons start 5 px after the label that island() drew, and stop short of the
			// craft button and progress text, so they fill the gap between.
			int mx = cx + 13 + SlateDraw.width(label) + 5;
			int limit = right - 3 - (craftShown(s, line) ? 18 : 0)
					- (cw >= 60 ? SlateDraw.width(fold.done + "/" + fold.steps) + 6 : 0);

			// Half-size leads every 10 px, up to the first that would pass the limit or has no
			// ingredient.
			for (var lead : fold.first) {
				if (mx + 9 > limit || lead.ingredient() == null) break;
				small(g, lead.ingredient(), mx, line.sy + 6, delta);
				mx += 10;
			}
			if (line.height > ROW) {
				int rx = cx + 6;
				int ry = line.sy + ROW + 1;
				// Raw icons use the same widths as island()'s raw text, so each icon lands in the
				// 9 px left before its text.
				for (var raw : fold.raws) {
					int tw = SlateDraw.width(rawText(raw));
					if (rx + 9 + tw > right - 12) break;
					small(g, raw.ingredient, rx, ry, delta);
					rx += 9 + tw + 6;
				}
			}
		} catch (RuntimeException e) {
			if (!complained) {
				complained = true;
				SlateCrafting.LOGGER.warn("[Slate Crafting] a stack of the tree could not be drawn (said once)", e);
			}
		}
	}

	/**
	 * A 16 px stack drawn at half scale comes out 8 px; the pose is pushed and popped around it.
	 */
	private static void small(class_332 g, EmiIngredient ingredient, int x, int y, float delta) {
		g.method_51448().method_22903();
		g.method_51448().method_46416(x, y, 0);
		g.method_51448().method_22905(0.5f, 0.5f, 1);
		ingredient.render(g, 0, 0, delta, 1);
		g.method_51448().method_22909();
	}

	// --- the second layer: badges, blooms, the burst -------------------------------------

	private void over(class_332 g, TreeSession s, Line line) {
		var row = line.row;
		int shake = shakeOf(line);

		// Fading rows are veiled with the ground color over their stacks.
		if (line.alpha < 0.995f) {
			int veil = Colors.withAlpha(TreePaint.ground(), Math.round(255 * (1 - line.alpha)));
			if (row.node != null) {
				g.method_25294(cx(row.depth) + CARET + shake, line.sy + 1,
						cx(row.depth) + CARET + PLATE + shake, line.sy + 1 + PLATE, veil);
			} else {
				g.method_25294(cx(row.depth), line.sy + 1, right(), line.sy + line.height - 1, veil);
			}
		}

		// Badges and blooms are skipped on island rows and on rows at 0.3 opacity or below.
		if (row.node == null || line.alpha <= 0.3f) return;
		var f = s.figures(row.node.path);
		int plateX = cx(row.depth) + CARET + shake;

		if (f.state == TreeFigures.State.DONE || f.state == TreeFigures.State.COVERED) {
			// Finished plates get a veil, and a tick badge when they were asked for.
			boolean asked = f.state == TreeFigures.State.COVERED || !f.unasked();
			g.method_25294(plateX + 1, line.sy + 2, plateX + PLATE - 1, line.sy + PLATE,
					Colors.withAlpha(TreePaint.ground(), Math.round((TreePaint.vanilla() ? 0x58 : 0x6A) * (asked ? 1 : 1.3f) * line.alpha)));
			if (asked) {
				TreePaint.badge(g, plateX + PLATE - 3, line.sy + PLATE - 2,
						f.state == TreeFigures.State.COVERED ? TreePaint.muted() : TreePaint.success(), TreePaint.TICK_SMALL, line.alpha);
			}
		}

		// A ring blooms out of a lit plate.
		var lit = s.lit.get(row.node.path);
		if (lit != null && Theme.current().motion() > 0) {
			float t = (float) (Clock.nowMs() - lit) / Theme.current().ms(LIT_MS);
			if (t < 1) {
				// The ring eases out over LIT_MS, growing up to 7 px on each side, and fades with
				// (1 − t)².
				float e = 1 - (1 - t) * (1 - t);
				int grow = Math.round(e * 7);
				SlateDraw.outline(g, plateX - grow, line.sy + 1 - grow, PLATE + grow * 2, PLATE + grow * 2,
						Colors.withAlpha(TreePaint.accent(), Math.round(208 * (1 - t) * (1 - t) * line.alpha)), 2 + grow / 2);
			}
		}
	}

	private void burst(class_332 g, TreeSession s) {
		// A celebrated time of 0 means no burst.
		if (s.celebrated == 0 || Theme.current().motion() <= 0 || lines.isEmpty()) return;
		float t = (float) (Clock.nowMs() - s.celebrated) / Theme.current().ms(BURST_MS);
		if (t < 0 || t >= 1) return;

		var goal = line(0);
		// The burst centres on the plate of the first row.
		float cx = cx(0) + CARET + PLATE / 2f;
		float cy = goal.sy + 1 + PLATE / 2f;

		int[] colors = TreePaint.vanilla()
				? new int[] { 0xFFFFFF55, 0xFFFFFFFF, 0xFF55FF55 }
				: new int[] { TreePaint.success(), TreePaint.warning(), 0xFFFFFFFF, TreePaint.accent() };

		// Cubic ease-out: at t = 0.5, e = 1 − 0.125 = 0.875.
		float e = 1 - (1 - t) * (1 - t) * (1 - t);

		// Two rings spread from the goal before the sparks fly.
		for (int k = 0; k < 2; k++) {
			float tk = class_3532.method_15363((t - k * 0.12f) / 0.55f, 0, 1);
			if (tk <= 0 || tk >= 1) continue;
			int grow = Math.round((1 - (1 - tk) * (1 - tk)) * 16);
			SlateDraw.outline(g, Math.round(cx) - PLATE / 2 - grow, Math.round(cy) - PLATE / 2 - grow,
					PLATE + grow * 2, PLATE + grow * 2,
					Colors.withAlpha(colors[k], Math.round(224 * (1 - tk))), 2 + grow / 2);
		}

		// 22 sparks fly out 14 to 48 px (plus 6) and fall 22·t² px. Each lives 0.55 to 1 of the
		// burst and shrinks from 2 px to 1 halfway through its own life.
		for (int i = 0; i < 22; i++) {
			float angle = spark(i, 1) * 6.2831855f;
			float far = 14 + 34 * spark(i, 2);
			float life = 0.55f + 0.45f * spark(i, 3);
			float tk = t / life;
			if (tk >= 1) continue;

			int px = Math.round(cx + class_3532.method_15362(angle) * (6 + far * e));
			int py = Math.round(cy + class_3532.method_15374(angle) * (6 + far * e) + 22 * t * t);
			int size = tk < 0.5f ? 2 : 1;
			g.method_25294(px, py, px + size, py + size,
					Colors.withAlpha(colors[i % colors.length], Math.round(255 * (1 - tk * tk))));
		}
	}

	/**
	 * Mixes the spark index and salt into a fixed number in [0, 1), so each spark keeps the same
	 * path every frame.
	 */
	private static float spark(int i, int salt) {
		int h = (i * 31 + 7) * (int) 0x9E3779B1 + salt * (int) 0x85EBCA6B;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		return (h & 0xFFFF) / 65536f;
	}

	// --- the scrollbar --------------------------------------------------------------------

	private void scrollbar(class_332 g, int mouseX, int mouseY) {
		if (!scrollable()) return;
		var t = Theme.current();
		var p = t.palette();

		int bx = x + w - 4;
		// The thumb is h²/contentHeight tall, at least 12: with h 200 and content 800 it is 50. It
		// then slides over h − barH = 150 px as scroll goes from 0 to maxScroll = 600.
		int barH = Math.max(12, (int) ((long) h * h / Math.max(1, contentHeight)));
		int by = y + (int) ((h - barH) * (scroll.get() / Math.max(1, maxScroll())));
		// The thumb lights up within the 7 px on the right edge, or while being dragged.
		boolean hot = draggingBar || (mouseX >= x + w - 7 && mouseX < x + w && mouseY >= y && mouseY < y + h);

		if (t.isVanilla()) {
			g.method_25294(bx, y, bx + 3, y + h, 0x80000000);
			g.method_25294(bx, by, bx + 3, by + barH, hot ? 0xFFE0E0E0 : 0xFFA0A0A0);
			return;
		}

		SlateDraw.pixelRound(g, bx, y, 3, h, Colors.withAlpha(p.surface(), 128), 1);
		SlateDraw.pixelRound(g, bx, by, 3, barH, draggingBar ? p.accent() : hot ? p.textMuted() : p.borderStrong(), 1);

		int shade = Colors.withAlpha(p.bg(), 160);
		// Fades at the top and bottom show that content continues past that edge.
		if (scroll.get() > 0.5f) SlateDraw.vgradient(g, x, y, w - 5, 8, shade, 0);
		if (scroll.get() < maxScroll() - 0.5f) SlateDraw.vgradient(g, x, y + h - 8, w - 5, 8, 0, shade);
	}

	// --- EMI and tooltips -------------------------------------------------------------------

	/** The stack under the cursor, for EMI; nothing while in fold mode. */
	public EmiStackInteraction hoveredStack() {
		// In fold mode hovering picks handles, so nothing is offered to EMI.
		if (hovered == null || hovered.row.node == null || session == null || session.foldMode) {
			return EmiStackInteraction.EMPTY;
		}
		var ingredient = hovered.row.node.ingredient();
		return ingredient == null ? EmiStackInteraction.EMPTY
				: new EmiStackInteraction(ingredient, hovered.row.node.recipe(), false);
	}

	/** The tooltip for whatever the cursor is over. */
	@Nullable
	public List<class_5684> tooltip() {
		// Precedence: a fresh refusal message, then the hovered span, then the craft button, then
		// the row's own tooltip.
		var s = session;
		if (s == null) return null;

		if (refusedWhy != null && Clock.nowMs() - refusedAt < 2600) {
			// The message key is built from the refusal's name in lower case.
			return List.of(class_5684.method_32662(
					class_2561.method_43471("slate_crafting.tree.refused." + refusedWhy.name().toLowerCase(Locale.ROOT))
							.method_27694(st -> st.method_36139(TreePaint.danger() & 0xFFFFFF)).method_30937()));
		}

		if (hoveredSpan != null) {
			var out = new ArrayList<class_5684>();
			// Only hidden nodes that are steps are counted.
			long hiddenSteps = TreeRows.hidden(s.outline(), hoveredSpan.island).stream().filter(TreeNode::step).count();
			out.add(class_5684.method_32662(TreeTips.counted("slate_crafting.tree.island.fold", hiddenSteps, hiddenSteps).method_30937()));
			out.add(class_5684.method_32662(class_2561.method_43471("slate_crafting.tree.island.fold.keys")
					.method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF)).method_30937()));
			return out;
		}

		if (hovered == null || hovered.leaving) return null;
		if (zone == Zone.CRAFT) {
			var node = hovered.row.isIsland() ? s.fold(hovered.row).next : hovered.row.node;
			if (node == null) return null;
			long crafts = s.figures(node.path).crafts;
			var out = new ArrayList<class_5684>();
			out.add(class_5684.method_32662(class_2561.method_43469("slate_crafting.tree.craft", TreeActions.name(node.ingredient())).method_30937()));
			// The "craft all" line appears only when more than one craft is needed.
			if (crafts > 1) out.add(class_5684.method_32662(
					class_2561.method_43469("slate_crafting.tree.craft.all", crafts)
							.method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF)).method_30937()));
			return out;
		}

		return hovered.row.isIsland() ? TreeTips.island(s, hovered.row) : TreeTips.node(s, hovered.row.node);
	}

	// --- input --------------------------------------------------------------------------------

	public boolean mouseClicked(double mx, double my, int button) {
		var s = session;
		if (s == null || !contains(mx, my)) return false;
		if (button != 0 && button != 1) return false;

		// A click in the 7 px scrollbar column off the thumb first jumps so the thumb centres on
		// the cursor, then a drag starts from there. With h 200, barH 50 and my − y = 100, the
		// scroll becomes (100 − 25) / 150 × 600 = 300.
		if (button == 0 && scrollable() && mx >= x + w - 7) {
			int barH = Math.max(12, (int) ((long) h * h / Math.max(1, contentHeight)));
			int by = y + (int) ((h - barH) * (scroll.get() / Math.max(1, maxScroll())));
			if (!(my >= by && my < by + barH)) {
				scroll.snap((float) class_3532.method_15350(
						(my - y - barH / 2.0) / Math.max(1, h - barH) * maxScroll(), 0, maxScroll()));
			}
			draggingBar = true;
			dragStartY = my;
			dragStartScroll = scroll.target();
			return true;
		}

		// Hover is worked out again at the click point, so zone and hovered match the click rather
		// than the last frame.
		hover((int) mx, (int) my);

		// Left on a span diamond opens its island; right opens the island menu.
		if (hoveredSpan != null) {
			if (button == 0) {
				s.open(hoveredSpan.island, false);
				SlateSounds.tick();
			} else TreeMenus.island(s, hoveredSpan.island, mx, my);
			return true;
		}
		var line = hovered;
		// A click on empty space inside the view is still consumed.
		if (line == null) return true;
		var row = line.row;

		if (row.isIsland()) {
			if (zone == Zone.CRAFT && button == 0) {
				var next = s.fold(row).next;
				if (next != null) TreeActions.craft(s, next, EmiInput.isShiftDown());
			} else if (button == 0) {
				s.open(row.island, true);
				SlateSounds.tick();
			} else TreeMenus.island(s, row.island, mx, my);
			return true;
		}

		var node = row.node;

		// A right click also selects the step before opening its menu.
		if (button == 1) {
			s.selected = node.path;
			TreeMenus.row(s, node, mx, my);
			return true;
		}

		// The craft button crafts the step.
		if (zone == Zone.CRAFT) {
			TreeActions.craft(s, node, EmiInput.isShiftDown());
			return true;
		}

		// In fold mode a click picks an island end.
		if (s.foldMode) {
			pick(s, line);
			return true;
		}

		if (zone == Zone.CARET) {
			s.fold(node.path, !row.folded);
			SlateSounds.tick();
			return true;
		}

		// A second click on the same path within 320 ms counts as a double click.
		long now = Clock.nowMs();
		boolean again = node.path.equals(lastClicked) && now - lastClickAt < 320;
		lastClicked = node.path;
		lastClickAt = now;

		// A quick second click on the same step tries to craft it.
		if (again && TreeActions.craft(s, node, EmiInput.isShiftDown())) return true;

		if (!node.path.equals(s.selected)) SlateSounds.tick();
		s.selected = node.path;
		host.chosen(s, node);
		return true;
	}

	/**
	 * The first pick sets the point; picking it again clears it; any other step tries to make an
	 * island between the two. A refusal shakes the row and keeps the point, so another end can be
	 * tried.
	 */
	private void pick(TreeSession s, Line line) {
		String path = line.row.node.path;

		if (s.firstPoint == null) {
			s.firstPoint = path;
			SlateSounds.tick();
			return;
		}
		if (s.firstPoint.equals(path)) {
			s.firstPoint = null;
			SlateSounds.tick();
			return;
		}

		var refusal = s.island(s.firstPoint, path);
		// The pair already forms an island, so that island is opened and the pick ends.
		if (refusal == TreeRows.Refusal.ALREADY_THERE) {
			// Already an island: open it instead.
			var there = s.marks.island(s.firstPoint, path);
			if (there != null) s.open(there, false);
			s.firstPoint = null;
			SlateSounds.tick();
		} else if (refusal != null) {
			refusedId = line.row.id;
			refusedWhy = refusal;
			refusedAt = Clock.nowMs();
		} else {
			s.firstPoint = null;
			SlateSounds.click();
		}
		// The preview no longer matches the session, so it is worked out again on the next frame.
		preview = null;
		previewFor = null;
	}

	public boolean mouseReleased(double mx, double my, int button) {
		// Returns whether this release ended a scrollbar drag.
		boolean was = draggingBar;
		draggingBar = false;
		return was;
	}

	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		if (!draggingBar) return false;
		int barH = Math.max(12, (int) ((long) h * h / Math.max(1, contentHeight)));
		// Pointer movement maps to scroll in proportion to the track: maxScroll 600 over a 150 px
		// track moves 4 px of content per pixel dragged.
		double ratio = (double) maxScroll() / Math.max(1, h - barH);
		scroll.snap((float) class_3532.method_15350(dragStartScroll + (my - dragStartY) * ratio, 0, maxScroll()));
		return true;
	}

	/**
	 * Each wheel notch moves 40 px. The scroll is consumed even when nothing can scroll.
	 */
	public boolean mouseScrolled(double mx, double my, double amount) {
		if (session == null || !contains(mx, my)) return false;
		if (scrollable()) {
			scroll.set((float) class_3532.method_15350(scroll.target() - amount * ROW * 2, 0, maxScroll()));
		}
		return true;
	}

	public boolean keyPressed(int key, int scan, int modifiers) {
		var s = session;
		if (s == null || lines.isEmpty()) return false;

		// F with no modifiers toggles fold mode.
		if (key == GLFW.GLFW_KEY_F && modifiers == 0) {
			foldMode(s, !s.foldMode);
			return true;
		}
		// Escape first drops a pending first point, then leaves fold mode; otherwise it is left
		// for others.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			if (s.firstPoint != null) {
				s.firstPoint = null;
				return true;
			}
			if (s.foldMode) {
				foldMode(s, false);
				return true;
			}
			return false;
		}

		var at = s.selected == null ? null : byId.get(s.selected);

		switch (key) {
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				if (at == null) return false;
				// Enter tries to craft the selected step, with shift as the modifier; if nothing
				// is crafted, the step is reported as chosen.
				if (!TreeActions.craft(s, at.row.node, (modifiers & GLFW.GLFW_MOD_SHIFT) != 0)) {
					host.chosen(s, at.row.node);
				}
				return true;
			}
			case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
				// Up and down move between step rows, skipping island rows.
				int i = at == null ? (key == GLFW.GLFW_KEY_DOWN ? -1 : lines.size()) : at.row.index;
				// Steps on in the key's direction, passing over island rows; off either end
				// nothing changes.
				i += key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
				while (i >= 0 && i < lines.size() && lines.get(i).row.node == null) i += key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
				if (i >= 0 && i < lines.size()) select(s, lines.get(i));
				return true;
			}
			case GLFW.GLFW_KEY_RIGHT -> {
				if (at == null) return false;
				// Right opens a folded step, or else opens an island row right below it, or else
				// moves to that row if it is the step's first child.
				if (at.row.folded) {
					s.fold(at.row.node.path, false);
					SlateSounds.tick();
				} else if (at.row.index + 1 < lines.size()) {
					var under = lines.get(at.row.index + 1);
					if (under.row.isIsland()) {
						s.open(under.row.island, true);
						SlateSounds.tick();
					} else if (under.row.parent == at.row.index) select(s, under);
				}
				return true;
			}
			case GLFW.GLFW_KEY_LEFT -> {
				if (at == null) return false;
				// Left folds an open step with children, or else moves to the nearest ancestor
				// that is a step, passing over islands.
				if (at.row.hasChildren && !at.row.folded) {
					s.fold(at.row.node.path, true);
					SlateSounds.tick();
				} else for (int i = at.row.parent; i >= 0; i = lines.get(i).row.parent) {
					if (lines.get(i).row.node != null) {
						select(s, lines.get(i));
						break;
					}
				}
				return true;
			}
			case GLFW.GLFW_KEY_PAGE_UP -> {
				// Page keys move one view height less one row, so a row stays in sight across the
				// jump.
				scroll.set(class_3532.method_15363(scroll.target() - (h - ROW), 0, maxScroll()));
				return true;
			}
			case GLFW.GLFW_KEY_PAGE_DOWN -> {
				scroll.set(class_3532.method_15363(scroll.target() + (h - ROW), 0, maxScroll()));
				return true;
			}
			case GLFW.GLFW_KEY_HOME -> {
				scroll.set(0);
				return true;
			}
			case GLFW.GLFW_KEY_END -> {
				scroll.set(maxScroll());
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	public static void foldMode(TreeSession s, boolean on) {
		// Leaving fold mode drops any pending first point.
		s.foldMode = on;
		if (!on) s.firstPoint = null;
		SlateSounds.tick();
	}

	/**
	 * Selects a step, scrolls it into view and reports it to the host.
	 */
	private void select(TreeSession s, Line line) {
		s.selected = line.row.node.path;
		reveal(line);
		SlateSounds.tick();
		host.chosen(s, line.row.node);
	}

	private void reveal(Line line) {
		// Scrolls as little as needed to keep a 2 px margin, measured against the scroll target so
		// rapid moves chain. A line at top 300 with height 20 and target 0 in a view 200 tall sets
		// the target to 300 + 20 − 200 + 2 = 122.
		float at = scroll.target();
		if (line.top < at + 2) scroll.set(Math.max(0, line.top - 2));
		else if (line.top + line.height > at + h - 2) {
			scroll.set(Math.min(maxScroll(), line.top + line.height - h + 2));
		}
	}

	/** Scrolls the listed row with this id into view, if there is one. */
	public void reveal(String path) {
		var line = byId.get(path);
		if (line != null) reveal(line);
	}

	/** The screen point just right of a row's plate; null for an id that is
	 * not listed. */
	@Nullable
	public int[] placeOf(String id) {
		var line = byId.get(id);
		// The line is placed first, so the point is right even after the animation has settled.
		return line == null ? null : new int[] { cx(line.row.depth) + CARET + PLATE + 6, placed(line).sy + ROW / 2 };
	}

	/** Jumps to the bottom of the plan. */
	public void scrollToEnd() {
		scroll.snap(maxScroll());
	}

	/** Scrolls by the given pixels, wrapping back to the top past the end. */
	void scrollBy(int pixels) {
		float to = scroll.target() + pixels;
		// Past the end goes back to the top rather than stopping.
		scroll.snap(to > maxScroll() ? 0 : to);
	}

	/** The number of listed rows. */
	public int rowCount() {
		return lines.size();
	}
}
