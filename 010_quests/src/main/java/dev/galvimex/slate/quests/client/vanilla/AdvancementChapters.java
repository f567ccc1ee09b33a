package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.mixin.client.ClientAdvancementsAccessor;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Task;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the game's advancement tabs as read-only chapters of the quest book: one chapter per root advancement,
 * with a quest for each displayed advancement that is not hidden or is already done.
 *
 * <p>Titles, descriptions and icons are the advancements' own, and progress is read from what the server has
 * sent. The chapters are rebuilt on a reset, a language change or a change to a tab's advancements, and
 * otherwise only the progress of the advancements named in an update is read again.
 */
public final class AdvancementChapters implements QuestsState.Overlay {
	/** The group the chapters gather under. */
	public static final String GROUP = "advancements";

	/** Scales the game's vertical coordinates for the quest layout. */
	private static final float ROW = 0.96_428_573f;
	/** Single-line descriptions up to this many characters become the subtitle, others description paragraphs. */
	private static final int SUBTITLE_MAX = 72;
	/** The longest id a chapter or quest gets. */
	private static final int MAX_ID = 64;

	/**
	 * The only instance; the static helpers all read its state.
	 */
	private static final AdvancementChapters INSTANCE = new AdvancementChapters();

	/** One advancement, the tab it is drawn in, and the quest that shows it. */
	private static final class Entry {
		final AdvancementHolder holder;
		final Tab tab;
		final Quest quest;
		final QuestState state = new QuestState();
		final boolean hides;
		/** What {@link AdvancementChapters#description} answers. */
		final String text;
		boolean begun;

		Entry(AdvancementHolder holder, Tab tab, Quest quest, boolean hides, String text) {
			this.holder = holder;
			this.tab = tab;
			this.quest = quest;
			this.hides = hides;
			this.text = text;
		}
	}

	/** One root advancement, and the chapter built for it. */
	private static final class Tab {
		/** The root advancement's id. */
		final ResourceLocation root;
		final String baseId;
		final Chapter chapter = new Chapter();
		final List<Entry> entries = new ArrayList<>();

		Tab(ResourceLocation root, String baseId) {
			this.root = root;
			this.baseId = baseId;
		}
	}

	private @Nullable ClientAdvancements source;
	private Map<ResourceLocation, Tab> tabs = new LinkedHashMap<>();
	private final Map<ResourceLocation, Entry> byId = new HashMap<>();
	private @Nullable Language words;

	private boolean stale = true;
	private final Set<ResourceLocation> touched = new HashSet<>();
	private final Set<ResourceLocation> progressed = new HashSet<>();
	private boolean given;

	private AdvancementChapters() {}

	static void init() {
		QuestsState.overlay(INSTANCE);
		SlateEvents.CLIENT_TICK_END.register(INSTANCE::tick);
	}

	/** Whether the screen is showing its chapters. */
	public static boolean shown() {
		return INSTANCE.given && !INSTANCE.tabs.isEmpty();
	}

	/** Whether {@code chapter} is one of the read-only advancement chapters. */
	public static boolean is(@Nullable Chapter chapter) {
		return chapter != null && chapter.readOnly && GROUP.equals(chapter.group);
	}

	/** The chapter whose tab the game's advancement screen has open, or the first. */
	public static @Nullable String startChapter() {
		AdvancementChapters instance = INSTANCE;
		if (!shown() || instance.source == null) return null;
		try {
			AdvancementHolder selected = ((ClientAdvancementsAccessor) instance.source).slateQuests$selectedTab();
			Tab tab = selected == null ? null : instance.tabs.get(selected.id());
			if (tab != null) return tab.chapter.id;
		} catch (RuntimeException ignored) {}
		// tabs is not empty here, as shown() checked.
		return instance.tabs.values().iterator().next().chapter.id;
	}

