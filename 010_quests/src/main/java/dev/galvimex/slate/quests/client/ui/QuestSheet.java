/*
 * Builds and draws a drawer for one quest that slides in from the right edge of a tree area, with
 * a head (medallion, title, status, progress rule) above a scrolling body of tags, description,
 * guide, sub-tree, tasks, rewards and linked quests. The tree calls place() with the area it may
 * cover, then show(), refresh() and close(); each of these that rebuilds goes through build(),
 * which re-reads live state from QuestsState, caches the head's text and lays body widgets out top
 * to bottom. Rendering and click handling recompute positions every frame from the open animation
 * through slideX() and layout(). Navigation and folding are handed to the Host; links inside the
 * description come back through quest() and url().
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateButton.Variant;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.text.RichText;
import dev.galvimex.slate.quests.client.text.RichTextView;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Quest sheet. A drawer that slides in over the right side of the tree: a head with the quest's
 * medallion, title and status, and a {@link SlateScrollPanel} body with tags, description, tasks,
 * rewards and links to related quests.
 */
public final class QuestSheet extends AbstractContainerWidget implements RichText.Host {

	/** Where a link or a chip sends the page, and where it asks where to send them. The sheet owns no
	 * camera, no pan, and no navigation state. */
	public interface Host {

		/** Walk the camera toward a step. */
		void goTo(String key);

		/** Open the step's nested tree as the page itself. */
		void enterTree(String key);

		/** Close the drawer. */
		void closeSheet();

		/** {@code key} opens a nested tree AND can be read where it is — the page unfolds behind the
		 * sheet instead of taking it over. */
		default boolean opensInPlace(String key) {
			// By default no key opens in place, so build() offers to enter the sub-tree instead.
			return false;
		}

		/** The key's tree is unfolded on the page right now. */
		default boolean unfolded(String key) {
			// By default every tree reports folded.
			return false;
		}

		/** Fold, or unfold-and-read. */
		default void unfold(String key, boolean open) {
		}
	}

	/**
	 * Pixel height of the head; the body starts this far below the top and the progress rule is
	 * drawn 5 px above it.
	 */
	private static final int HEAD = 52;
	private static final int PAD = 8;

	private final Host host;
	/**
	 * Real size comes from place() and position from layout().
	 */
	private final SlateScrollPanel body = new SlateScrollPanel(0, 0, 10, 10);
	private final SlateIconButton close;
	private final SlateIconButton pin;
	/**
	 * Holds pin, close and body in that order; the superclass dispatches clicks through this list.
	 */
	private final List<GuiEventListener> children = new ArrayList<>();

	/**
	 * Starts at 0 (hidden); show() drives it to 1 and close() back to 0, and slideX() and
	 * showing() read its current value.
	 */
	private final Anim open = new Anim(0f, 240, Ease.OUT_CUBIC);
	/**
	 * Stays at 1 so the head is opaque; show() snaps it to 0 only when one quest replaces another
	 * in an already open sheet, and head() uses it as alpha.
	 */
	private final Anim swap = new Anim(1f, 180, Ease.OUT_CUBIC);
	/**
	 * The open/closed intent, set at once, while open eases toward it; cover() and key() read
	 * this, not the animation.
	 */
	private boolean wanted;
	@Nullable private String key;

	/**
	 * The sheet's rectangle when fully open, computed in place().
	 */
	private int ax, ay, aw, ah;
	/**
	 * The tree's area, used as the scissor so the part slid past the edge is not drawn.
	 */
	private Rect clip = new Rect(0, 0, 0, 0);
	/**
	 * Last fraction per "key#taskIndex", so after a rebuild each task bar animates from where it
	 * was to its new value.
	 */
	private final Map<String, Float> shown = new HashMap<>();

	// Cached text for the head (rebuilt on change only — no per-frame alloc).
	@Nullable private BookIndex.Entry entry;
	private Rules.Status status = Rules.Status.LOCKED;
	private Component title = Component.empty();
	private Component subtitle = Component.empty();
	private Component standing = Component.empty();
	/**
	 * restingUntil of 0 means no countdown; restingSecond is the whole second last formatted, so
	 * resting is rebuilt at most once a second, and -1 forces the next frame to format it.
	 */
	private long restingUntil; private long restingSecond = -1; private Component resting = Component.empty();
	private int accent;
	/**
	 * Whole-quest completion drawn as the rule under the head.
	 */
	private final Anim progress = new Anim(0f, 480, Ease.OUT_CUBIC);

	// The folded tree's disclosure, its label flipping as the page (de)unfolds under it.
	@Nullable private SlateButton folder;
	/**
	 * The unfolded state the folder button's label last showed.
	 */
	private boolean folderUnfolded;

