package dev.galvimex.slate.quests.client.dev;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.editor.QuestEditor;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.TreeView;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.server.adv.AdvAccount;
import dev.galvimex.slate.quests.server.adv.AdvOptions;
import dev.galvimex.slate.quests.server.adv.AdvService;
import dev.galvimex.slate.quests.server.adv.AdvTrees;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Dev screen converting advancement trees into a quest chapter: the options in a left column, a live
 * preview on the canvas to its right, and the convert button on the footer.
 */
public final class AdvConvertScreen extends SlateScreen {
	/** Id of the temporary preview chapter put into the book while this screen is open. */
	static final String PREVIEW = "~adv-preview";

	private static final int LINE = 20, GAP = 3, LABEL = 54, FOOT = 24, STRIP = 24, TREE_ROW = 16;
	/**
	 * Quiet time after a change before a preview is asked for, so a run of typing sends one
	 * request when it stops rather than one per key.
	 */
	private static final int ASK_AFTER_MS = 160;

	private final List<String> asked;

	private record Group(String id, String title, boolean fresh) {}

	private final List<AdvTrees.Tree> trees = new ArrayList<>();
	private int current;
	private boolean resolved, converting, dirty = true, groupChosen;
	private long dirtyAtMs;
	private int askedNo, answeredNo;

	private final QuestCanvas canvas = new QuestCanvas(0, 0, 10, 10, new SlateQuestPainter());
	private @Nullable AdvService.Preview preview;
	private @Nullable Component problem;
	private String shownRoot = "";
	private Rect left = new Rect(0, 0, 0, 0);
	private Rect stage = new Rect(0, 0, 0, 0);
	private Rect strip = new Rect(0, 0, 0, 0);
	private Rect foot = new Rect(0, 0, 0, 0);

	private @Nullable SlateButton convert;
	private @Nullable SlateSegmented<String> exists;
	private @Nullable SlateTextField idField;

	private static final int PARTLY = 0xFFE0A458, KEPT = 0xFF6FA8DC, HIDDEN = 0xFFB9B4A8;

	public AdvConvertScreen(@Nullable Screen parent, List<String> roots) {
		super(Component.translatable("slate_quests.adv.title"), parent);
		this.asked = new ArrayList<>(roots);
		// Opening a node selects it.
		canvas.onOpen(key -> {
			canvas.select(key);
			SlateSounds.tick();
		});
	}

	/**
	 * Matches the asked roots, namespaces or "*" against the server's tree list. On first success the
	 * shared options take over the earlier settings of the first tree that has some, or else default the
	 * group to the first tree's mod.
	 */
	private void resolve() {
		if (resolved) return;
		AdvService.Trees all = AdvClient.trees();
		if (all == null) {
			// Ask for the list; tick() retries until it arrives.
			AdvClient.want();
			return;
		}
		resolved = true;
		// Every asked word is tried against every tree; contains() keeps a tree matched by several
		// words, e.g. its root and its namespace, from appearing twice.
		for (String word : asked) for (AdvTrees.Tree t : all.trees) {
			if ((word.equals("*") || t.root.equals(word) || t.namespace.equals(word)) && !trees.contains(t))
				trees.add(t);
		}
		// Nothing matched: resolved stays true, so render() shows the "no tree" panel rather than
		// loading.
		if (trees.isEmpty()) return;
		// Only once, so a later pass never overwrites what the user picked.
		if (!groupChosen) {
			AdvOptions o = AdvClient.options();
			AdvOptions before = null;
			for (AdvTrees.Tree t : trees) {
				if (before == null && t.options != null) before = t.options;
			}
			if (before != null) {
				o.tasks = before.tasks;
				o.order = before.order;
				o.kind = before.kind;
				o.rewards = before.rewards;
				o.keys = before.keys;
				o.spacing = before.spacing;
				o.group = before.group;
				// Blank title: the group is taken to exist already, so no new title is proposed.
				o.groupTitle = "";
			} else if (o.group.isEmpty()) {
				o.group = trees.get(0).namespace;
				o.groupTitle = trees.get(0).mod;
			}
			groupChosen = true;
		}
	}

	@Nullable private AdvTrees.Tree tree() {
		// Clamped, since current can outlast a shorter tree list; null only when nothing matched.
		return trees.isEmpty() ? null : trees.get(Math.min(current, trees.size() - 1));
	}