	/** Puts the game's advancement screen on the tab {@code chapter} stands for, where its root still exists. */
	public static void looking(@Nullable Chapter chapter) {
		AdvancementChapters instance = INSTANCE;
		if (!is(chapter) || instance.source == null) return;
		for (Tab tab : instance.tabs.values()) {
			if (tab.chapter != chapter) continue;
			try {
				AdvancementHolder selected = ((ClientAdvancementsAccessor) instance.source).slateQuests$selectedTab();
				AdvancementNode node = instance.source.getTree().get(tab.root);
				// Only switches when the tab is not already selected and its root is still in the
				// tree.
				if (node != null && (selected == null || !selected.id().equals(tab.root)))
					instance.source.setSelectedTab(node.holder(), true);
			} catch (RuntimeException ignored) {}
			return;
		}
	}

	/** The full description of the advancement the quest stands for, or empty. */
	public static String description(String questKey) {
		AdvancementChapters instance = INSTANCE;
		Chapter c = QuestsState.book() == null ? null : QuestsState.book().chapter(Ids.chapterOf(questKey));
		if (!is(c)) return "";
		for (Tab tab : instance.tabs.values()) {
			if (tab.chapter != c) continue;
			for (Entry e : tab.entries)
				if (e.state.key.equals(questKey)) return e.text;
		}
		return "";
	}

	/**
	 * Notes what an update to the followed advancements changes: a reset, the advancements added or removed,
	 * and those whose progress was sent.
	 */
	public static void updated(ClientAdvancements advancements, ClientboundUpdateAdvancementsPacket packet) {
		AdvancementChapters instance = INSTANCE;
		// Updates for a ClientAdvancements other than the one followed are ignored.
		if (advancements != instance.source) return;
		if (packet.shouldReset()) {
			instance.stale = true;
		} else {
			for (AdvancementHolder holder : packet.getAdded()) instance.touched.add(holder.id());
			// Removed and added ids are noted only outside a reset, which rebuilds everything
			// anyway.
			instance.touched.addAll(packet.getRemoved());
		}
		// Kept on a reset too; tick clears them after the full build.
		instance.progressed.addAll(packet.getProgress().keySet());
	}

	private static boolean wanted(QuestBook book) {
		return book.advancements && QuestsConfig.get().advancements;
	}

	// ── Following the screen ────────────────────────────────────────────────────

	private void tick() {
		try {
			follow();
		} catch (RuntimeException e) {
			// a failure drops the chapters rather than breaking the tick.
			SlateQuests.LOGGER.error("[Slate Quests] the game's advancements could not be made into chapters", e);
			tabs = new LinkedHashMap<>();
			byId.clear();
			touched.clear();
			progressed.clear();
			// Not stale, so the failing build is not tried again every tick; the next source,
			// language or reset change tries again.
			stale = false;
			if (given) QuestsState.overlayChanged();
		}
	}

	private void follow() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		ClientAdvancements now = connection == null ? null : connection.getAdvancements();
		// A new connection brings a new ClientAdvancements; everything built from the old one is
		// dropped.
		if (now != source) {
			source = now;
			tabs = new LinkedHashMap<>();
			byId.clear();
			touched.clear();
			progressed.clear();
			stale = true;
		}
		Language language = Language.getInstance();
		// Titles and descriptions are resolved text, so a new language means building again.
		if (language != words) {
			words = language;
			stale = true;
		}

		QuestBook book = QuestsState.book();
		boolean ready = source != null && book != null && wanted(book);
		if (!ready) {
			// changes seen while not shown call for a full rebuild later.
			if (!touched.isEmpty() || !progressed.isEmpty()) {
				stale = true;
				touched.clear();
				progressed.clear();
			}
			if (given) {
				// Clearing given directly, since overlayChanged would have no book to refresh.
				if (book == null) given = false; // without a book there is nothing to withdraw them from.
				else QuestsState.overlayChanged();
			}
			return;
		}

		boolean chapters = false;
		List<String> keys = new ArrayList<>();
		if (stale) {
			build(null);
			chapters = true;
		} else if (!touched.isEmpty() || !progressed.isEmpty()) {
			Set<ResourceLocation> roots = new HashSet<>();
			for (ResourceLocation id : touched) rootOf(id, roots);
			// a hidden entry no longer done, or an unlisted one now done, changes which quests its tab shows.
			for (ResourceLocation id : progressed) {
				Entry e = byId.get(id);
				if (e == null) {
					AdvancementNode node = source.getTree().get(id);
					if (node != null && node.advancement().display().isPresent() && done(node.holder()))
						rootOf(id, roots);
				} else if (e.hides && !done(e.holder)) roots.add(e.tab.root);
			}
			if (!roots.isEmpty()) chapters = build(roots);
			// Runs after build so byId already points at the entries of rebuilt tabs, and their
			// progress is read on those.
			for (ResourceLocation id : progressed) {
				Entry e = byId.get(id);
				if (e == null) continue;
				read(e);
				keys.add(e.state.key);
			}
		}
		touched.clear();
		progressed.clear();