	public QuestSheet(Host host) {
		super(0, 0, 10, 10, Component.translatable("slate_quests.sheet"));
		this.host = host;
		close = new SlateIconButton(0, 0, 16, Icon.CLOSE, Component.translatable("slate_quests.sheet.close"), host::closeSheet);
		pin = new SlateIconButton(0, 0, 16, Icon.PIN, Component.translatable("slate_quests.pin"), this::togglePin);
		children.add(pin);
		children.add(close);
		children.add(body);
		// edgeFades(true) is enabled on the scrolling body.
		body.edgeFades(true);
	}

	public static int widthFor(int treeWidth) {
		// 44% of the tree width clamped to 172..240: tree 500 gives 220, tree 300 gives 132 raised
		// to 172, tree 700 gives 308 cut to 240.
		return Mth.clamp(Math.round(treeWidth * 0.44f), 172, 240);
	}

	/** Called by the tree with the area the sheet may cover. */
	public void place(Rect tree) {
		clip = tree;
		// Also kept at least 40 px narrower than the tree, but never under 120: tree 200 gives
		// min(172, 160) = 160; tree 140 gives min(172, 120) = 120.
		aw = Math.min(widthFor(tree.w()), Math.max(120, tree.w() - 40));
		ah = tree.h();
		// Right-aligned inside the tree area.
		ax = tree.right() - aw;
		ay = tree.y();
		setX(ax); setY(ay); setWidth(aw); setHeight(ah);
		// The body is inset by PAD on the left and 3 px on the right, and fills the height below
		// the head less 4 px.
		body.setWidth(aw - PAD - 3);
		body.setHeight(ah - HEAD - 4);
		// Rebuilding without entrance re-flows rows to the new width and restores the scroll
		// offset.
		if (key != null) build(false);
	}

	/** Open for a step. A different step resets the scroll and, if already open, cross-fades the head. */
	public void show(String key) {
		// Also true on the very first show, when the field is still null.
		boolean swapped = !key.equals(this.key);
		this.key = key;
		// A new quest forgets old bar values and starts scrolled to the top; showing the same
		// quest again keeps both.
		if (swapped) { shown.clear(); body.snapScroll(0); }
		// A closed sheet slides in; an open one showing a different quest cross-fades the head
		// instead; the same quest while open gets neither, yet is still rebuilt with entrance.
		if (!wanted) { wanted = true; open.set(1f); }
		else if (swapped) { swap.snap(0f); swap.set(1f); }
		build(true);
	}

	/** Recompute against live state (the step is re-read, not trusted). */
	public void refresh() {
		if (key == null) return;
		// The quest no longer exists, so the host is asked to close the sheet rather than build an
		// empty body.
		if (QuestsState.entry(key) == null) { host.closeSheet(); return; }
		build(false);
	}

	public void close() {
		// Calling close() on a closed sheet does nothing.
		if (!wanted) return;
		wanted = false;
		open.set(0f);
		// Drops focus so keys no longer reach widgets that are sliding away.
		setFocused(null);
	}

	public boolean isOpen() {
		return wanted;
	}

	/** Open, or still animating out. */
	public boolean showing() {
		// The 0.01 threshold keeps drawing and hit testing alive while the slide-out runs.
		return wanted || open.get() > 0.01f;
	}

	/** Horizontal space the open sheet covers — only taken once something is shown. */
	public int cover() {
		return wanted ? aw : 0;
	}

	/** The full width the sheet opens to, whether or not it is open. */
	public int openWidth() {
		return aw;
	}

	/** The step currently shown, or null. */
	@Nullable public String key() {
		// The field keeps the last key after close so show() and refresh() can compare against it;
		// callers see null while closed.
		return wanted ? key : null;
	}

	void scrollToEnd() {
		body.snapScroll(body.maxScroll());
	}

	private void togglePin() {
		// Only flips the stored pin; the button's toggled look and tip are set in build().
		if (key != null) QuestsState.pin(key, !QuestsState.pinned(key));
	}

	// ================================================================= build =================================================================

