package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.stats.data.Rows;
import dev.galvimex.slate.menu.client.stats.data.StatKeys;
import dev.galvimex.slate.menu.client.stats.data.StatKind;
import dev.galvimex.slate.menu.client.stats.data.StatsData;
import dev.galvimex.slate.menu.client.stats.data.StatsFeed;
import dev.galvimex.slate.menu.client.stats.data.Summary;
import dev.galvimex.slate.menu.client.stats.overview.OverviewModel;
import dev.galvimex.slate.menu.client.stats.overview.OverviewView;
import dev.galvimex.slate.menu.client.stats.table.Column;
import dev.galvimex.slate.menu.client.stats.table.RowIcon;
import dev.galvimex.slate.menu.client.stats.table.StatTable;
import dev.galvimex.slate.menu.client.stats.table.TableRow;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * The body of the stats panel — every tab's widgets, built into whatever area it is handed.
 *
 * <p>Between rebuilds the open tab is updated <em>in place</em> when the feed streams new
 * values, and rebuilds only when the loading state changes what the tab shows at all
 * (asking &rarr; content). The rankings are server-paged and ask for the next page as
 * the user scrolls near the end rather than asking for a whole board.
 */
public final class StatsContent {

	public enum Phase {LOADING, NOTHING, READY}

	private static final int PAGE = 50;
	/** Minimum gap between two asks of the server for the same thing. */
	private static final long SERVER_REFRESH_MS = 10_000;

	private final StatsHost host;
	private final Runnable relayout;

	/** The one place table-sitting state lives, so a rebuild cannot forget it. */
	private final Map<StatsTab, StatTable.State> tableStates = new EnumMap<>(StatsTab.class);
	private final OverviewView.State overviewState = new OverviewView.State();

	@Nullable private StatsTab built;
	/** The phase the open tab was built for; a change means it needs rebuilding. */
	@Nullable private Phase builtPhase;

	@Nullable private StatTable table;
	@Nullable private OverviewView overview;
	@Nullable private Summary summary;
	/** The feed version last seen; a change means there is something new to show. */
	private int seenVersion = Integer.MIN_VALUE;
	/** What the open table was last filled with — for diffing a refresh against reality. */
	@Nullable private StatsData tabled;

	// --- Players ------------------------------------------------------------
	/** Every player the server has record of; {@code null} until the server has answered. */
	@Nullable private List<StatsLink.PlayerRef> players;
	private long playersAskedMs;
	private boolean playersFresh;

	// --- Rankings -----------------------------------------------------------
	private String rankKey = StatKeys.custom("play_time");
	private final List<StatsLink.Row> boardRows = new ArrayList<>();
	@Nullable private StatsLink.Row boardSelf;
	private int boardTotal = -1;
	private boolean boardAsking;
	private boolean boardFresh;
	private long boardAskedMs;
	private long playersSinceMs, boardSinceMs;
	/** Bumped on a sort change so a page still flying for the old one is not filed under the new. */
	private int boardToken;

	public StatsContent(StatsHost host, Runnable relayout) {
		this.host = host;
		this.relayout = relayout;
	}

	/** The summary, computed once and then held until the feed's version moves. */
	public Summary summary() {
		// summary is set back to null by build() and by tick() whenever the feed version moves.
		if (this.summary == null) this.summary = new Summary(host.feed().shown());
		return this.summary;
	}

	/** A fresh overview model each time it is asked for. */
	public OverviewModel overviewModel() {
		return new OverviewModel(summary(), host.feed());
	}

	/** What a tab should show right now, decided by the data and the server, not the user. */
	public Phase phase(StatsTab tab) {
		StatsFeed feed = host.feed();
		// These two wait on their own answers from the server, not on the stats feed.
		// Before it lands there is only a question; after, there are players to look at
		// or ranks to rank.
		if (tab == StatsTab.PLAYERS) return players == null ? Phase.LOADING : Phase.READY;
		// boardTotal of -1 means the server has not answered. Any answer, even a failed one, sets
		// it to 0 or more.
		if (tab == StatsTab.RANKINGS) return boardTotal < 0 ? Phase.LOADING : Phase.READY;
		if (feed.loading()) return Phase.LOADING;
		if (feed.missing()) return Phase.NOTHING;
		return Phase.READY;
	}