		// given equal to tabs.isEmpty() means the screen shows chapters that are gone, or has none
		// while some exist, so the book must ask again.
		if (chapters || given == tabs.isEmpty()) QuestsState.overlayChanged();
		else if (!keys.isEmpty()) QuestsState.overlayProgress(keys);
	}

	/** Adds to {@code roots} the roots of the tabs {@code id} belongs to. */
	private void rootOf(ResourceLocation id, Set<ResourceLocation> roots) {
		Entry e = byId.get(id);
		if (e != null) roots.add(e.tab.root);
		if (tabs.containsKey(id)) roots.add(id);
		// the tree's current root, for advancements no built tab holds yet.
		AdvancementNode node = source == null ? null : source.getTree().get(id);
		if (node != null) roots.add(node.root().holder().id());
	}

	private boolean done(AdvancementHolder holder) {
		AdvancementProgress p = progress().get(holder);
		return p != null && p.isDone();
	}

	private Map<AdvancementHolder, AdvancementProgress> progress() {
		return ((ClientAdvancementsAccessor) source).slateQuests$progress();
	}

	/**
	 * Builds the tabs from the tree, all of them or just those of the roots named, and reads their progress;
	 * returns whether the chapters changed.
	 */
	private boolean build(@Nullable Set<ResourceLocation> which) {
		stale = false;
		Map<ResourceLocation, Tab> next = new LinkedHashMap<>();
		boolean changed = false;
		int order = 0;
		for (AdvancementNode root : source.getTree().roots()) {
			DisplayInfo display = root.advancement().display().orElse(null);
			if (display == null) continue; // roots without a display get no tab.
			ResourceLocation id = root.holder().id();
			// On a full build (which is null) every tab is rebuilt; on a partial one only roots
			// named in which, or not built before, get a new tab, the rest are kept as they are.
			Tab tab = which == null ? null : tabs.get(id);
			if (tab == null || which.contains(id)) {
				tab = tab(root, display);
				changed = true;
			}
			if (tab.chapter.order != order) {
				// A root whose order did not change keeps its chapter object, so only new, rebuilt
				// or reordered tabs count as a change.
				tab.chapter.order = order;
				changed = true;
			}
			order++;
			next.put(id, tab);
		}
		if (next.size() != tabs.size()) changed = true;
		tabs = next;
		byId.clear();
		for (Tab tab : tabs.values())
			for (Entry e : tab.entries) byId.put(e.holder.id(), e);
		return changed;
	}

	/** Builds the chapter for one root, walking its tree depth first. */
	private Tab tab(AdvancementNode root, DisplayInfo display) {
		ResourceLocation rootId = root.holder().id();
		Tab tab = new Tab(rootId, shorten("adv." + rootId.getNamespace() + "."+rootId.getPath().replace('/', '.')));
		Chapter c = tab.chapter;
		c.id = tab.baseId;
		c.title = oneLine(display.getTitle().getString(), rootId.getPath());
		c.subtitle = oneLine(display.getDescription().getString(), "");
		c.icon = icon(display.getIcon(), "minecraft:book");
		c.group = GROUP;
		c.backdrop = display.getBackground().map(ResourceLocation::toString).orElse("");
		c.sync = Quest.Sync.PLAYER;
		c.readOnly = true;

		AdvancementTree tree = source.getTree();
		// quest ids already taken in this chapter.
		Set<String> used = new HashSet<>();
		Deque<AdvancementNode> nodes = new ArrayDeque<>();
		Deque<String> parents = new ArrayDeque<>();
		nodes.push(root);
		parents.push("");
		while (!nodes.isEmpty()) {
			AdvancementNode node = nodes.pop();
			String parent = parents.pop();
			DisplayInfo d = node.advancement().display().orElse(null);
			// Hidden advancements only appear once done.
			if (d != null && (!d.isHidden() || done(node.holder()))) {
				Entry e = entry(tab, node, d, parent, used);
				tab.entries.add(e);
				c.quests.add(e.quest);
				// Children of an unlisted advancement depend on its nearest listed ancestor
				// instead.
				parent = e.quest.id;
			}
			// only children the tree still holds.
			List<AdvancementNode> children = new ArrayList<>();
			for (AdvancementNode child : node.children())
				if (tree.get(child.holder().id()) == child) children.add(child);
			// Pushed in reverse so children are popped, and so listed, in their tree order.
			for (int i = children.size() - 1; i >= 0; i--) {
				nodes.push(children.get(i));
				parents.push(parent);
			}
		}
		for (Entry e : tab.entries) {
			e.state.key = Ids.key(c, e.quest);
			read(e);
		}
		return tab;
	}

	private Entry entry(Tab tab, AdvancementNode node, DisplayInfo d, String parent, Set<String> used) {
		ResourceLocation id = node.holder().id();
		Advancement advancement = node.advancement();
		Quest q = new Quest();
		String questId = shorten(id.getNamespace() + "." + id.getPath().replace('/', '.'));
		// Ids that clash in one chapter get -2, -3 and so on, each trimmed to fit MAX_ID.
		for (int n = 2; !used.add(questId); n++) questId = numbered(questId, n);
		q.id = questId;
		q.title = oneLine(d.getTitle().getString(), id.getPath());
		String text = d.getDescription().getString().strip();
		if (text.length() <= SUBTITLE_MAX && text.indexOf('\n') < 0) q.subtitle = oneLine(text, "");
		else for (String line : text.split("\n")) q.description.add(rich(line));
		q.icon = icon(d.getIcon(), "");
		q.x = d.getX();
		q.y = d.getY()* ROW;
		q.kind = Quest.Kind.ADVANCEMENT;
		q.frame = switch (d.getType()) {
			case GOAL -> Quest.Frame.GOAL;
			case CHALLENGE -> Quest.Frame.CHALLENGE;
			default -> Quest.Frame.TASK;
		};
		q.sync = Quest.Sync.PLAYER;
		if (!parent.isEmpty()) q.deps.add(parent);
		q.looseDeps = true;
		Task task = new Task();
		task.type = "advancement";
		task.advancement = id.toString();
		// At least one so an advancement with no requirements still has a count to reach.
		task.count = Math.max(1, advancement.requirements().size());
		task.title = task.count > 1 ? "{slate_quests.vanilla.task.requirements}" : "{slate_quests.vanilla.task.advancement}";
		q.tasks.add(task);

		Entry e = new Entry(node.holder(), tab, q, d.isHidden(), text);
		// One slot, for the single advancement task.
		e.state.tasks = new long[1];
		return e;
	}

	/** Reads one quest out of its advancement's progress. */
	private void read(Entry e) {
		AdvancementProgress p = progress().get(e.holder);
		QuestState s = e.state;
		long count = e.quest.tasks.get(0).count;
		if (p == null) {
			s.done = false;
			s.tasks[0] = 0;
			s.doneAt = 0;
			s.doneBy = "";
			e.begun = false;
			return;
		}
		s.done = p.isDone();
		if (s.done) {
			// a finished advancement counts every requirement as met.
			s.tasks[0] = count;
			// finished when its latest criterion was obtained.
			Instant last = null;
			for (String name : p.getCompletedCriteria()) {
				CriterionProgress c = p.getCriterion(name);
				Instant at = c == null ? null : c.getObtained();
				if (at != null && (last == null || at.isAfter(last))) last = at;
			}
			// 0 stands for no obtained time known.
			s.doneAt = last == null ? 0 : last.toEpochMilli();
			s.doneBy = Minecraft.getInstance().getUser().getName();
		} else {
			// requirements met so far, kept below the full count while unfinished.
			s.tasks[0] = Math.min(count - 1, e.holder.value().requirements().count(name -> {
				CriterionProgress found = p.getCriterion(name);
				return found != null && found.isDone();
			}));
			s.doneAt = 0;
			s.doneBy = "";
		}
		// Only begun quests are handed to states, so untouched advancements add no state.
		e.begun = s.done || s.tasks[0] > 0;
	}

	// ── The contributor ────────────────────────────────────────────────────────

	@Override
	public void chapters(QuestBook book) {
		// Cleared first so a return below leaves states adding nothing.
		given = false;
		// A stale build would hand out tabs that follow no longer matches; they are handed out
		// after the next tick's build.
		if (source == null || stale || tabs.isEmpty() || !wanted(book)) return;
		QuestBook.Group group = new QuestBook.Group();
		group.id = GROUP;
		group.title = "{gui.advancements}";
		group.icon = "minecraft:knowledge_book";
		book.clientGroups.add(group);
		for (Tab tab : tabs.values()) {
			// numbered while the book already has the id.
			String id = tab.baseId;
			// A chapter id the book already has gets the first free -n suffix; quest keys are
			// rebuilt only when the id moved, since they include it.
			for (int n = 2; book.chapters.containsKey(id); n++) id = numbered(tab.baseId, n);
			if (!id.equals(tab.chapter.id)) {
				tab.chapter.id = id;
				for (Entry e : tab.entries) e.state.key = Ids.key(tab.chapter, e.quest);
			}
			book.chapters.put(id, tab.chapter);
		}
		given = true;
	}

	@Override
	public void states(Map<String, QuestState> states) {
		if (!given) return;
		for (Tab tab : tabs.values())
			for (Entry e : tab.entries)
				if (e.begun) states.put(e.state.key, e.state);
	}

	// ── Text helpers ────────────────────────────────────────────────────────────

	/** Cuts an id longer than {@link #MAX_ID} down, ending it with a hash of the whole. */
	private static String shorten(String id) {
		return id.length() <= MAX_ID
				? id
				: id.substring(0, MAX_ID - 9) + "-" + String.format("%08x", id.hashCode());
	}

	private static String numbered(String id, int n) {
		String tail = "-" + n;
		// A 64-character id numbered 2 keeps its first 62 characters, then "-2".
		return (id.length() + tail.length() > MAX_ID ? id.substring(0, MAX_ID - tail.length()) : id) + tail;
	}

	/**
	 * Flattens display text to one line, or {@code fallback} when it is empty, escaping {@code &} and keeping a
	 * lone {@code {...}} from being read as a translation key.
	 */
	private static String oneLine(String text, String fallback) {
		String s = text.replace('\n', ' ').strip();
		if (s.isEmpty()) return fallback;
		s = s.replace("&", "&&");
		// a trailing space keeps the text from reading as a key.
		if (s.length() > 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1)=='}' && s.indexOf(' ')<0) s = s + ' ';
		return s;
	}

	/** Escapes one line of description text so it shows as written. */
	private static String rich(String line) {
		StringBuilder sb = new StringBuilder(line.length() + 8);
		String s = line.strip();
		// A leading #, -, • or ! is escaped so the line is not read as a heading, list item or
		// similar.
		if (!s.isEmpty() && "#-•!".indexOf(s.charAt(0)) >= 0) sb.append('\\');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ("\\*_~`[{&".indexOf(c) >= 0) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The icon spec for an item: its id, or the id with its components where those serialize to a spec that
	 * reads back.
	 */
	private String icon(ItemStack stack, String fallback) {
		if (stack.isEmpty()) return fallback;
		String plain = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		if (stack.getComponentsPatch().isEmpty()) return plain;
		try {
			ClientPacketListener connection = Minecraft.getInstance().getConnection();
			HolderLookup.Provider registries = connection == null ? null : connection.registryAccess();
			if (registries == null) return plain;
			String spec = new ItemInput(stack.getItemHolder(), stack.getComponentsPatch()).serialize(registries);
			// only specs short enough that read back to an item are kept.
			if (spec.length() > 1024 || ItemSpecs.stack(spec).isEmpty()) return plain;
			return spec;
		} catch (RuntimeException e) {
			return plain;
		}
	}
}