	private void build(boolean entrance) {
		// Saved before clear() so a non-entrance rebuild can return to the same spot in finish().
		double keep = body.scrollAmount();
		body.clear();
		// Reset so folder() does nothing unless this build creates a new disclosure button.
		folder = null;
		entry = QuestsState.entry(key);
		// With no entry the body stays empty and head() draws nothing.
		if (entry == null) return;
		BookIndex.Entry e = entry;
		Quest q = e.quest();
		String k = e.key();

		QuestState st = QuestsState.state(k);
		status = QuestsState.status(k);
		accent = QuestPainter.accentOf(e.chapter());
		// On entrance the head rule grows from 0; otherwise it eases from its current value.
		if (entrance) progress.snap(0f);
		progress.set(status.done() ? 1f : QuestsState.fraction(k));

		Theme t = Theme.current(); Palette p = t.palette(); boolean van = t.isVanilla();
		// A locked SECRET quest hides its title, subtitle, tags and details; only a lock notice
		// and its links are shown.
		boolean secret = status == Rules.Status.LOCKED && q.visibility == Quest.Visibility.SECRET;

		title = secret ? QuestText.secret() : QuestText.title(e);
		subtitle = secret ? Component.empty() : QuestText.text(q.subtitle);
		standing = QuestText.status(status);
		// A countdown is only kept for repeatable quests whose cooldown ends in the future.
		restingUntil = (q.repeatable && st.readyAt > System.currentTimeMillis()) ? st.readyAt : 0;
		restingSecond = -1;
		boolean pinned = QuestsState.pinned(k);
		pin.toggled(pinned);
		pin.tip(Component.translatable(pinned ? "slate_quests.unpin" : "slate_quests.pin"));
		// Hidden on secret quests, and on done quests unless already pinned, so a pinned finished
		// quest can still be unpinned.
		pin.visible = !secret && (pinned || !status.done());

		// Each add() returns the bottom edge of what it placed; the constants added after it are
		// the gaps below.
		int w = body.innerWidth() - 2;
		int y = 2;

		if (secret) {
			// The + 6 gap below the notice is followed by the links, then finish(), and build()
			// returns early.
			y = add(new SheetParts.Fact(w, Icon.LOCK, null, 0, () -> Component.translatable("slate_quests.card.secret")), 0, y) + 6;
			y = links(e, w, y);
			finish(y, keep, entrance);
			return;
		}

		List<SheetParts.Tags.Tag> tags = SheetParts.tags();
		int quiet = van ? 0xFFA0A0A0 : p.textMuted();
		// TEAM sync gets a blue tag; per-player sync uses the muted colour.
		boolean team = e.sync() == Quest.Sync.TEAM;
		tags.add(new SheetParts.Tags.Tag(QuestText.sync(e),
				team ? (van ? 0xFF7FB8FF : 0xFF5BA8E0) : quiet,
				Component.translatable(team ? "slate_quests.sheet.sync.team" : "slate_quests.sheet.sync.player")));
		// Advancement quests show their frame, with CHALLENGE in a colour of its own.
		if (q.isAdvancement())
			tags.add(new SheetParts.Tags.Tag(Component.translatable("slate_quests.sheet.frame." + q.frame.name().toLowerCase(java.util.Locale.ROOT)),
					q.frame == Quest.Frame.CHALLENGE ? 0xFFD076C9 : (van ? 0xFFFFFF55 : 0xFFE0A458),
					Component.translatable("slate_quests.sheet.advancement")));
		if (q.optional) tags.add(new SheetParts.Tags.Tag(Component.translatable("slate_quests.sheet.optional"), quiet,
				Component.translatable("slate_quests.sheet.optional.tip")));
		if (q.repeatable) tags.add(new SheetParts.Tags.Tag(Component.translatable("slate_quests.sheet.repeatable"),
				van ? 0xFF55FF55 : p.success(),
				q.cooldownSeconds > 0 ? Component.translatable("slate_quests.sheet.repeatable.rest", QuestText.span(q.cooldownSeconds * 1000L))
					: Component.translatable("slate_quests.sheet.repeatable.tip")));
		// The auto-claim tag needs rewards to claim and is skipped for advancements.
		if (q.autoClaim && !q.rewards.isEmpty() && !q.isAdvancement())
			tags.add(new SheetParts.Tags.Tag(Component.translatable("slate_quests.sheet.auto_claim"), quiet,
					Component.translatable("slate_quests.sheet.auto_claim.tip")));
		// Sequential order only matters with two or more tasks.
		if (q.sequential && q.tasks.size() > 1)
			tags.add(new SheetParts.Tags.Tag(Component.translatable("slate_quests.sheet.sequential"), quiet,
					Component.translatable("slate_quests.sheet.sequential.tip")));
		y = add(new SheetParts.Tags(w, tags), 0, y) + 6;

		// Locked quests with hidden details stop after the tags for anyone who cannot edit: lock
		// notice, links, done.
		if (q.hideDetails && status == Rules.Status.LOCKED && !QuestsState.canEdit()) {
			y = add(new SheetParts.Fact(w, Icon.LOCK, null, 0, () -> Component.translatable("slate_quests.sheet.details_hidden")), 0, y) + 6;
			y = links(e, w, y);
			finish(y, keep, entrance);
			return;
		}

		// Hidden text is replaced by an eye notice until the quest is done, unless the player can
		// edit.
		if (!q.description.isEmpty() && q.hideText && !status.done() && !QuestsState.canEdit()) {
			y = add(new SheetParts.Fact(w, Icon.EYE, null, 0, () -> Component.translatable("slate_quests.sheet.text_hidden")), 0, y) + 6;
		} else if (!q.description.isEmpty()) {
			RichText rt = RichText.of(q.description);
			// A description that parses to nothing adds no view; the sheet is the view's host, so
			// its links reach quest() and url().
			if (!rt.isEmpty()) y = add(new RichTextView(0, 0, w, rt, this), 0, y) + PAD;
		}

		if (!q.guide.isBlank()) {
			// When guide pages are unavailable the button still shows but is disabled, with a tip
			// saying the page is missing.
			boolean there = GuidePages.available();
			SlateButton guide = new SlateButton(0, 0, w, 20, Component.translatable("slate_quests.sheet.guide"),
					() -> GuidePages.open(q.guide)).variant(Variant.SECONDARY).icon(Icon.BOOKMARK);
			guide.active = there;
			guide.tip(there ? Component.translatable("slate_quests.sheet.guide.tip", GuidePages.words(q.guide))
					: Component.translatable("slate_quests.sheet.guide.missing", GuidePages.words(q.guide)));
			y = add(guide, 0, y) + PAD;
		}

		// A gateway quest either unfolds its sub-tree behind the sheet or offers to enter it.
		QuestBook book = QuestsState.book();
		// Only a gateway with a loaded book and a subtree chapter that resolves gets a sub-tree
		// section; otherwise both branches below are skipped.
		Chapter sub = q.isGateway() && book != null ? book.chapter(q.subtree) : null;
		if (sub != null && host.opensInPlace(k)) {
			// Reads the host's state at click time, so one runnable both folds and unfolds.
			Runnable toggle = () -> host.unfold(k, !host.unfolded(k));
			y = add(new SheetParts.TreeCard(w, sub, true, toggle), 0, y) + 4;
			folder = new SlateButton(0, 0, w, 20, Component.empty(), toggle);
			// Seeded opposite to the host's current state so the folder() call that follows sees a
			// mismatch and writes label, tip, variant and icon at once.
			folderUnfolded = !host.unfolded(k);
			folder();
			y = add(folder, 0, y) + PAD;
		} else if (sub != null) {
			// If BookStats reports the sub-tree not open, the enter button is disabled and tipped
			// as locked.
			boolean subOpen = BookStats.open(sub);
			y = add(new SheetParts.TreeCard(w, sub, subOpen, () -> host.enterTree(k)), 0, y) + 4;
			SlateButton into = new SlateButton(0, 0, w, 20, Component.translatable("slate_quests.open_tree"),
					() -> host.enterTree(k)).variant(Variant.PRIMARY).icon(Icon.COMPASS);
			into.active = subOpen;
			if (!subOpen) into.tip(Component.translatable("slate_quests.sheet.tree_locked"));
			y = add(into, 0, y) + PAD;
		}

		if (!q.tasks.isEmpty()) {
			int done = 0;
			for (int i = 0; i < q.tasks.size(); i++)
				if (status.done() || Rules.taskDone(q.tasks.get(i), st.task(i))) done++;
			// Any-task quests with more than one task show that note instead of a count such as
			// QuestText.count(1, 3).
			Component note = q.anyTask && q.tasks.size() > 1
				? Component.translatable("slate_quests.sheet.any_task") : Component.literal(QuestText.count(done, q.tasks.size()));
			y = add(new SheetParts.Caption(w, Component.translatable("slate_quests.tasks"), note), 0, y) + 3;
			for (int i = 0; i < q.tasks.size(); i++) {
				Task task = q.tasks.get(i);
				final int ti = i;
				// A done quest shows each task at its full count.
				long count = status.done() ? task.count : st.task(i);
				boolean fin = Rules.taskDone(task, count);
				// In a sequential quest a task is waiting while Rules.taskOpen says earlier tasks
				// still block it.
				boolean waiting = !fin && q.sequential && !status.done() && !Rules.taskOpen(q, st.tasks, i);
				// Only unfinished manual tasks of an open, unblocked quest get a button; the row
				// then reserves 58 px for the 54 px button placed at w - 54.
				boolean submits = task.manual() && !fin && status.open() && !waiting;
				float frac = Rules.taskFraction(task, count);
				// The bar starts at the remembered fraction; with none it starts at 0 on entrance,
				// or at its current value (no animation) otherwise. The new value is stored for
				// the next build.
				float anim = shown.getOrDefault(k + "#" + i, entrance ? 0f : frac);
				shown.put(k + "#" + i, frac);
				// While the task is not done, its note follows the label, dimmed.
				Component what = QuestText.note(q, task, i, st);
				Component label = what == null || fin ? QuestText.label(task)
					: Component.empty().append(QuestText.label(task)).append(" ")
						.append(what.copy().withStyle(s -> s.withColor(quiet & 0xFFFFFF)));
				SheetParts.TaskRow row = new SheetParts.TaskRow(w, QuestIcons.of(task), label, QuestText.count(task, count).getString(),
						anim, frac, fin, status == Rules.Status.LOCKED || waiting, submits ? 58 : 0, taskTip(task));
				add(row, 0, y);
				if (submits) {
					SlateButton b = new SlateButton(0, 0, 54, 16,
						Component.translatable(task.is("checkmark") ? "slate_quests.task.tick" : "slate_quests.task.submit"),
						() -> QuestActions.submit(k, ti, null)).variant(Variant.PRIMARY);
					b.tip(Component.translatable(task.is("checkmark") ? "slate_quests.task.tick.tip" : "slate_quests.task.submit.tip"));
					add(b, w - 54, y + 3);
				}
				// The button overlays the row, so only the row height plus 2 px advances y.
				y += row.getHeight() + 2;
			}
			y += 6;
		}

		if (!q.rewards.isEmpty()) {
			// Rewards wait for a manual claim unless the quest auto-claims or is an advancement.
			boolean claims = status.done() && !q.autoClaim && !q.isAdvancement();
			// waiting counts unclaimed rewards that need a click, choice notes whether any is a
			// choice, and shown2 whether at least one row will be visible, so the caption is
			// skipped when all are hidden.
			int waiting = 0; boolean choice = false; boolean shown2 = false;
			for (int i = 0; i < q.rewards.size(); i++) {
				Reward r = q.rewards.get(i);
				if (!r.hidden || QuestsState.canEdit()) shown2 = true;
				// Rewards marked atOnce are never counted as waiting.
				if (claims && !st.claimed(i) && !r.atOnce()) { waiting++; if (r.is("choice")) choice = true; }
			}
			// No note before the quest is done; afterwards either the waiting count or "claimed".
			Component note = !status.done() ? null
				: waiting > 0 ? Component.translatable("slate_quests.sheet.rewards.waiting", waiting)
				: Component.translatable("slate_quests.sheet.rewards.claimed");
			if (shown2) y = add(new SheetParts.Caption(w, Component.translatable("slate_quests.rewards"), note), 0, y) + 3;
			for (int i = 0; i < q.rewards.size(); i++) {
				Reward reward = q.rewards.get(i);
				// Hidden rewards are skipped for non-editors, but i still carries the reward's own
				// index for claims.
				if (reward.hidden && !QuestsState.canEdit()) continue;
				final int ri = i;
				// Shown as claimed once done if no manual claim is needed, it was claimed, or it
				// is atOnce.
				boolean claimed = status.done() && (!claims || st.claimed(i) || reward.atOnce());
				boolean awaiting = claims && !st.claimed(i) && !reward.atOnce();
				// Only one mark is shown: team before hidden before auto, and auto only when the
				// quest itself does not auto-claim.
				Component mark = reward.team ? Component.translatable("slate_quests.sheet.reward.team")
					: reward.hidden ? Component.translatable("slate_quests.sheet.reward.hidden")
					: reward.auto && !q.autoClaim ? Component.translatable("slate_quests.sheet.reward.auto") : null;
				SheetParts.RewardRow row = new SheetParts.RewardRow(w, QuestIcons.of(reward), QuestText.label(reward), mark,
						claimed, awaiting, awaiting ? 54 : 0, () -> rewardTip(reward));
				add(row, 0, y);
				if (awaiting) {
					boolean pick = reward.is("choice");
					// A one-element array lets the click lambda read the button's live position;
					// the choice popup opens 2 px below its bottom-right corner.
					SlateButton[] anchor = new SlateButton[1];
					anchor[0] = new SlateButton(0, 0, 50, 16,
						Component.translatable(pick ? "slate_quests.sheet.choose" : "slate_quests.sheet.claim"),
						() -> {
							if (pick) Popups.open(new RewardChoicePopup(anchor[0].getX() + anchor[0].getWidth(),
								anchor[0].getY() + anchor[0].getHeight() + 2, reward, c -> QuestActions.claim(k, ri, c, null)));
							else QuestActions.claim(k, ri, 0, null);
						}).variant(Variant.SECONDARY);
					add(anchor[0], w - 50, y + 3);
				}
				y += row.getHeight() + 2;
			}
			// A claim-all button, with index -1, appears for two or more waiting rewards and none
			// of them a choice.
			if (waiting >= 2 && !choice)
				y = add(new SlateButton(0, 0, w, 20, Component.translatable("slate_quests.claim"),
					() -> QuestActions.claim(k, -1, 0, null)).variant(Variant.PRIMARY).icon(Icon.STAR_FILLED), 0, y + 2) + 2;
			y += 6;
		}

		y = links(e, w, y);

		if (status.done()) {
			String by = st.doneBy; long at = st.doneAt;
			Component who = by.isBlank() ? Component.translatable("slate_quests.sheet.done", QuestText.ago(at))
				: Component.translatable("slate_quests.sheet.done_by", by, QuestText.ago(at));
			// A blank doneBy shows a check icon; a name shows that player's face.
			y = add(new SheetParts.Fact(w, by.isBlank() ? Icon.CHECK : null, by.isBlank() ? null : face(by), 0, () -> who), 0, y) + 2;
		}
		if (q.repeatable) {
			// The singular key is used for exactly one completion.
			if (st.times > 0)
				y = add(new SheetParts.Fact(w, Icon.REFRESH, null, 0, () -> Component.translatable(st.times == 1
					? "slate_quests.sheet.times.one" : "slate_quests.sheet.times", st.times)), 0, y) + 2;
			if (st.readyAt > System.currentTimeMillis())
				y = add(new SheetParts.Fact(w, Icon.CLOCK, null, van ? 0xFFFFAA00 : p.warning(), () -> {
					long left = st.readyAt - System.currentTimeMillis();
					return left > 0 ? Component.translatable("slate_quests.sheet.resting", QuestText.span(left))
						: Component.translatable("slate_quests.sheet.ready");
				}), 0, y) + 2;
		}
		finish(y, keep, entrance);
	}