	private Component titleOf(AdvTrees.Tree t) {
		return AdvText.component(t.title, t.root);
	}

	private AdvOptions.Name name(AdvTrees.Tree t) {
		// Creates the entry on first read, so every tree shown gets a name record in the shared
		// options.
		return AdvClient.options().names.computeIfAbsent(t.root, k -> new AdvOptions.Name());
	}

	protected void build() {
		resolve();
		Rect area = contentRect();
		// The options column takes 42% of the width, held between 150 and 210; an 800 wide area
		// gives 210, a 300 wide one 150.
		int lw = Math.max(150, Math.min(210, area.w() * 42 / 100));
		left = new Rect(area.x(), area.y(), lw, area.h() - FOOT);
		int sx = left.right() + 8;
		stage = new Rect(sx, area.y(), area.right() - sx, area.h() - FOOT - STRIP);
		strip = new Rect(sx, stage.bottom() + 2, stage.w(), STRIP - 2);
		int clear = AdvTreesPanel.clearRight(this, area.right(), area.bottom());
		// The footer ends where the tree panel's controls begin, so the convert button never
		// overlaps them.
		foot = new Rect(area.x(), area.bottom() - 20, clear - area.x(), 20);

		convert = null;
		exists = null;
		idField = null;
		AdvTrees.Tree tree = tree();
		if (tree == null) return;
		// sanitize() runs before the controls read the values, so each segmented control starts on
		// an offered choice.
		AdvOptions o = AdvClient.options().sanitize();

		int y = left.y();
		if (trees.size() > 1) {
			// At most three rows show; more trees scroll within the list.
			int rows = Math.min(trees.size(), 3);
			// Each row is TREE_ROW plus a 1 pixel gap, minus the last gap: three rows take 3 * 17
			// - 1 = 50.
			SlateList<AdvTrees.Tree> list = new SlateList<>(left.x(), y, left.w(), rows * (TREE_ROW + 1) - 1,
					TREE_ROW, (gfx, item, index, rx, ry, rw, rh, hovered, selected, mx, my) ->
					treeRow(gfx, item, index, rx, ry, rw, rh, hovered, selected, mx, my));
			list.gap(1);
			list.items(trees);
			list.select(current);
			// By identity rather than list position.
			list.onSelect(t -> {
				int p = trees.indexOf(t);
				pick(p);
			});
			add(list);
			y += list.getHeight() + 6;
		}

		// The options scroll on their own, so a small window never clips the lower rows.
		SlateScrollPanel panel = new SlateScrollPanel(left.x(), y, left.w(), left.bottom() - y);
		int inner = panel.innerWidth();
		// A narrow panel puts each label above its control instead of beside it.
		boolean stacked = inner - LABEL < 118;
		int cw = stacked ? inner : inner - LABEL;
		int py = 0;

		py = caption(panel, py, "chapter", inner);
		SlateTextField id = new SlateTextField(0, 0, cw, Component.translatable("slate_quests.adv.opt.id"));
		id.placeholder(Component.literal(tree.chapter)).maxLength(64).text(name(tree).id);
		// An empty id is allowed and means the tree's own chapter id, shown as the placeholder.
		id.setInvalid(!name(tree).id.isEmpty() && !Ids.valid(name(tree).id));
		id.onChange(s -> { name(tree).id = s.trim(); id.setInvalid(!s.isBlank() && !Ids.valid(s.trim())); changed(); });
		id.setTooltip(Tooltip.create(Component.translatable("slate_quests.adv.opt.id.tip")));
		idField = id;
		py = row(panel, py, "id", id, stacked, inner);

		SlateTextField title = new SlateTextField(0, 0, cw, Component.translatable("slate_quests.adv.opt.name"));
		title.placeholder(titleOf(tree)).maxLength(128).text(name(tree).title);
		title.onChange(s -> { name(tree).title = s.trim(); changed(); });
		title.setTooltip(Tooltip.create(Component.translatable("slate_quests.adv.opt.name.tip")));
		py = row(panel, py, "name", title, stacked, inner);

		List<Group> groups = groups(o);
		// The first group is the empty "none" entry, used when o.group matches nothing listed.
		Group chosen = groups.get(0);
		for (Group g : groups) if (g.id().equals(o.group)) chosen = g;
		SlateDropdown<Group> group = new SlateDropdown<>(0, 0, cw, groups, chosen,
				AdvConvertScreen::groupLabel, g -> { o.group = g.id(); o.groupTitle = g.fresh() ? g.title() : ""; changed(); });
		group.tip(Component.translatable("slate_quests.adv.opt.group.tip"));
		py = row(panel, py, "group", group, stacked, inner);

		SlateSegmented<String> there = segmented(cw, List.of("merge", "replace", "copy"), o.exists, "exists", v -> o.exists = v);
		exists = there;
		py = row(panel, py, "exists", there, stacked, inner);

		py = caption(panel, py + 4, "quests", inner);
		py = row(panel, py, "tasks", segmented(cw, List.of("translate", "advancement"), o.tasks, "tasks", v -> o.tasks = v), stacked, inner);
		py = row(panel, py, "order", segmented(cw, List.of("tree", "free"), o.order, "order", v -> o.order = v), stacked, inner);
		py = row(panel, py, "kind", segmented(cw, List.of("quest", "advancement"), o.kind, "kind", v -> o.kind = v), stacked, inner);
		py = row(panel, py, "names", segmented(cw, List.of("keys", "words"),
				o.keys ? "keys" : "words", "names", v -> o.keys = v.equals("keys")), stacked, inner);
		// The stored spacing is shown on the nearest of the offered steps.
		SlateSegmented<Float> spacing = new SlateSegmented<>(0, 0, cw, List.of(1.0f, 1.5f, 2.0f),
				nearest(o.spacing), v -> Component.literal(v == Math.rint(v)
				? Integer.toString(Math.round(v)) : Float.toString(v)), v -> { o.spacing = v; changed(); });
		spacing.tip(Component.translatable("slate_quests.adv.opt.spacing.tip"));
		py = row(panel, py, "spacing", spacing, stacked, inner);
		SlateToggle rewards = new SlateToggle(0, 0, Math.min(cw, 60), Component.empty(), o.rewards,
				v -> { o.rewards = v; changed(); });
		rewards.tip(Component.translatable("slate_quests.adv.opt.rewards.tip"));
		py = row(panel, py, "rewards", rewards, stacked, inner);

		panel.setContentHeight(py + 2);
		add(panel);

		canvas.place(stage.x(), stage.y(), stage.w(), stage.h());
		add(canvas);

		int n = trees.size();
		// The number of trees goes into the button's label.
		Component label = Component.translatable(n == 1 ? "slate_quests.adv.convert.one"
				: "slate_quests.adv.convert", n);
		SlateButton c = new SlateButton(0, foot.y(), 20, 20, label, this::convert)
				.variant(SlateButton.Variant.PRIMARY).icon(Icon.QUEST);
		c.setWidth(c.preferredWidth() + 8);
		c.setX(foot.right() - c.getWidth());
		add(c);
		convert = c;

		state();
	}