	/** The line a tab shows while it waits, said four different ways so it never looks stuck. */
	public class_2561 message(StatsTab tab) {
		StatsFeed feed = host.feed();
		if (phase(tab) == Phase.NOTHING) return class_2561.method_43469("slate_menu.stats.player_missing", feed.shownName());
		if (tab.server) {
			long since = tab == StatsTab.PLAYERS ? this.playersSinceMs : this.boardSinceMs;
			// since == 0 means no ask is waiting, and then the "slow" wording is never shown. The
			// wording changes after five seconds.
			boolean slow = since > 0L && System.currentTimeMillis() - since >= 5000L;
			return class_2561.method_43471(slow ? "slate_menu.stats.still_waiting" : "slate_menu.stats.asking_server");
		}
		return class_2561.method_43471(feed.slow()
			? "slate_menu.stats.still_waiting" // the feed is slow — same words, same meaning
			: "multiplayer.downloadingStats");
	}

	/** The open table's search box, if there is a table — {@code null} otherwise. */
	@Nullable
	public SlateSearchField search() {
		return table == null ? null : table.searchField();
	}

	/** What should take key focus — the table's list, else the overview's panel. */
	@Nullable
	public class_339 keyTarget() {
		if (table != null) return table.list();
		return overview == null ? null : overview.panel();
	}

	public String rankKey() {
		return this.rankKey;
	}

	/** Re-sort the board by another statistic, starting it over from the top. */
	public void rankBy(String key) {
		// Choosing the key already in use is ignored only once that board has been answered. While
		// it is still loading, choosing it again restarts the board.
		if (key.equals(this.rankKey) && this.boardTotal >= 0) return;
		this.rankKey = key;
		this.boardRows.clear();
		this.boardSelf = null;
		this.boardTotal = -1;
		// The new token makes any page already on its way for the old sort be discarded when it
		// lands.
		this.boardToken++;
		this.boardAsking = false;
		this.boardSinceMs = 0L;
		// Dropping the saved table state starts the new sort back at the top instead of keeping
		// the old scroll position.
		this.tableStates.remove(StatsTab.RANKINGS);
		// The server is asked right away only while the rankings tab is built. Otherwise the next
		// build() asks, because boardTotal is -1.
		if (this.built == StatsTab.RANKINGS) {
			askBoard(0);
			this.relayout.run();
		}
	}