	/** Keep the folded tree's disclosure in step with whether the tree is unfolded right now. */
	private void folder() {
		SlateButton b = folder; String k = key;
		if (b == null || k == null) return;
		boolean unfolded = host.unfolded(k);
		// Only writes to the button when the host's state has changed since the last write.
		if (unfolded == folderUnfolded) return;
		folderUnfolded = unfolded;
		b.setMessage(Component.translatable(unfolded ? "slate_quests.inline.fold" : "slate_quests.inline.open"));
		b.tip(Component.translatable(unfolded ? "slate_quests.inline.fold.tip" : "slate_quests.inline.open.tip"));
		b.variant(unfolded ? Variant.SECONDARY : Variant.PRIMARY).icon(unfolded ? Icon.MINUS : Icon.PLUS);
	}

	/** Requirements + things this opens. Warps, never draws lines across the page. */
	private int links(BookIndex.Entry e, int w, int y) {
		BookIndex index = QuestsState.index();
		if (index == null) return y;
		Quest q = e.quest();
		if (!e.deps().isEmpty()) {
			// For ANY mode with several deps the note reads needed-of-total: 4 deps with minDeps 0
			// gives 1 of 4; with minDeps 6 it gives 4 of 4.
			Component note = q.depMode == Quest.DepMode.ANY && e.deps().size() > 1
				? Component.translatable("slate_quests.sheet.needs.any", Math.min(e.deps().size(), Math.max(1, q.minDeps)), e.deps().size()) : null;
			y = add(new SheetParts.Caption(w, Component.translatable("slate_quests.sheet.needs"), note), 0, y) + 3;
			y = chips(e.deps(), w, y) + PAD;
		}
		// The chapter's own requirements are only listed while this quest is locked or hidden,
		// without the direct deps already listed above.
		if (status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN) {
			List<String> opens = new ArrayList<>(BookStats.needs(e.chapter()));
			opens.removeAll(e.deps());
			if (!opens.isEmpty()) {
				y = add(new SheetParts.Caption(w, Component.translatable(e.chapter().isSubtree()
					? "slate_quests.sheet.tree_needs" : "slate_quests.sheet.chapter_needs"), null), 0, y) + 3;
				y = chips(opens, w, y) + PAD;
			}
		}
		List<String> next = new ArrayList<>();
		// Only dependents whose status is visible are offered as next steps.
		for (String d : index.dependents(e.key())) if (QuestsState.status(d).visible()) next.add(d);
		if (!next.isEmpty()) {
			y = add(new SheetParts.Caption(w, Component.translatable("slate_quests.sheet.leads"), null), 0, y) + 3;
			y = chips(next, w, y) + PAD;
		}
		return y;
	}