	/** Snaps a stored spacing to the nearest offered step. */
	private static float nearest(float spacing) {
		// Cut points sit halfway between steps: 1.2 and below shows 1, 1.8 and above shows 2,
		// anything between 1.5.
		return spacing <= 1.2f ? 1 : spacing >= 1.8f ? 2 : 1.5f;
	}

	private int caption(SlateScrollPanel panel, int y, String key, int width) {
		panel.add(new SlateLabel(0, 0, width, Fonts.heading(Component.translatable("slate_quests.adv.section." + key)))
				.style(SlateLabel.Style.CAPTION), 0, y);
		return y + 12;
	}

	/**
	 * One option row, its label beside the control or above it when stacked; returns the y of the
	 * next row.
	 */
	private int row(SlateScrollPanel panel, int y, String key, AbstractWidget control, boolean stacked, int inner) {
		SlateLabel label = new SlateLabel(0, 0, stacked ? inner : LABEL - 4, Component.translatable("slate_quests.adv.opt." + key))
				.style(SlateLabel.Style.MUTED);
		if (stacked) {
			panel.add(label, 0, y);
			panel.add(control, 0, y + 10);
			// Stacked rows are the 10 pixel label height, the control, then GAP plus one pixel.
			return y + 10 + control.getHeight() + GAP + 1;
		}
		panel.add(label, 0, y + (LINE - label.getHeight()) / 2);
		// Right-aligns the control in the space after the label column.
		panel.add(control, LABEL + (inner - LABEL - control.getWidth()), y + (LINE - control.getHeight()) / 2);
		return y + LINE + GAP;
	}