	/**
	 * (Re)build the open tab into {@code area}, asking the server first if the tab needs it.
	 */
	public void build(StatsTab tab, Rect area, Consumer<class_339> add) {
		this.built = tab;
		this.table = null;
		this.tabled = null;
		this.overview = null;
		// The current version is recorded here so that the first tick after a build does not
		// rebuild the rows just made.
		this.seenVersion = host.feed().version();
		this.summary = null;

		// If a provider answered with nothing, players stays null. The one-second gap keeps
		// repeated rebuilds from asking again every frame.
		if (tab == StatsTab.PLAYERS && this.players == null && System.currentTimeMillis() - this.playersAskedMs > 1000) {
			askPlayers();
		}
		// boardAsking prevents a second first-page request while one is still on its way.
		if (tab == StatsTab.RANKINGS && this.boardTotal < 0 && !this.boardAsking) {
			askBoard(0);
		}

		this.builtPhase = phase(tab);
		// Until the tab is READY, no widgets are built. The host shows message() in their place,
		// and tick() triggers a rebuild once the phase changes.
		if (this.builtPhase != Phase.READY) return;

		StatsData data = host.feed().shown();
		this.tabled = data;
		switch (tab) {
			case OVERVIEW -> {
				this.overview = new OverviewView(this.host, this.overviewState, overviewModel()).onRelayout(this.relayout);
				this.overview.build(area, add);
			}
			case COMBAT -> table(tab, area, add, List.of(
					Column.count(class_2561.method_43471("slate_menu.stats.col.kills"), class_2561.method_43471("slate_menu.stats.col.kills.tip"), 58),
					Column.count(class_2561.method_43471("slate_menu.stats.col.deaths"), class_2561.method_43471("slate_menu.stats.col.deaths.tip"), 58)
			), 0, Rows.mobs(data), "slate_menu.stats.empty.combat", true, true);
			case TRAVEL -> table(tab, area, add,
					List.of(new Column(class_2561.method_43471("slate_menu.stats.col.distance"), null, StatKind.DISTANCE, true, 10_000, null)),
					0, Rows.ways(summary()), "slate_menu.stats.empty.travel", false, true);
			case BLOCKS -> table(tab, area, add, List.of(
					Column.count(class_2561.method_43471("slate_menu.stats.col.mined"), StatNames.typeName("minecraft:mined"), 52, "statistics/block_mined"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.placed"), class_2561.method_43471("slate_menu.stats.col.placed.tip"), 52, "statistics/item_used"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.crafted"), StatNames.typeName("minecraft:crafted"), 52, "statistics/item_crafted"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.picked_up"), StatNames.typeName("minecraft:picked_up"), 56, "statistics/item_picked_up"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.dropped"), StatNames.typeName("minecraft:dropped"), 52, "statistics/item_dropped")
			), 0, Rows.blocks(data), "slate_menu.stats.empty.blocks", true, true);
			case ITEMS -> table(tab, area, add, List.of(
					Column.count(class_2561.method_43471("slate_menu.stats.col.used"), StatNames.typeName("minecraft:used"), 52, "statistics/item_used"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.crafted"), StatNames.typeName("minecraft:crafted"), 52, "statistics/item_crafted"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.broken"), StatNames.typeName("minecraft:broken"), 52, "statistics/item_broken"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.picked_up"), StatNames.typeName("minecraft:picked_up"), 56, "statistics/item_picked_up"),
					Column.count(class_2561.method_43471("slate_menu.stats.col.dropped"), StatNames.typeName("minecraft:dropped"), 52, "statistics/item_dropped")
			), 0, Rows.items(data), "slate_menu.stats.empty.items", true, true);
			case GENERAL -> table(tab, area, add,
					List.of(new Column(class_2561.method_43471("slate_menu.stats.col.value"), null, StatKind.COUNT, false, 110, null)),
					-1, Rows.general(data), "slate_menu.stats.empty.general", true, false);
			case PLAYERS -> players(area, add);
			case RANKINGS -> rankings(area, add);
		}
	}

	private StatTable.State state(StatsTab tab) {
		return this.tableStates.computeIfAbsent(tab, t -> new StatTable.State());
	}

	// === the sortable table ================================================

	private void table(StatsTab tab, Rect area, Consumer<class_339> add, List<Column> columns, int ownSort,
					   List<TableRow> rows, String emptyKey, boolean searchable, boolean icons) {
		StatTable t = new StatTable(columns, state(tab), ownSort, new NumberRows());
		t.onPanel(this.host.onPanel()).empty(class_2561.method_43471(emptyKey)).onRelayout(this.relayout);
		if (!searchable) t.plain();
		if (!icons) t.noIcons();
		t.rows(rows);
		t.build(area, add);
		this.table = t;
	}

	/**
	 * The number tables' menu and copy: the menu's header repeats what was clicked, and a
	 * column of {@code -1} stands for the table's main column.
	 */
	private final class NumberRows implements StatTable.Listener {
		@Override
		public void menu(TableRow row, int column, double mouseX, double mouseY) {
			StatTable t = StatsContent.this.table;
			if (t == null) return;
			// -1 means the menu was opened by keyboard activation; it stands for the table's main
			// column.
			int c = column >= 0 ? column : t.mainColumn();
			StatFmt.Shown shown = t.shownAt(row, c);
			if (shown == null) return;
			StatMenu.open(StatsContent.this.host, mouseX, mouseY,
					new StatMenu.Subject(t.labelAt(row, c), shown, row.key(c)), List.of());
		}

		@Override
		public void activate(TableRow row) {
			StatTable t = StatsContent.this.table;
			class_339 list = t == null ? null : t.list();
			if (list == null) return;
			// Opened from the keyboard, so the menu goes near the list's top corner rather
			// than under the cursor.
			menu(row, -1, list.method_46426() + 80, list.method_46427() + 18);
		}

		@Override
		public void copy(TableRow row, int column) {
			StatTable t = StatsContent.this.table;
			StatFmt.Shown shown = t == null ? null : t.shownAt(row, column);
			if (shown != null)
				StatMenu.copy(StatsContent.this.host, new StatMenu.Subject(t.labelAt(row, column), shown, row.key(column)));
		}
	}

	// === Players ===========================================================

	/**
	 * The server's players. Clicking one views them.
	 */
	private void players(Rect area, Consumer<class_339> add) {
		// Integer.MIN_VALUE is passed as ownSort for the server-driven tables, just as it is for
		// rankings.
		StatTable t = new StatTable(List.of(), state(StatsTab.PLAYERS), Integer.MIN_VALUE, new StatTable.Listener() {
			@Override
			public void menu(TableRow row, int column, double mouseX, double mouseY) {
				if (row.payload instanceof StatsLink.PlayerRef ref)
					SlateContextMenu.open(mouseX, mouseY, List.of(MenuPopup.Item.of(
							class_2561.method_43471("slate_menu.stats.menu.view"), Icon.USER, () -> view(ref))));
			}

			@Override
			public void activate(TableRow row) {
				if (row.payload instanceof StatsLink.PlayerRef ref) view(ref);
			}
		});
		t.pickOnClick().onPanel(this.host.onPanel()).empty(class_2561.method_43471("slate_menu.stats.empty.players"))
				.onRelayout(this.relayout);
		t.rows(playerRows());
		t.build(area, add);
		this.table = t;
	}

	private void view(StatsLink.PlayerRef ref) {
		this.host.viewPlayer(ref);
		this.host.openTab(StatsTab.OVERVIEW);
	}

	private List<TableRow> playerRows() {
		List<TableRow> out = new ArrayList<>();
		if (this.players == null) return out;
		StatsFeed feed = this.host.feed();
		for (StatsLink.PlayerRef ref : this.players) {
			boolean me = ref.id().equals(feed.selfId());
			TableRow row = TableRow.of(ref.id().toString(), "",
					class_2561.method_43470(ref.name()), new RowIcon.Face(ref.id(), ref.name(), ref.online()), new long[0], new String[0])
				.payload(ref);
			row.own = ref.id().equals(feed.shownId());
			row.note(class_2561.method_43471(me ? "slate_menu.stats.note.you"
				: ref.online() ? "slate_menu.stats.note.online" : "slate_menu.stats.note.offline"));
			out.add(row);
		}
		return out;
	}

	/** Ask the server which players it knows. */
	private void askPlayers() {
		this.playersAskedMs = System.currentTimeMillis();
		Optional<StatsLink.Provider> provider = StatsFeed.provider();
		if (provider.isEmpty()) {
			// With no provider there is nobody to ask, so an empty list is set at once and the tab
			// shows as empty instead of loading.
			this.players = List.of();
			return;
		}
		// The waiting clock starts only on the first ask, so the periodic re-asks do not reset the
		// "still waiting" timing.
		if (this.players == null && this.playersSinceMs == 0L) this.playersSinceMs = this.playersAskedMs;
		try {
			provider.get().players(list -> {
				List<StatsLink.PlayerRef> next = list == null ? List.of() : List.copyOf(list);
				// Rows are refilled only when the list actually changed. List.copyOf makes the
				// comparison hold even if the caller later changes its own list.
				if (!next.equals(this.players)) {
					this.players = next;
					this.playersFresh = true;
				}
			});
		} catch (RuntimeException e) {
			SlateMenu.LOGGER.warn("[Slate Menu] the server's players could not be asked for: {}", e.toString());
			// A failed ask counts as an empty answer, so the tab does not stay in LOADING.
			this.players = List.of();
		}
	}

	// === Rankings ==========================================================

	/** The statistics the board can be ranked by: the useful ones, and the totals only if the server ranks totals. */
	private List<String> rankChoices() {
		List<String> out = new ArrayList<>();
		for (String path : new String[]{"play_time", "deaths", "mob_kills", "player_kills", "damage_dealt",
			"damage_taken", "walk_one_cm", "sprint_one_cm", "aviate_one_cm", "jump",
			"fish_caught", "animals_bred", "traded_with_villager", "enchant_item", "sleep_in_bed"})
			out.add(StatKeys.custom(path));
		// Inserted at index 1 after the loop, so it sits right after play time.
		out.add(1, "afk_ticks"); // between play time and deaths
		if (StatsFeed.provider().map(StatsLink.Provider::ranksTotals).orElse(false)) {
			// The totals go in from index 5, after the first few custom statistics, so the order
			// stays stable.
			int at = 5;
			for (String type : new String[]{"minecraft:mined", "minecraft:crafted", "minecraft:used", "minecraft:picked_up"})
				out.add(at++, StatsLink.total(type));
		}
		// A key that came from somewhere other than this list is put first, so the dropdown always
		// has an entry for its current value.
		if (!out.contains(this.rankKey)) out.add(0, this.rankKey); // never leave the dropdown without its own answer
		return out;
	}

	/** The board: pages from the server, re-sorted by the dropdown, with yourself pinned. */
	private void rankings(Rect area, Consumer<class_339> add) {
		int pickW = Math.min(area.w(), 220);
		SlateDropdown<String> pick = new SlateDropdown<>(area.x(), area.y(), pickW, rankChoices(), this.rankKey,
				StatNames::ofKey, this::rankBy);
		pick.label(class_2561.method_43471("slate_menu.stats.rank.by"));
		pick.tip(class_2561.method_43471("slate_menu.stats.rank.by.tip"));
		add.accept(pick);

		StatKind kind = StatNames.kindOfKey(this.rankKey);
		StatTable t = new StatTable(List.of(new Column(class_2561.method_43471("slate_menu.stats.col.value"),
				StatNames.ofKey(this.rankKey), kind, false, 110, null)), state(StatsTab.RANKINGS), Integer.MIN_VALUE,
				new StatTable.Listener() {
					@Override
					public void menu(TableRow row, int column, double mouseX, double mouseY) {
						StatTable own = StatsContent.this.table;
						StatFmt.Shown shown = own == null ? null : own.shownAt(row, 0);
						if (shown == null) return;
						List<MenuPopup.Item> first = new ArrayList<>();
						if (row.payload instanceof StatsLink.PlayerRef ref)
							first.add(MenuPopup.Item.of(class_2561.method_43471("slate_menu.stats.menu.view"), Icon.USER, () -> view(ref)));
						class_2561 label = class_2561.method_43469("slate_menu.stats.rank.line",
								row.rank, row.name, StatNames.ofKey(StatsContent.this.rankKey));
						StatMenu.open(StatsContent.this.host, mouseX, mouseY, new StatMenu.Subject(label, shown, null), first);
					}

					@Override
					public void activate(TableRow row) {
						if (row.payload instanceof StatsLink.PlayerRef ref) view(ref);
					}

					@Override
					public void copy(TableRow row, int column) {
						StatTable own = StatsContent.this.table;
						StatFmt.Shown shown = own == null ? null : own.shownAt(row, 0);
						if (shown != null)
							StatMenu.copy(StatsContent.this.host,
									new StatMenu.Subject(class_2561.method_43469("slate_menu.stats.rank.line",
											row.rank, row.name, StatNames.ofKey(StatsContent.this.rankKey)), shown, null));
					}
				});
		t.plain().ranked().onPanel(this.host.onPanel()).empty(class_2561.method_43471("slate_menu.stats.empty.rankings"))
				.onRelayout(this.relayout);
		t.rows(boardTableRows());
		t.pinned(this.boardSelf == null ? null : boardRow(this.boardSelf));
		// Below the dropdown's bar and a small gap
		t.build(new Rect(area.x(), area.y() + 20 + 4, area.w(), area.h() - 20 - 4), add);
		this.table = t;
	}

	private TableRow boardRow(StatsLink.Row r) {
		StatsFeed feed = this.host.feed();
		TableRow row = TableRow.of(r.player().toString(), "",
				class_2561.method_43470(r.name()), new RowIcon.Face(r.player(), r.name(), null), new long[]{r.value()}, new String[]{null})
			.payload(new StatsLink.PlayerRef(r.player(), r.name(), false));
		row.kind(StatNames.kindOfKey(this.rankKey), StatNames.customIdOfKey(this.rankKey));
		row.rank = r.rank();
		row.own = r.player().equals(feed.selfId());
		return row;
	}

	private List<TableRow> boardTableRows() {
		List<TableRow> out = new ArrayList<>(this.boardRows.size());
		for (StatsLink.Row r : this.boardRows) out.add(boardRow(r));
		return out;
	}

	/** Ask for a page of the board starting at {@code offset}, in the current sort. */
	private void askBoard(int offset) {
		Optional<StatsLink.Provider> provider = StatsFeed.provider();
		this.boardAskedMs = System.currentTimeMillis();
		if (provider.isEmpty()) {
			// With no provider, the board is treated as answered and empty.
			this.boardTotal = 0;
			return;
		}
		this.boardAsking = true;
		if (this.boardTotal < 0 && this.boardSinceMs == 0L) this.boardSinceMs = this.boardAskedMs;
		int token = this.boardToken;
		// A refresh from the top re-asks everything already loaded.
		int count = offset == 0 ? Math.max(PAGE, this.boardRows.size()) : PAGE;
		try {
			provider.get().board(this.rankKey, offset, count, board -> {
				// Each askBoard captures the token it was sent under. rankBy and close both bump
				// it, so an answer arriving after a sort change or a close is dropped instead of
				// mixing rows from two statistics or landing in a build that is gone.
				if (token != this.boardToken) return; // the sort moved on while this page was flying
				this.boardAsking = false;
				if (board == null) {
					// A null board still marks the board answered. It lifts boardTotal from -1 to
					// at least 0, so phase() leaves LOADING and an empty board is shown instead of
					// waiting forever.
					this.boardTotal = Math.max(0, this.boardTotal);
					this.boardFresh = true;
					return;
				}
				if (offset == 0) this.boardRows.clear();
				while (this.boardRows.size() > offset) this.boardRows.remove(this.boardRows.size() - 1);
				this.boardRows.addAll(board.rows());
				this.boardSelf = board.self();
				// The total is never lower than the number of rows actually held. That keeps it at
				// 0 or more, so the tab counts as READY from here on, and it also means a smaller
				// reported total stops further paging.
				this.boardTotal = Math.max(board.total(), this.boardRows.size());
				this.boardFresh = true;
			});
		} catch (RuntimeException e) {
			SlateMenu.LOGGER.warn("[Slate Menu] a ranking could not be asked for: {}", e.toString());
			this.boardAsking = false;
			this.boardTotal = Math.max(0, this.boardTotal);
		}
	}

	// === per-tick ==========================================================

	/** Keep the open tab live. */
	public void tick() {
		StatsTab tab = this.built;
		if (tab == null) return;
		long now = System.currentTimeMillis();

		// The server tabs ask again on their own, once every SERVER_REFRESH_MS.
		if (tab == StatsTab.PLAYERS && now - this.playersAskedMs >= SERVER_REFRESH_MS) askPlayers();
		if (tab == StatsTab.RANKINGS) {
			// An ask still open after SERVER_REFRESH_MS is treated as lost, so a reply that never
			// comes cannot block refreshes or paging for good.
			if (this.boardAsking && now - this.boardAskedMs >= SERVER_REFRESH_MS)
				this.boardAsking = false; // a flight this long is a flight lost
			if (!this.boardAsking) {
				// Refreshing from the top comes before paging, so the two are never in flight
				// together. A next page is only asked for when the server reports more rows than
				// are held and the table is scrolled near its end.
				if (now - this.boardAskedMs >= SERVER_REFRESH_MS) askBoard(0);
				else if (this.table != null && this.boardTotal > this.boardRows.size() && this.table.nearEnd())
					askBoard(this.boardRows.size());
			}
		}

		StatsFeed feed = host.feed();
		boolean numbers = feed.version() != this.seenVersion;
		if (numbers) {
			this.seenVersion = feed.version();
			this.summary = null;
		}

		// The waiting gave way to something to show, or the data went missing while we watched:
		// the tab is a different beast than it was, so build it again from scratch.
		if (this.builtPhase != phase(tab)) {
			this.relayout.run();
			return;
		}
		if (this.builtPhase != Phase.READY) return;

		if (tab == StatsTab.PLAYERS) {
			// playersFresh is cleared even when there is no table, so a list that arrived before
			// the build does not cause a second, redundant refill.
			if ((this.playersFresh || numbers) && this.table != null) this.table.rows(playerRows());
			this.playersFresh = false;
			return;
		}
		if (tab == StatsTab.RANKINGS) {
			boolean fresh = this.boardFresh;
			this.boardFresh = false;
			if (fresh && this.table != null) {
				this.table.rows(boardTableRows());
				this.table.pinned(this.boardSelf == null ? null : boardRow(this.boardSelf));
			}
			return;
		}

		// The tabs below depend only on the feed, so nothing happens unless its version has moved.
		// The server tabs above have already returned.
		if (!numbers) return; // nothing the open tab shows has had a chance to change

		StatsData data = feed.shown();
		switch (tab) {
			case OVERVIEW -> {
				if (this.overview != null) this.overview.model(overviewModel());
			}
			case COMBAT -> {
				if (this.table != null && differ(data, "minecraft:killed", "minecraft:killed_by"))
					this.table.rows(Rows.mobs(data));
			}
			case TRAVEL -> {
				if (this.table != null) this.table.rows(Rows.ways(summary()));
			}
			case BLOCKS -> {
				if (this.table != null && differ(data, "minecraft:mined", "minecraft:used", "minecraft:crafted",
					"minecraft:picked_up", "minecraft:dropped"))
					this.table.rows(Rows.blocks(data));
			}
			case ITEMS -> {
				if (this.table != null && differ(data, "minecraft:used", "minecraft:crafted", "minecraft:broken",
					"minecraft:picked_up", "minecraft:dropped"))
					this.table.rows(Rows.items(data));
			}
			case GENERAL -> {
				if (this.table != null) this.table.rows(Rows.general(data));
			}
			default -> {
			}
		}
		// Whatever the table now shows is recorded, even when no refill happened, so the next
		// differ() compares against the latest data.
		this.tabled = data;
	}

	/** Did any of these categories change since the table was last filled? */
	private boolean differ(StatsData now, String... types) {
		StatsData before = this.tabled;
		// Before anything has been filled, everything counts as changed.
		if (before == null) return true;
		for (String type : types) if (!before.type(type).equals(now.type(type))) return true;
		return false;
	}

	/** Forget the open tab's build and drop any answers still on their way. */
	public void close() {
		this.built = null;
		this.table = null;
		this.tabled = null;
		this.overview = null;
		// The players ask is not given a token, so a late player list can still arrive and set
		// players after close.
		this.boardToken++; // anything still flying belongs to a build that is gone
		this.boardAsking = false;
		this.playersSinceMs = 0L;
		this.boardSinceMs = 0L;
	}
}