	private int chips(List<String> keys, int w, int top) {
		List<SheetParts.QuestChip> chips = new ArrayList<>();
		// At most 12 chips are placed; later keys with an entry are counted for a "more" line,
		// while keys without one are dropped uncounted.
		int more = 0;
		for (String k : keys) {
			var entry = QuestsState.entry(k);
			if (entry == null) continue;
			if (chips.size() >= 12) { more++; continue; }
			Rules.Status s = QuestsState.status(k);
			// Hidden quests and locked SECRET quests show the secret title instead of their own.
			boolean secret = s == Rules.Status.HIDDEN
				|| (s == Rules.Status.LOCKED && entry.quest().visibility == Quest.Visibility.SECRET);
			chips.add(new SheetParts.QuestChip(secret ? QuestText.secret() : QuestText.title(entry), w,
				SheetParts.dot(s, QuestPainter.accentOf(entry.chapter())), () -> host.goTo(k)));
		}
		// flow() positions the chips in rows within w and returns the bottom edge; each chip is
		// added to the body at the spot it picks.
		int y = SheetParts.flow(chips, w, top, (c, cx, cy) -> body.add(c, cx, cy));
		if (more > 0) {
			int n = more;
			y = add(new SheetParts.Fact(w, null, null, 0, () -> Component.translatable("slate_quests.card.more", n)), 0, y + 3);
		}
		return y;
	}