	private SlateSegmented<String> segmented(int width, List<String> values, String value, String key, Consumer<String> set) {
		Function<String, Component> label = v -> Component.translatable("slate_quests.adv.opt." + key + "." + v);
		SlateSegmented<String> s = new SlateSegmented<>(0, 0, width, values, value, label, v -> { set.accept(v); changed(); });
		s.optionTip(v -> Component.translatable("slate_quests.adv.opt." + key + "." + v + ".tip"));
		return s;
	}

	private List<Group> groups(AdvOptions o) {
		List<Group> out = new ArrayList<>();
		// The first entry is always the empty group, so groups() never returns an empty list.
		out.add(new Group("", "", false));
		AdvService.Trees all = AdvClient.trees();
		// An empty group counts as present, since the "none" entry above stands for it.
		boolean has = o.group.isEmpty();
		if (all != null) {
			for (Map.Entry<String, String> g : all.groups.entrySet()) {
				out.add(new Group(g.getKey(), g.getValue(), false));
				if (g.getKey().equals(o.group)) has = true;
			}
		}
		// Each tree's mod is offered as a new group unless a group with that id exists already.
		for (AdvTrees.Tree t : trees) {
			boolean known = false;
			for (Group g : out) if (g.id().equals(t.namespace)) known = true;
			if (!known) out.add(new Group(t.namespace, t.mod, true));
			if (t.namespace.equals(o.group)) has = true;
		}
		// A group only the options know of, e.g. from earlier settings, is still offered so the
		// dropdown can show it.
		if (!has) out.add(new Group(o.group, o.groupTitle.isEmpty() ? o.group : o.groupTitle, true));
		return out;
	}

	private static Component groupLabel(Group g) {
		if (g.id().isEmpty()) return Component.translatable("slate_quests.adv.opt.group.none");
		return g.fresh() ? Component.translatable("slate_quests.adv.opt.group.new", g.title()) : QuestText.text(g.title());
	}

	private void treeRow(GuiGraphics g, AdvTrees.Tree t, int index, int x, int y, int w, int h,
						 boolean hovered, boolean selected, int mx, int my) {
		Palette p = Theme.current().palette();
		boolean van = Theme.current().isVanilla();
		QuestIcons.of(t.icon.isEmpty() ? "icon:trophy" : t.icon)
				.draw(g, x + 11f, y + h / 2f, 12f, van ? 0xFFFFFFFF : p.textMuted());
		int ink = van ? 0xFFFFFFFF : selected ? p.text() : p.textMuted();
		g.drawString(SlateDraw.font(), SlateDraw.truncate(titleOf(t), w - 26), x + 21, SlateDraw.textY(y, h), ink, van);
	}

	private void pick(int index) {
		// Re-picking the current tree is ignored so it does not throw away a preview already
		// shown.
		if (index < 0 || index >= trees.size() || index == current) return;
		current = index;
		preview = null;
		problem = null;
		dirty = true;
		// Zero is far enough in the past that tick() asks on its next pass.
		dirtyAtMs = 0;         // ask now rather than wait out the delay
		// Rebuilt because the id and title fields are bound to the picked tree's name entry.
		rebuildWidgets();
	}

	private void changed() {
		dirty = true;
		dirtyAtMs = Clock.nowMs();
		state();
	}

	@Override
	public void tick() {
		super.tick();
		if (!resolved) {
			resolve();
			// Rebuild once the tree list has arrived.
			if (resolved) rebuildWidgets();
			return;
		}
		AdvTrees.Tree tree = tree();
		if (tree == null || converting) return;
		// Ask again only once the input has settled.
		if (!dirty || Clock.nowMs() - dirtyAtMs < ASK_AFTER_MS || AdvClient.state() != AdvClient.State.READY) return;
		// No preview is asked for while an id is invalid.
		if (!idValid()) return;
		// Cleared before asking, so a change made while the answer is on its way sets it again and
		// asks once more.
		dirty = false;
		// Each request gets a rising number; only the answer to the latest one is applied, and
		// answeredNo catching up to askedNo is what ends the corner spinner in over().
		final int no = ++askedNo;
		final String root = tree.root;
		AdvClient.preview(root, AdvClient.options(), (p, why) -> {
			// Ignore an answer to an older question or for another tree; an error is an answer too.
			if (no != askedNo || tree() == null || !tree().root.equals(root)) return;
			answeredNo = no;
			preview = p;
			problem = why;
			if (p != null) show(root, p);
			state();
		});
	}