	/** Add to the scroll body and account for it — the body owns the flow. */
	private int add(AbstractWidget widget, int x, int y) {
		body.add(widget, x, y);
		return y + widget.getHeight();
	}

	private void finish(int height, double keep, boolean entrance) {
		// 6 px margin below the last widget.
		body.setContentHeight(height + 6);
		if (entrance) {
			// Entrance staggers each renderable child's entrance animation, starting from index 3
			// and passing each call's returned index on; otherwise the saved scroll is restored.
			int i = 3;
			for (var gel : body.children()) if (gel instanceof net.minecraft.client.gui.components.Renderable r) i = SlateScreen.entrance(r, i);
		} else body.snapScroll(keep);
	}

	private static java.util.List<net.minecraft.network.chat.Component> taskTip(Task task) {
		return dev.galvimex.slate.quests.client.text.Tips.task(task, 0xA19F97);
	}

	private static java.util.List<net.minecraft.network.chat.Component> rewardTip(Reward reward) {
		return dev.galvimex.slate.quests.client.text.Tips.reward(reward, 0xA19F97);
	}

	/** Skin texture for a player name: the tab list, then the local player, then the default skin for
	 * the name's offline UUID. */
	private static ResourceLocation face(String name) {
		Minecraft mc = Minecraft.getInstance();
		// The tab list is tried first, then the local player's own profile, then the default skin
		// for the offline UUID derived from the name.
		if (mc.getConnection() != null) {
			PlayerInfo info = mc.getConnection().getPlayerInfo(name);
			if (info != null) return info.getSkin().texture();
		}
		if (mc.player != null && mc.player.getGameProfile().getName().equals(name))
			return mc.player.getSkin().texture();
		return DefaultPlayerSkin.get(UUIDUtil.createOfflinePlayerUUID(name)).texture();
	}