	/** Whether every id the user typed is a valid one. */
	private boolean idValid() {
		for (AdvTrees.Tree t : trees) {
			AdvOptions.Name n = AdvClient.options().names.get(t.root);
			if (n != null && !n.id.isEmpty() && !Ids.valid(n.id)) return false;
		}
		return true;
	}

	/**
	 * Puts a copy of the previewed chapter into the book under {@link #PREVIEW} and shows it on the
	 * canvas; {@link #clear()} drops it again.
	 */
	private void show(String root, AdvService.Preview p) {
		QuestBook book = QuestsState.book();
		if (book == null) return;
		Chapter c = BookJson.copy(p.chapter);
		c.id = PREVIEW;
		c.unlisted = true;
		c.hidden = false;
		// The preview stands alone: no parent, focus or requirements, and every quest visible.
		c.parent = "";
		c.focus = "";
		c.requires.clear();
		for (Quest q : c.quests) {
			q.looseDeps = true;
			q.visibility = Quest.Visibility.VISIBLE;
			q.subtree = "";
		}
		book.chapters.put(PREVIEW, c);
		QuestsState.reindex();
		if (root.equals(shownRoot)) {
			canvas.rebuild(c);
		} else {
			shownRoot = root;
			canvas.show(c, TreeView.Travel.ENTRANCE, null);
			canvas.lookAfresh();
			canvas.fit();
		}
	}

	/** Drops the preview chapter from the book. */
	private static void clear() {
		QuestBook book = QuestsState.book();
		if (book != null && book.chapters.remove(PREVIEW) != null) QuestsState.reindex();
	}

	@Override
	public void removed() {
		super.removed();
		clear();
		shownRoot = "";
		// The book has just lost the preview chapter, so the next open must ask again rather than
		// reuse preview.
		dirty = true;     // reopen on the same tree asks again instead of showing a removed preview
		dirtyAtMs = 0;
	}

	private void state() {
		boolean ready = AdvClient.state() == AdvClient.State.READY && !trees.isEmpty();

		if (convert != null) {
			// Also stays off while an error answer is shown, since problem holds the last
			// preview's reason.
			convert.active = ready && !converting && idValid() && problem == null;
			convert.tip(!idValid()
					? Component.translatable("slate_quests.adv.result.bad_id", idField == null ? "" : idField.getValue())
					: Component.translatable("slate_quests.adv.convert.tip"));
		}

		// The exists choice only matters when the conversion meets a chapter that already exists; the
		// tooltip says why it is disabled otherwise.
		if (exists != null) {
			boolean there = preview != null && preview.exists;
			// A tree whose chapter exists and that keeps its default id will meet that chapter
			// even before a preview says so.
			for (AdvTrees.Tree t : trees) if (t.exists && name(t).id.isEmpty()) there = true;
			exists.active = there;
			exists.tip(there ? Component.translatable("slate_quests.adv.opt.exists.tip")
					: Component.translatable("slate_quests.adv.opt.exists.none"));
		}
	}

	private void convert() {
		if (converting || trees.isEmpty()) return;
		// Validate here too: ctrl+Enter calls this directly.
		if (!idValid()) return;
		converting = true;
		state();

		// All chosen trees go in one request.
		List<String> roots = new ArrayList<>();
		for (AdvTrees.Tree t : trees) roots.add(t.root);
		AdvOptions o = AdvClient.options();
		// Drop names the user left blank.
		o.names.values().removeIf(n -> n.id.isEmpty() && n.title.isEmpty());
		AdvClient.convert(roots, o, (done, why) -> {
			converting = false;
			// An answer with no accounts counts as a failure; a null reason falls back to a
			// generic message.
			if (done == null || done.accounts.isEmpty()) {
				SlateToasts.show(Component.translatable("slate_quests.adv.failed"),
						why == null ? Component.translatable("slate_quests.result.failed") : why, Icon.WARNING);
				state();
				return;
			}
			int quests = 0, kept = 0;
			for (AdvAccount a : done.accounts) { quests += a.quests; kept += a.kept; }
			SlateToasts.show(
					Component.translatable(done.accounts.size() == 1 ? "slate_quests.adv.done.one"
							: "slate_quests.adv.done", done.accounts.size(), quests),
					Component.translatable(kept == 0 ? "slate_quests.adv.done.body.none" : "slate_quests.adv.done.body", kept),
					Icon.QUEST);
			// Open the first new chapter, in the editor when there is one.
			String chapter = done.accounts.get(0).chapter;
			// The preview chapter leaves the book before the real one opens.
			clear();
			if (QuestEditor.available()) QuestEditor.open(origin(), chapter);
			else {
				// Without an editor, go back to the origin screen first, then open the chapter.
				Minecraft.getInstance().setScreen(origin());
				QuestsClient.open(chapter, null);
			}
		});
	}

	/** The screen to return to, skipping the tree list when this was opened from it. */
	private @Nullable Screen origin() {
		return parent instanceof AdvTreesScreen list ? list.origin() : parent;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// ctrl+Enter converts from anywhere; plain Enter must keep reaching the text fields.
		boolean ctrl = (modifiers & (Minecraft.ON_OSX ? 8 : 2)) != 0;
		// 257 and 335 are GLFW's Enter and keypad Enter.
		if ((keyCode == 257 || keyCode == 335) && ctrl && convert != null && convert.active) { convert(); return true; }
		// With nothing else focused, keys go to the canvas first.
		GuiEventListener focus = getFocused();
		// The canvas may consume the key; otherwise it falls through to the normal focus handling.
		if ((focus == null || focus == canvas) && !trees.isEmpty() && canvas.key(keyCode, scanCode, modifiers)) return true;
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	// A drag the canvas started stays with the canvas.
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Routed straight to the canvas so a drag that leaves the stage, or passes over another
		// widget, keeps panning.
		if (canvas.dragging()) return canvas.mouseDragged(mouseX, mouseY, button, dragX, dragY);
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		boolean was = canvas.dragging();
		boolean handled = super.mouseReleased(mouseX, mouseY, button);
		// The canvas gets the release itself only if the screen's own handling left its drag
		// running, so it is never released twice.
		if (was && canvas.dragging()) canvas.mouseReleased(mouseX, mouseY, button);
		return handled;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		renderBackground(g, mouseX, mouseY, partialTick);
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();
		AdvTrees.Tree tree = tree();
		if (tree == null) {
			none(g, van, p);
			for (Renderable r : renderableList()) r.render(g, mouseX, mouseY, partialTick);
			if (showHeader) renderHeader(g);
			return;
		}

		if (van) SlateDraw.outline(g, stage.x() - 1, stage.y() - 1, stage.w() + 2, stage.h() + 2, 0x60FFFFFF, 0);
		else SlateDraw.outline(g, stage.x() - 1, stage.y() - 1, stage.w() + 2, stage.h() + 2, p.border(), t.radius());

		for (Renderable r : renderableList()) r.render(g, mouseX, mouseY, partialTick);

		marks(g, van, p);
		over(g, van, p);
		account(g, mouseX, mouseY, van, p);
		// Last, so it draws over the account strip too.
		if (stage.contains(mouseX, mouseY) && preview != null) canvas.renderOver(g, mouseX, mouseY);

		if (showHeader) renderHeader(g);
	}

	/** Empty, loading and every refusal share one panel so the page never changes shape. */
	private void none(GuiGraphics g, boolean van, Palette p) {
		Rect area = contentRect();
		int cx = area.centerX(), cy = area.centerY() - 10;
		AdvClient.State state = AdvClient.state();
		// Until the trees have been matched, show a spinner rather than "no trees".
		if (!resolved && (state == AdvClient.State.LOADING || state == AdvClient.State.READY)) {
			SlateSpinner.draw(g, cx - 6, cy - 6, 12, van ? 0xFFFFFFFF : p.accentInk());
			SlateDraw.textCentered(g, Component.translatable("slate_quests.adv.state.loading"),
					cx, cy + 14, van ? 0xFFA0A0A0 : p.textMuted(), van);
			return;
		}
		String key = switch (state) {
			case NO_WORLD -> "no_world";
			case NO_SERVER -> "no_server";
			case NO_PERMISSION -> "no_permission";
			case FAILED -> "failed";
			default -> "no_tree";
		};
		Icons.draw(g, Icon.TROPHY, cx - 8, cy - 8, 16, van ? 0xFFFFFFFF : p.textDim());
		SlateDraw.textCentered(g, Fonts.heading(Component.translatable("slate_quests.adv.state." + key)), cx, cy + 14,
				van ? 0xFFFFFFFF : p.text(), van);
		SlateDraw.textCentered(g, Component.translatable("slate_quests.adv.state." + key + ".body"),
				cx, cy + 28, van ? 0xFFA0A0A0 : p.textMuted(), van);
	}