	// ================================================================= links =================================================================

	@Override public void quest(String ref) {
		// Quest links in the description walk the camera through the host.
		host.goTo(ref);
	}

	@Override public void url(String url) {
		try {
			URI uri = new URI(url.trim());
			// A URI with no scheme becomes "" and is dropped; only http and https reach the
			// confirm screen, and strings that fail to parse are ignored by the catch.
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			if (!scheme.equals("http") && !scheme.equals("https")) return;
			ConfirmLinkScreen.confirmLinkNow(Minecraft.getInstance().screen, uri, false);
		} catch (Exception ignored) {}
	}

	// ================================================================= widget =================================================================

	public List<? extends GuiEventListener> children() {
		return children;
	}

	public boolean holds(@Nullable GuiEventListener focus) {
		// True for the sheet itself, its pin, close and body, and any widget inside the body.
		return focus == this || focus != null && (focus == pin || focus == close || focus == body
			|| body.children().contains(focus));
	}

	private int slideX() {
		// At open 1 the sheet sits at ax; at 0 it is aw + 6 px to the right, just past the edge.
		// With aw 200 and open 0.5 it is at ax + 103.
		return ax + Math.round((1f - open.get()) * (aw + 6));
	}

	private boolean within(double mx, double my) {
		// The left edge follows the slide while the right edge stays at ax + aw.
		return showing() && mx >= slideX() && mx < ax + aw && my >= ay && my < ay + ah;
	}

	@Override public boolean isMouseOver(double mx, double my) {
		return within(mx, my);
	}

	@Override public boolean mouseClicked(double mx, double my, int button) {
		// A sheet sliding out takes no clicks; layout() runs first so children are hit-tested
		// where they are drawn this frame.
		if (!wanted || !within(mx, my)) return false;
		layout();
		if (super.mouseClicked(mx, my, button)) return true;
		// A click inside the sheet that no child takes is still consumed.
		setFocused(null); // capture the click so it never reaches the canvas
		return true;
	}

	@Override public boolean mouseScrolled(double mx, double my, double dh, double dv) {
		if (!within(mx, my)) return false;
		// Wheel input anywhere over the sheet, head included, scrolls the body and is always
		// consumed.
		body.mouseScrolled(mx, my, dh, dv);
		return true; // consumed
	}