	/**
	 * Corner dots on the preview's nodes: top right for a kept or partly converted quest, top left for
	 * a hidden one. Nodes drawn too small get none.
	 */
	private void marks(GuiGraphics g, boolean van, Palette p) {
		AdvService.Preview pv = preview;
		// The canvas may still show another chapter, or none, until the preview is put in; marks
		// only fit that chapter.
		if (pv == null || canvas.graph().isEmpty() || !PREVIEW.equals(canvas.graph().chapter.id)) return;
		g.enableScissor(stage.x(), stage.y(), stage.right(), stage.bottom());
		for (NodeView n : canvas.graph().nodes) {
			String mark = pv.account.marks.get(n.quest.id);
			Quest was = pv.chapter.quest(n.quest.id);
			// Taken from the previewed chapter, since the canvas copy shows every quest.
			boolean hidden = was != null && (was.visibility == Quest.Visibility.HIDDEN
					|| was.visibility == Quest.Visibility.INVISIBLE);
			if (mark == null && !hidden) continue;
			float r = canvas.radiusOf(n);
			// Below a radius of 2.2 the dots would cover the node itself.
			if (r < 2.2f) continue;
			float sx = canvas.sx(n.x), sy = canvas.sy(n.y);
			// Nodes whose centre lies more than a radius outside the stage are skipped; the
			// scissor clips the rest.
			if (sx < stage.x() - r || sx > stage.right() + r || sy < stage.y() - r || sy > stage.bottom() + r) continue;
			// Dot size is 42% of the radius, kept to 2..6: a radius of 10 gives 4.
			int d = Math.max(2, Math.min(6, Math.round(r * 0.42f)));
			// 0.72 of the radius along each axis puts the dot near the node's corner.
			if (mark != null) dot(g, Math.round(sx + r * 0.72f), Math.round(sy - r * 0.72f), d,
					"kept".equals(mark) ? KEPT : PARTLY, "partly".equals(mark));
			if (hidden) dot(g, Math.round(sx - r * 0.72f), Math.round(sy - r * 0.72f), d, HIDDEN, false);
		}
		g.disableScissor();
	}

	/** One ringed dot. */
	private static void dot(GuiGraphics g, int cx, int cy, int d, int color, boolean half) {
		SlateDraw.pixelCircle(g, cx, cy, d / 2 + 1, 0xE0101010);
		SlateDraw.pixelCircle(g, cx, cy, d / 2, color);
		// partly: the right half is darkened.
		if (half) g.fill(cx, cy - d / 2, cx + d / 2 + 1, cy + d / 2 + 1, 0xE0101010);
	}