	private void layout() {
		int x = slideX();
		setX(x); body.setX(x + PAD); body.setY(ay + HEAD);
		close.setX(x + aw - 21); close.setY(ay + 5);
		// Close sits 21 px in from the right edge and pin 18 px left of it, both 5 px below the
		// top.
		pin.setX(x + aw - 39); pin.setY(ay + 5);
	}

	@Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		if (!showing()) return;
		// folder() runs every frame so the disclosure label follows fold changes made elsewhere on
		// the page.
		layout(); folder();
		Theme t = Theme.current(); Palette p = t.palette(); boolean van = t.isVanilla();
		SlateDraw.font();
		int x = slideX(), y = ay, w = aw, h = ah;
		// Reaches 1 once open passes about 0.71, so the shadow is fully dark before the slide
		// ends.
		float in = Mth.clamp(open.get() * 1.4f, 0f, 1f);
		g.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
		try {
			if (van) {
				g.fill(x, y, x + w, y + h, 0xFF0C0C0C); // no shadow, no inset
				SlateDraw.vanillaDialog(g, x, y, w, h, 1f);
			} else {
				// A shadow along the left edge, the plate, and an inset highlight along the top.
				g.fill(x - 2, y + 3, x, y + h, Colors.scaleAlpha(p.shadow(), in));
				SlateDraw.popupPlate(g, x, y, w, h, p.bg2(), p.borderStrong(), 0f, 1f);
				SlateDraw.hline(g, x + t.radius() + 1, y + 1, w - 2 * t.radius() - 2, 0x14FFFFFF);
			}
			// enterPanel/exitPanel stay paired through the finally even if drawing throws.
			Theme.enterPanel(); // the head and rows paint on the plate stamped above
			try {
				head(g, x, y, w, van);
				close.render(g, mouseX, mouseY, partialTick);
				if (pin.visible) pin.render(g, mouseX, mouseY, partialTick);
				body.render(g, mouseX, mouseY, partialTick);
			} finally {
				Theme.exitPanel();
			}
		} finally {
			g.disableScissor();
		}
	}

	/** The head: medallion, title, subtitle, status line and the progress rule. */
	private void head(GuiGraphics g, int x, int y, int w, boolean van) {
		BookIndex.Entry e = entry;
		if (e == null) return;
		Palette p = Theme.current().palette();
		Font font = SlateDraw.font();
		// Clamped so an overshooting ease cannot push alpha past 1.
		float fade = Mth.clamp(swap.get(), 0f, 1f); // cross-fade when the shown quest changes

		// The map's medallion, not a second vocabulary.
		UiBits.medallion(g, e, status, accent, x + 27, y + 26, 1.36f, fade);

		// Text starts 50 px in, past the medallion, and stops 44 px short of the right edge, clear
		// of pin and close.
		int tx = x + 50, tw = w - 50 - 44;
		SlateDraw.drawScrollingText(g, Fonts.heading(title), tx, y + 9, tw,
			Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), Math.max(0.03f, fade)), van);
		int ty = y + 21;
		// A subtitle pushes the status line down 11 px.
		if (!subtitle.getString().isEmpty()) {
			SlateDraw.drawScrollingText(g, subtitle, tx, ty, w - 50 - PAD,
				Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), Math.max(0.03f, fade)), van);
			ty += 11;
		}
		int sc = UiBits.statusColor(status, accent); Component stands = standing;
		long left = restingUntil == 0 ? 0 : restingUntil - System.currentTimeMillis();
		// While resting, the countdown replaces the status in the warning colour; 65,400 ms left
		// gives second 65, so the text is rebuilt only when that number changes.
		if (left > 0) { if (left / 1000 != restingSecond) { restingSecond = left / 1000; resting = Component.translatable("slate_quests.sheet.resting", QuestText.span(left)); }
			stands = resting; sc = van ? 0xFFFFAA00 : p.warning(); }
		g.fill(tx, ty + 2, tx + 4, ty + 6, Colors.scaleAlpha(sc, fade));
		g.drawString(font, SlateDraw.truncate(stands, w - 50 - PAD - 8), tx + 8, ty, Colors.scaleAlpha(sc, Math.max(0.03f, fade)), van);

		// Divider + quest progress.
		int ly = y + HEAD - 5;
		g.fill(x + PAD, ly, x + w - PAD, ly + 1, van ? 0xFF373737 : p.border());
		float frac = progress.get();
		// The rule spans w - 2 * PAD: with w 220 that is 204 px, so frac 0.5 fills 102 px in the
		// status colour.
		if (frac > 0f) g.fill(x + PAD, ly, x + PAD + Math.round((w - 2 * PAD) * frac), ly + 1, Colors.scaleAlpha(sc, fade));
	}

	@Override protected void updateWidgetNarration(NarrationElementOutput out) {
	}
}