	/**
	 * Covers the stage while the first preview is awaited or an error is shown; a small spinner in the
	 * corner while a newer answer is on its way.
	 */
	private void over(GuiGraphics g, boolean van, Palette p) {
		// Waiting means no preview and no error yet, as after pick() or on first open; the whole
		// stage is then covered.
		boolean waiting = preview == null && problem == null;
		// Nothing to draw only when a preview is shown, no error stands, every question has been
		// answered and no conversion runs.
		if (!waiting && problem == null && askedNo == answeredNo && !converting) return;
		int cx = stage.centerX(), cy = stage.centerY();
		if (problem != null) {
			g.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), 0xB0000000);
			Icons.draw(g, Icon.WARNING, cx - 8, cy - 16, 16, van ? 0xFFFFFF55 : p.warning());
			int y = cy + 4;
			// Wrapped to the stage less 40 pixels, but never narrower than 60.
			for (FormattedCharSequence line : font.split(problem, Math.max(60, stage.w() - 40))) {
				g.drawString(font, line, cx - font.width(line) / 2, y, van ? 0xFFFFFFFF : p.text(), van);
				y += 10;
			}
			return;
		}
		if (waiting) g.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), van ? 0x90000000 : Colors.withAlpha(p.bg(), 192));
		if (waiting) SlateSpinner.draw(g, cx - 6, cy - 6, 12, van ? 0xFFFFFFFF : p.accentInk());
		else SlateSpinner.draw(g, stage.x() + 6, stage.y() + 6, 8, van ? 0xFFFFFFFF : p.accentInk());
	}

	private void account(GuiGraphics g, int mouseX, int mouseY, boolean van, Palette p) {
		AdvService.Preview pv = preview;
		if (pv == null) return;
		AdvAccount a = pv.account;
		int muted = van ? 0xFFA0A0A0 : p.textMuted();
		int ink = van ? 0xFFFFFFFF : p.text();

		int x = strip.x() + 1, y = strip.y() + 1;
		x = count(g, x, y, Component.translatable(a.quests == 1 ? "slate_quests.adv.acc.quest" : "slate_quests.adv.acc.quests", a.quests), 0, false, ink, van);
		if (a.translated > 0) x = count(g, x, y, Component.translatable("slate_quests.adv.acc.translated", a.translated), 0, false, muted, van);
		if (a.partly > 0) x = count(g, x, y, Component.translatable("slate_quests.adv.acc.partly", a.partly), PARTLY, true, muted, van);
		if (a.kept > 0) x = count(g, x, y, Component.translatable("slate_quests.adv.acc.kept", a.kept), KEPT, false, muted, van);
		if (a.hidden > 0) x = count(g, x, y, Component.translatable("slate_quests.adv.acc.hidden", a.hidden), HIDDEN, false, muted, van);
		// The last count is only tried with at least 50 pixels left.
		if (a.rewards > 0 && x < strip.right() - 50)
			count(g, x, y, Component.translatable("slate_quests.adv.acc.rewards", a.rewards), 0, false, muted, van);

		// The line describes the hovered node, else the selected one, else the whole chapter.
		NodeView at = stage.contains(mouseX, mouseY) ? canvas.nodeAt(mouseX, mouseY) : null;
		String key = at != null ? at.key : canvas.selected();
		// Canvas keys are mapped back to quest ids to look the quest up in the previewed chapter.
		Quest q = key == null ? null : pv.chapter.quest(Ids.questOf(key));
		Component line = q == null ? chapterLine(pv) : questLine(pv, q);
		g.drawString(font, SlateDraw.truncate(line, strip.w() - 2), strip.x() + 1, y + 11,
				q == null ? muted : ink, van);
	}

	/** Draws one count and returns the x after it; a count that does not fit is skipped. */
	private int count(GuiGraphics g, int x, int y, Component s, int dot, boolean half, int ink, boolean van) {
		// Nothing draws past the right edge.
		if (x + font.width(s) + (dot != 0 ? 9 : 0) > strip.right()) return x;
		if (dot != 0) {
			dot(g, x + 3, y + 4, 5, dot, half);
			x += 9;
		}
		g.drawString(font, s, x, y, ink, van);
		// Nine pixels of space follow each count.
		return x + font.width(s) + 9;
	}

	/** What the conversion will do to the whole chapter. */
	private Component chapterLine(AdvService.Preview pv) {
		AdvAccount a = pv.account;
		if ("merged".equals(a.mode))
			return Component.translatable("slate_quests.adv.mode.merged", a.chapter, a.added, a.updated, a.edited, a.removed);
		return Component.translatable("slate_quests.adv.mode." + a.mode, a.chapter);
	}

	private Component questLine(AdvService.Preview pv, Quest q) {
		MutableComponent line = Component.empty().append(QuestText.title(q)).append(": ");
		String mark = pv.account.marks.get(q.id);
		if ("kept".equals(mark))
			return line.append(Component.translatable("slate_quests.adv.why." + pv.account.why.getOrDefault(q.id, "trigger")));
		if (q.tasks.isEmpty()) return line.append(Component.translatable("slate_quests.adv.tasks.none"));
		// Tasks other than advancement tasks.
		int own = 0;
		for (Task task : q.tasks) if (!task.is("advancement")) own++;
		Component first = QuestText.label(q.tasks.get(0));
		if ("partly".equals(mark))
			return line.append(Component.translatable("slate_quests.adv.tasks.partly", own, q.tasks.size() - own));
		if (q.tasks.size() == 1) return line.append(first);
		return line.append(Component.translatable(q.anyTask ? "slate_quests.adv.tasks.any"
				: "slate_quests.adv.tasks.all", q.tasks.size(), first));
	}

	/** Whether a proposal is on screen for the current settings (not a question still in flight). */
	public boolean previewShown() { return preview != null && askedNo == answeredNo; }
}
