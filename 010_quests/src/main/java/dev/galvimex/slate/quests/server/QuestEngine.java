package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the quest book: it holds the book the server uses, the progress of
 * every seated player, and the rules that move progress along. Everything it
 * needs from the game goes through a {@link World}.
 */
final class QuestEngine {

    /** Result of a player's request. The code says what went wrong, if anything. */
    record Outcome(boolean ok, String code, List<String> args) {
        static final Outcome OK = new Outcome(true, "ok", List.of());

        static Outcome fail(String code, String... args) {
            return new Outcome(false, code, List.of(args));
        }
    }

    static final String NO_SUCH_TASK = "no_such_task";
    static final String NO_SUCH_PLAYER = "no_such_player";
    static final String TASK_LOCKED = "task_locked";
    static final String MISSING_FLUID = "missing_fluid";
    static final String MISSING_ENERGY = "missing_energy";
    static final String NO_ENERGY_HERE = "no_energy_here";
    static final String EMERGENCY_WAIT = "emergency_wait";
    static final String NO_EMERGENCY = "no_emergency";

    private static final long[] NOTHING = new long[0];

    /** Quest states sent in one progress payload. */
    private static final int STATES_PER_PAYLOAD = 1500;

    /** Ticks between looks at what players are looking at. */
    private static final int OBSERVE_EVERY = 5;

    /** Actions a player may send within one second. */
    private static final int ACTIONS_PER_SECOND = 60;

    private final World world;
    private final HolderStore store;
    private final HolderLookup.Provider registries;
    private final Random random;

    private QuestBook book = new QuestBook();
    private BookIndex index = new BookIndex(book);
    private TriggerIndex triggers;

    /** The book packed for the wire, cached: the same bytes go to everyone. */
    @Nullable
    private byte[] packedHead;
    private final Map<String, byte[]> packedChapters = new HashMap<>();

    private final Map<UUID, Seat> seats = new LinkedHashMap<>();
    private final Set<Holder> active = new LinkedHashSet<>();

    /**
     * Everything that still has to happen after the change that caused it: the
     * next quest opening, the finish of a quest whose tasks the last one
     * finished. Worked through in order at the end of every mutation.
     */
    private final ArrayDeque<Runnable> work = new ArrayDeque<>();
    private boolean working;

    private int ticks;

    /** The datapack configuration the triggers were read from. When it changes, the triggers are read again. */
    @Nullable
    private Object datapacks;

    /** Reused by the carried-item check, so it does not allocate one every time. */
    private final Map<TriggerIndex.Ref, Long> carried = new HashMap<>();

    /** Holders whose watched levels are set again after a look. */
    private final Set<Holder> looked = new LinkedHashSet<>();

    /** Progress waiting to be told to the players who hold it. */
    private final Set<Holder> unsent = new LinkedHashSet<>();
    /** Watched progress that rose but may not count yet. */
    private final List<Later> later = new ArrayList<>();

    private record Later(Seat seat, TriggerIndex.Ref ref, long value) {}

    /** Something to say to the player it was said for, in the order it happened. */
    private final List<Told> telling = new ArrayList<>();

    private record Told(Seat seat, CustomPacketPayload payload) {}

    QuestEngine(World world, HolderStore store, HolderLookup.Provider registries, long seed) {
        this.world = world;
        this.store = store;
        this.registries = registries;
        this.random = new Random(seed);
        this.triggers = new TriggerIndex(index, registries);
    }

    QuestBook book() {
        return book;
    }

    BookIndex index() {
        return index;
    }

    TriggerIndex triggers() {
        return triggers;
    }

    HolderStore store() {
        return store;
    }

    Collection<Seat> seats() {
        return seats.values();
    }

    @Nullable
    Seat seat(UUID id) {
        return seats.get(id);
    }

    /* -------------------------------------------------------------------- */
    /* the book                                                              */
    /* -------------------------------------------------------------------- */

    /**
     * Take up a book and work out again, for every seat, what is open in it.
     * A different book is also sent to every player.
     */
    void book(QuestBook next) {
        // Compared by identity, so taking up the same book object again skips clearing the cache
        // and resending the book, but its indexes are still rebuilt.
        boolean other = next != book;
        this.book = next;
        this.index = new BookIndex(next);
        this.triggers = new TriggerIndex(index, registries);
        if (other) {
            packedHead = null;
            packedChapters.clear();
        }
        // Queued steps refer to the old index and entries, so they are dropped rather than run
        // against the new book.
        work.clear();
        if (!triggers.unreadable.isEmpty()) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} task(s) name something that cannot be read and will not be noticed by themselves: {}{}",
                    triggers.unreadable.size(),
                    String.join("; ", triggers.unreadable.subList(0, Math.min(12, triggers.unreadable.size()))),
                    triggers.unreadable.size() > 12 ? "; ..." : "");
        }

        // Watched levels and pools are tied to the old trigger refs, so they are cleared; resting
        // is worked out again against the new index.
        for (Holder h : active) {
            h.levels.clear();
            h.looking.clear();
            rest(h);
        }
        if (other) {
            for (Seat s : seats.values()) {
                sendBook(s);
            }
        }
        for (Seat s : seats.values()) {
            reopen(s);
        }
        run();
        if (other) {
            for (Seat s : seats.values()) {
                sendProgress(s);
            }
        }
    }

    /** An editing session changed one chapter and the rest stays as it was. */
    void repack(String chapterId) {
        packedChapters.remove(chapterId);
        packedHead = null;
    }

    /** Something aimed at every player on the server. */
    void tellAll(CustomPacketPayload payload) {
        for (Seat s : seats.values()) {
            world.send(s, payload);
        }
    }

    /** The book without its chapters, packed for the wire. The chapters are sent one by one. */
    byte[] packedHead() {
        if (packedHead == null) {
            packedHead = JsonWire.encode(BookJson.GSON, book);
        }
        return packedHead;
    }

    /** One chapter packed for the wire, cached by its id. */
    byte[] packed(Chapter chapter) {
        return packedChapters.computeIfAbsent(chapter.id,
                id -> JsonWire.encode(BookJson.GSON, chapter));
    }

    /* -------------------------------------------------------------------- */
    /* players                                                               */
    /* -------------------------------------------------------------------- */

    /**
     * Bring a logged-in player in: sort them into holders, send them the book,
     * open what they are allowed to see. A seat already here under the same id
     * is dropped first rather than kept alongside.
     */
    Seat join(UUID id, String name, @Nullable ServerPlayer player) {
        // Dropping an existing seat first keeps its holders from keeping a stale seat.
        leave(id);

        Seat s = new Seat(id, name, player, this);
        seats.put(id, s);

        boolean merged = bind(s);
        sendBook(s);
        reopen(s);

        // Only when progress actually came over do the teammates need reopening.
        if (merged) {
            /*
             * Progress that came over with the join can finish or open quests
             * for the teammates as well, so they are worked out again too.
             */
            for (Seat mate : new ArrayList<>(s.team.seats)) {
                if (mate != s) {
                    reopen(mate);
                }
            }
        }

        // rewards handed out at once that this player is still owed
        settle(s);
        run();
        sendProgress(s);
        return s;
    }

    void leave(UUID id) {
        Seat s = seats.remove(id);
        if (s == null) {
            return;
        }
        detach(s.own, s);
        if (s.team != s.own) {
            detach(s.team, s);
        }
    }

    /** Drop every seat. */
    void leaveAll() {
        for (UUID id : new ArrayList<>(seats.keySet())) {
            leave(id);
        }
    }

    /** Find the seat's two holders, merging on the way in when that is the setting. */
    private boolean bind(Seat s) {
        s.own = store.get(s.id);
        UUID teamId = world.config().teamProgress ? world.teams().holderOf(s.id) : s.id;
        if (teamId == null) {
            teamId = s.id;
        }
        s.team = teamId.equals(s.id) ? s.own : store.get(teamId);

        attach(s.own, s);
        if (s.team == s.own) {
            return false;
        }
        attach(s.team, s);

        // A false add means this player is already a member and their progress was merged before,
        // so it is not merged twice.
        if (!s.team.members.add(s.id.toString())) {
            return false;
        }
        store.touch(s.team, world.now());
        // With mergeOnJoin off, only an empty team takes in the joiner's progress.
        if (!world.config().mergeOnJoin && !s.team.quests.isEmpty()) {
            // the team already has progress and merging on join is off
            return false;
        }
        merge(s.own, s.team, s.id);
        return true;
    }

    private void attach(Holder h, Seat s) {
        h.seats.add(s);
        if (active.add(h)) {
            rest(h); // newly active: work out what it has resting
        }
    }

    private void detach(Holder h, Seat s) {
        h.seats.remove(s);
        if (!h.seats.isEmpty()) {
            return;
        }
        /*
         * Nothing is left to watch the watched tasks, so their levels drop back
         * to nothing rather than being remembered.
         */
        for (TriggerIndex.Ref r : h.levels.keySet()) {
            level(h, r, 0L, null);
        }
        h.levels.clear();
        h.looking.clear(); // nothing left to have found anything for
        h.changed.clear();
        unsent.remove(h);
        active.remove(h);
        store.release(h);
    }

    /**
     * Place a seat in its holders again, after its team changed. Holders the
     * seat no longer uses and nobody else sits in are released.
     */
    void rebind(Seat s) {
        Holder oldOwn = s.own;
        Holder oldTeam = s.team;
        // The seat is removed from the old holders by hand, not through detach(), so a holder
        // still in use is not released before bind() has run.
        oldOwn.seats.remove(s);
        oldTeam.seats.remove(s);

        boolean merged = bind(s);

        for (Holder old : oldOwn == oldTeam ? List.of(oldOwn) : List.of(oldOwn, oldTeam)) {
            // Added back for a moment so detach() sees the last seat leave and releases the
            // holder.
            if (old != s.own && old != s.team && old.seats.isEmpty()) {
                old.seats.add(s);
                detach(old, s);
            }
        }
        rest(s.own);
        if (s.team != s.own) {
            rest(s.team);
        }

        reopen(s);
        if (merged) {
            for (Seat mate : new ArrayList<>(s.team.seats)) {
                if (mate != s) {
                    reopen(mate);
                }
            }
        }
        settle(s);
        run();
        sendProgress(s);
    }

    /** Work out which done repeating quests of this holder wait to start over. */
    private void rest(Holder h) {
        h.resting.clear();
        for (Map.Entry<String, QuestProgress> en : h.quests.entrySet()) {
            if (!en.getValue().done) {
                continue;
            }
            BookIndex.Entry e = index.get(en.getKey());
            if (e != null && repeats(e.quest())) {
                h.resting.add(en.getKey());
            }
        }
    }

    private static boolean repeats(Quest q) {
        return q.repeatable && !q.tasks.isEmpty();
    }

    /* -------------------------------------------------------------------- */
    /* opening quests                                                        */
    /* -------------------------------------------------------------------- */

    /**
     * The stored progress for a quest as this seat sees it — which, for a team
     * quest, is the team's.
     */
    @Nullable
    QuestProgress peek(Seat s, String key) {
        BookIndex.Entry e = index.get(key);
        return e == null ? null : s.holder(e).get(key);
    }

    /** The seats of this holder that keep this quest's progress in it. */
    private List<Seat> covered(Holder h, BookIndex.Entry e) {
        List<Seat> out = new ArrayList<>(h.seats.size());
        for (Seat s : h.seats) {
            if (s.holder(e) == h) {
                out.add(s);
            }
        }
        return out;
    }

    /** Mark progress as changed for everyone this holder is saved for. */
    private void touch(Holder h, String key) {
        store.touch(h, world.now());
        if (h.seats.isEmpty()) {
            return;
        }
        h.changed.add(key);
        unsent.add(h);
    }

    /** Who progress is counted for: the doer for a team quest, the seat itself otherwise. */
    private static Seat by(Seat s, BookIndex.Entry e, Seat doer) {
        return e.sync() == Quest.Sync.TEAM ? doer : s;
    }

    /** Work out what this player has open right now and align their watchers to it. */
    private void reopen(Seat s) {
        s.open.clear();
        s.looking.clear();
        s.observing.clear();
        s.gazes.clear();
        s.finished.clear();
        // whether a chapter is open is worked out once per chapter, not once per quest
        Map<String, Boolean> chapters = new HashMap<>();
        List<BookIndex.Entry> opening = new ArrayList<>();
        for (BookIndex.Entry e : index.all()) {
            QuestProgress p = s.holder(e).get(e.key());
            if (p != null && p.done) {
                continue; // done quests stay closed until they start over
            }
            // Whether a chapter is open is read before any quest is opened, so an open made later
            // in this pass does not change it.
            boolean chapterOpen = chapters.computeIfAbsent(e.chapter().id,
                    id -> Rules.chapterOpen(index, e.chapter(), s.progress));
            if (chapterOpen && Rules.depsMet(index, e, s.progress)) {
                opening.add(e);
            }
        }
        // Opening happens after the whole scan, because opened() can finish quests and change
        // progress partway through the index.
        for (BookIndex.Entry e : opening) {
            opened(s, e, s);
        }
    }

    /** Open one quest if the rules say it is its turn and nothing has before. */
    private void tryOpen(Seat s, String key, Seat doer) {
        if (s.open.contains(key)) {
            return;
        }
        BookIndex.Entry e = index.get(key);
        if (e == null) {
            return;
        }
        QuestProgress p = s.holder(e).get(key);
        if (p != null && p.done) {
            return;
        }
        if (!Rules.questOpen(index, e, s.progress)) {
            return;
        }
        opened(s, e, doer);
    }

    /** Open what a chapter gives the player, then the loose trees it pulls in. */
    private void openChapter(Seat s, String chapterId, Seat doer, Set<String> walked) {
        Chapter c = book.chapter(chapterId);
        // walked stops chapters that pull each other in from looping.
        if (c == null || !walked.add(chapterId)) {
            return; // walking a chain of pulled-in chapters must end somewhere
        }
        for (Quest q : c.quests) {
            tryOpen(s, Ids.key(c, q), doer);
        }
        for (String tree : triggers.looseTrees(chapterId)) {
            openChapter(s, tree, doer, walked);
        }
    }

    private void opened(Seat s, BookIndex.Entry e, Seat doer) {
        String key = e.key();
        // Opens each quest once per reopen; a second call returns here.
        if (!s.open.add(key)) {
            return;
        }
        TriggerIndex.Tasks tasks = triggers.tasks(key);
        if (tasks != null) {
            if (tasks.looked.length > 0) {
                s.looking.add(key);
            }
            if (tasks.observed.length > 0) {
                s.observing.add(key);
            }
        }

        Quest q = e.quest();
        Seat by = by(s, e, doer);
        if (q.tasks.isEmpty()) {
            if (!q.isGateway()) {
                finish(by, e);
            } else {
                Chapter tree = book.chapter(q.subtree);
                // A gateway with no tasks finishes only once its subtree chapter is done.
                if (tree != null && Rules.chapterDone(index, tree, s.progress)) {
                    finish(by, e);
                }
            }
        } else if (tasks != null) {
            // quest and chapter tasks that are already satisfied count at once
            for (TriggerIndex.Ref r : tasks.all) {
                if (r.task.is("quest")) {
                    if (s.progress.everDone(Ids.resolve(e.chapter().id, r.task.quest))) {
                        count(by, r, 1, false);
                    }
                } else if (r.task.is("chapter")) {
                    Chapter c = book.chapter(r.task.chapter);
                    if (c != null && Rules.chapterDone(index, c, s.progress)) {
                        count(by, r, 1, false);
                    }
                }
            }
            QuestProgress p = s.holder(e).get(key);
            if (p != null && !p.done && Rules.tasksDone(q, p.tasks)) {
                finish(by, e);
            }
        }

        if (q.isGateway()) {
            // Queued so the subtree opens after the current step, not in the middle of it.
            work.add(() -> openChapter(s, q.subtree, doer, new HashSet<>()));
        }
    }

    /* -------------------------------------------------------------------- */
    /* advancing                                                             */
    /* -------------------------------------------------------------------- */

    /**
     * Move a quest task to {@code value}, or by it when {@code add}, clamped to
     * what it can hold. Every count goes through this one path.
     *
     * <p>{@code doer} is who the progress is counted for.</p>
     */
    private void count(Seat doer, TriggerIndex.Ref ref, long value, boolean add) {
        Holder h = doer.holder(ref.entry);
        QuestProgress p = h.get(ref.key);
        if (p != null && p.done) {
            return;
        }
        long current = p == null ? 0 : p.task(ref.index);
        long max = ref.task.count;
        if (current >= max) {
            return;
        }
        Quest q = ref.entry.quest();
        // In a sequential quest, a task that is not yet open takes no count.
        if (q.sequential && !Rules.taskOpen(q, p == null ? NOTHING : p.tasks, ref.index)) {
            return;
        }

        // Clamped into [0, max]; a negative add can lower a task, but never below 0. For example,
        // current 3, add -5, max 10 gives 0.
        long next = Math.max(0, Math.min(max, add ? current + value : value));
        if (next == current) {
            return;
        }
        if (p == null) {
            p = h.progress(ref.key);
        }
        p.task(ref.index, next);
        // begun() runs before touch() and the finish check, so a depsStarted dependent is queued
        // before this quest's finish is queued.
        begun(h, p, ref.entry, doer);
        touch(h, ref.key);

        // The finish check is made only when this task reaches its max; other tasks were checked
        // when they filled.
        if (next >= max && Rules.tasksDone(q, p.tasks)) {
            finish(doer, ref.entry);
        }
    }

    /**
     * Mark this quest started, and queue opening the dependents that only wait
     * for it to be started.
     */
    private void begun(Holder h, QuestProgress p, BookIndex.Entry e, Seat doer) {
        if (p.startedAt != 0) {
            return;
        }
        // At least 1, because 0 means not started.
        p.startedAt = Math.max(1, world.now());

        List<String> waiting = index.dependents(e.key());
        if (waiting.isEmpty()) {
            return;
        }
        List<String> early = null;
        for (String key : waiting) {
            BookIndex.Entry d = index.get(key);
            if (d != null && d.quest().depsStarted) {
                if (early == null) {
                    early = new ArrayList<>();
                }
                early.add(key);
            }
        }
        if (early == null) {
            return;
        }
        List<String> keys = early;
        for (Seat s : covered(h, e)) {
            // One queued step per seat that keeps this progress in this holder, so a team quest
            // opens its early dependents for every member.
            work.add(() -> {
                for (String key : keys) {
                    tryOpen(s, key, doer);
                }
            });
        }
    }

    /** An event advanced these refs by {@code amount}, for the quests this seat has open. */
    private void happened(Seat s, TriggerIndex.Ref[] refs, long amount, @Nullable ItemStack stack) {
        // A zero or negative amount is ignored here, so events can only add.
        if (refs.length == 0 || s.open.isEmpty() || amount <= 0) {
            return;
        }
        for (TriggerIndex.Ref r : refs) {
            if (s.open.contains(r.key) && (stack == null || r.item == null || r.item.carries(stack))) {
                count(s, r, amount, true);
            }
        }
        run();
    }

    void killed(Seat s, EntityType<?> type) {
        killed(s, type, null);
    }

    /**
     * A mob went down. A task that names a mob name only counts a mob of that
     * name, ignoring case.
     */
    void killed(Seat s, EntityType<?> type, @Nullable String name) {
        TriggerIndex.Ref[] refs = triggers.kills.of(type);
        if (refs.length == 0 || s.open.isEmpty()) {
            return;
        }
        for (TriggerIndex.Ref r : refs) {
            if (!s.open.contains(r.key)) {
                continue;
            }
            // An empty name matches any mob; the event name is trimmed before comparing.
            if (r.task.name.isEmpty()
                    || (name != null && r.task.name.equalsIgnoreCase(name.trim()))) {
                count(s, r, 1, true);
            }
        }
        run();
    }

    void crafted(Seat s, ItemStack stack, int amount) {
        happened(s, triggers.crafted.of(stack.getItem()), amount, stack);
    }

    void broke(Seat s, Block block) {
        happened(s, about(triggers.breaks, block), 1, null);
    }

    void placed(Seat s, Block block) {
        happened(s, about(triggers.places, block), 1, null);
    }

    /**
     * The refs for a block together with those for the block its item places,
     * each of them once.
     */
    private static TriggerIndex.Ref[] about(TriggerIndex.ByThing<Block> index, Block block) {
        TriggerIndex.Ref[] own = index.of(block);
        // Block refs are also looked up under the block its item places, and the two lists are
        // joined without duplicates.
        Block named = block.asItem() instanceof BlockItem item ? item.getBlock() : block;
        if (named == block) {
            return own;
        }
        TriggerIndex.Ref[] more = index.of(named);
        if (more.length == 0) {
            return own;
        }
        if (own.length == 0) {
            return more;
        }
        Set<TriggerIndex.Ref> both = new LinkedHashSet<>(List.of(own));
        both.addAll(List.of(more));
        return both.toArray(new TriggerIndex.Ref[0]);
    }

    int custom(Seat s, String name, long amount) {
        int n = 0;
        for (TriggerIndex.Ref r : triggers.customs(name)) {
            if (!s.open.contains(r.key)) {
                continue;
            }
            count(s, r, amount, true);
            n++;
        }
        run();
        return n;
    }

    /* -------------------------------------------------------------------- */
    /* manual tasks                                                          */
    /* -------------------------------------------------------------------- */

    /** Advance a task that counts because somebody asked it to, not something the game did. */
    Outcome task(Seat s, String key, String task, long amount) {
        BookIndex.Entry e = index.get(key);
        if (e == null) {
            return Outcome.fail("no_such_quest");
        }
        TriggerIndex.Tasks tasks = triggers.tasks(key);
        TriggerIndex.Ref ref = null;
        if (tasks != null) {
            for (TriggerIndex.Ref r : tasks.all) {
                if (r.task.is("custom") && r.task.value.equals(task)) {
                    ref = r;
                    break;
                }
            }
            if (ref == null) {
                // Task numbers here count from 1, while submit() takes the zero-based index.
                try { // a task number, counted from 1
                    int n = Integer.parseInt(task.trim());
                    if (n >= 1 && n <= tasks.all.length) {
                        ref = tasks.all[n - 1];
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (ref == null) {
            return Outcome.fail(NO_SUCH_TASK);
        }
        if (!s.open.contains(key)) {
            return Outcome.fail("not_open");
        }
        // At least 1 is added, so zero or a negative amount still advances by one.
        count(s, ref, Math.max(1, amount), true);
        run();
        return Outcome.OK;
    }

    /* -------------------------------------------------------------------- */
    /* the tick                                                              */
    /* -------------------------------------------------------------------- */

    /** Called every tick: the watchers, the resting quests, and sending what changed. */
    void tick() {
        ticks++;
        if (!seats.isEmpty()) {
            int every = Math.max(1, world.config().checkIntervalTicks);
            int turn = ticks % every;
            lookFor(every, turn);
            if (ticks % OBSERVE_EVERY == 0) {
                observe(OBSERVE_EVERY);
            }
            if (ticks % 20 == 0) {
                rested();
            }
            flush();
        }
        store.tick(world.now()); // runs whether anyone is here or not
    }

    /** Once, with nothing held back. What a test and a single command want. */
    void lookFor() {
        lookFor(1, 0);
    }

    /**
     * Look at the world as it is now for the seats whose team falls on this
     * {@code turn} of {@code every}, so that all players are worked through
     * over the interval instead of all within one tick.
     *
     * <p>When no trigger reads a held item, inventories are not scanned.</p>
     */
    private void lookFor(int every, int turn) {
        if (seats.isEmpty()) {
            return;
        }
        Object packs = world.datapacks();
        // Compared by identity: any new configuration object makes the triggers be read again.
        if (packs != datapacks) {
            datapacks = packs;
            triggers.forget(); // the triggers were read against the datapacks before
        }
        boolean items = !triggers.held.isEmpty();
        looked.clear();
        for (Seat s : seats.values()) {
            // With every > 1, seats are spread over ticks by their team id's hash; floorMod keeps
            // negative hashes in range. All seats of a team fall on the same turn, so their
            // best-of pool is filled in one pass.
            if (every > 1 && Math.floorMod(s.team.id.hashCode(), every) != turn) {
                continue;
            }
            looked.add(s.own);
            looked.add(s.team);
            if (s.open.isEmpty()) {
                continue;
            }
            if (items) {
                // The shared map is cleared for every seat, so carried counts never leak between
                // players.
                carried.clear();
                world.inventory(s, stack -> {
                    for (TriggerIndex.Ref r : triggers.held.of(stack.getItem())) {
                        if (s.open.contains(r.key) && r.item.carries(stack)) {
                            // Stacks of one item add up across the inventory.
                            carried.merge(r, (long) stack.getCount(), Long::sum);
                        }
                    }
                });
                for (Map.Entry<TriggerIndex.Ref, Long> c : carried.entrySet()) {
                    best(s, c.getKey(), c.getValue());
                }
            }
            for (String key : s.looking) {
                TriggerIndex.Tasks tasks = triggers.tasks(key);
                if (tasks == null) {
                    continue;
                }
                for (TriggerIndex.Ref r : tasks.looked) {
                    look(s, r);
                }
            }
        }

        if (looked.isEmpty()) {
            return;
        }
        // Copied, because levels() can finish quests and the follow-up steps can touch the looked
        // set.
        for (Holder h : looked.toArray(new Holder[0])) {
            levels(h);
        }
        // Raises collected during the look are applied after the levels, so a count never lands in
        // a best-of pool mid-pass.
        raise();
        run();
    }

    /** How far this task is, as the game counts it, either queued to raise or put in the best-of pool. */
    private void look(Seat s, TriggerIndex.Ref r) {
        Holder h = s.holder(r.entry);
        QuestProgress p = h.get(r.key);
        long current = p == null ? 0 : p.task(r.index);
        if (current >= r.task.count) {
            return;
        }
        switch (r.task.type) {
            case "stat" -> { // only a rise is counted
                long v = world.statistic(s, r.stat);
                if (v > current) {
                    // Only a reading above current progress is queued. raise() checks again, since
                    // progress can move before it runs.
                    later.add(new Later(s, r, v));
                }
            }
            case "advancement" ->
                /*
                 * Answers yes or no. A no never takes a count away.
                 */
                    { if (world.advancement(s, r.id, r.task.criterion)) later.add(new Later(s, r, 1)); }
            case "stage" -> { if (world.stage(s, r.task.value)) later.add(new Later(s, r, 1)); }
            case "counter" -> { // the team's counter
                long v = s.team.counter(r.task.value);
                if (v > current) {
                    later.add(new Later(s, r, v));
                }
            }
            case "fluid" -> {
                if (r.thing != null) {
                    best(s, r, world.fluid(s, r.thing));
                }
            }
            case "location" -> { if (world.at(s, r)) later.add(new Later(s, r, 1)); }
            case "xp" -> {
                best(s, r, world.experience(s, r.task.points));
            }
            case "team" ->
                // a team figure; "members" when the task names none
                    { best(s, r, world.teams().figure(s.team.id, r.task.value.isBlank() ? "members" : r.task.value)); }
            default -> { }
        }
    }

    /** Record one reading for the best-of pool, keeping the highest so far and who made it. */
    private static void best(Seat s, TriggerIndex.Ref r, long value) {
        Holder h = s.holder(r.entry);
        Holder.Best b = h.looking.get(r);
        if (b == null) {
            h.looking.put(r, new Holder.Best(value, s));
        } else if (value > b.value) {
            b.value = value;
            b.seat = s;
        }
    }

    /**
     * Take what this pass found and make it the holder's actual levels. A
     * watched task that was not found this pass drops back to nothing.
     */
    private void levels(Holder h) {
        if (h.levels.isEmpty() && h.looking.isEmpty()) {
            return;
        }
        // Watched tasks missing from this pass fall to 0 before the new readings are set.
        for (TriggerIndex.Ref r : h.levels.keySet()) {
            if (!h.looking.containsKey(r)) {
                level(h, r, 0, null);
            }
        }
        for (Map.Entry<TriggerIndex.Ref, Holder.Best> en : h.looking.entrySet()) {
            level(h, en.getKey(), en.getValue().value, en.getValue().seat);
        }
        // the old map is kept and emptied rather than thrown away: next pass is about the same size
        Map<TriggerIndex.Ref, Holder.Best> last = h.levels;
        h.levels = h.looking;
        h.looking = last;
        last.clear();
    }

    /** Set a watched task to {@code value}. Down to nothing is allowed. */
    private void level(Holder h, TriggerIndex.Ref r, long value, @Nullable Seat seat) {
        QuestProgress p = h.get(r.key);
        if (p != null && p.done) {
            return;
        }
        long current = p == null ? 0 : p.task(r.index);
        long max = r.task.count;
        if (current >= max) {
            return;
        }
        Quest q = r.entry.quest();
        if (q.sequential && !Rules.taskOpen(q, p == null ? NOTHING : p.tasks, r.index)) {
            return;
        }

        // Unlike count(), a level is set rather than added, and null seat (a holder with nobody
        // left) can lower the level but never start or finish the quest.
        long next = Math.max(0, Math.min(max, value));
        if (next == current) {
            return;
        }
        if (p == null) {
            p = h.progress(r.key);
        }
        p.task(r.index, next);
        // Dropping to 0 does not count as starting the quest.
        if (seat != null && next > 0) {
            begun(h, p, r.entry, seat);
        }
        touch(h, r.key);

        if (next >= max && seat != null && Rules.tasksDone(q, p.tasks)) {
            finish(seat, r.entry);
        }
    }

    private void raise() {
        if (later.isEmpty()) {
            return;
        }
        for (Later l : later) {
            // Skips refs whose quest closed since the reading was taken.
            if (!l.seat.open.contains(l.ref.key)) {
                continue;
            }
            QuestProgress p = l.seat.holder(l.ref.entry).get(l.ref.key);
            if (l.value > (p == null ? 0 : p.task(l.ref.index))) {
                count(l.seat, l.ref, l.value, false);
            }
        }
        later.clear();
    }

    /**
     * Count up how long each seat has looked at what its observe tasks name.
     * Looking away starts the count over.
     */
    void observe(int step) {
        for (Seat s : seats.values()) {
            if (s.observing.isEmpty()) {
                continue;
            }
            World.Sight sight = world.sight(s);
            for (String key : s.observing) {
                TriggerIndex.Tasks tasks = triggers.tasks(key);
                if (tasks == null) {
                    continue;
                }
                for (TriggerIndex.Ref r : tasks.observed) {
                    boolean seen = sight != null && (r.block
                            ? sight.block() != null && r.thing.matches(
                                    BuiltInRegistries.BLOCK.wrapAsHolder(sight.block()),
                                    Registries.BLOCK)
                            : sight.entity() != null && r.thing.matches(
                                    BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(sight.entity()),
                                    Registries.ENTITY_TYPE));
                    if (!seen) {
                        s.gazes.remove(r);
                        continue;
                    }
                    // The gaze time grows by step ticks each time the target is still seen, and
                    // that total is queued as the task's value.
                    later.add(new Later(s, r, s.gazes.merge(r, step, Integer::sum)));
                }
            }
        }
        raise();
        run();
    }

    /** Bring back every repeating quest whose time on the shelf is up. Only holders that have anything resting are looked at. */
    void rested() {
        long now = world.now();
        List<Holder> resting = null;
        for (Holder h : active) {
            if (h.resting.isEmpty()) {
                continue;
            }
            if (resting == null) {
                resting = new ArrayList<>();
            }
            resting.add(h);
        }
        if (resting == null) {
            return;
        }
        for (Holder h : resting) {
            // starting over removes from the set, so a copy is walked
            for (String key : new ArrayList<>(h.resting)) {
                startOver(h, key, now);
            }
        }
        run();
    }

    /** Clear progress for one repeating quest and let the rules open it again. */
    private void startOver(Holder h, String key, long now) {
        BookIndex.Entry e = index.get(key);
        QuestProgress p = h.get(key);
        if (e == null || p == null || !p.done || !repeats(e.quest())) {
            h.resting.remove(key);
            return;
        }
        if (now < p.readyAt) {
            return;
        }
        List<Seat> covered = covered(h, e);
        // Settled the same way finish() decides which rewards are given at once.
        long atOnce = e.quest().autoClaim || e.quest().isAdvancement() ? -1L : atOnce(e.quest());
        for (Seat s : covered) {
            long waiting = unclaimed(s, e, p);
            if (waiting == 0) {
                continue;
            }
            // atOnce is -1 for auto-claimed and advancement quests, so every waiting bit passes.
            // Otherwise any waiting reward outside the at-once set keeps the quest on the shelf.
            // For example, waiting 0b101 with atOnce 0b001 leaves 0b100, and the start-over is put
            // off for everyone.
            if ((waiting & ~atOnce) != 0) {
                return; // somebody still has to come back and claim, so they wait
            }
            handOut(s, e, h, p, atOnce);
        }
        // Reached only when every covered seat has nothing left waiting beyond what was just
        // handed out, so clearing the progress loses no claims.
        p.startOver();
        touch(h, key);
        h.resting.remove(key);
        for (Seat s : covered) {
            // Reopening is queued rather than done here, so rested() can start over every key
            // before any of them opens again.
            work.add(() -> tryOpen(s, key, s));
        }
    }

    /* -------------------------------------------------------------------- */
    /* finishing                                                             */
    /* -------------------------------------------------------------------- */

    private void finish(Seat doer, BookIndex.Entry e) {
        String key = e.key();
        Quest q = e.quest();
        Holder h = doer.holder(e);
        QuestProgress p = h.progress(key);
        if (p.done) {
            return;
        }
        long now = world.now();
        p.done = true;
        p.doneAt = now;
        p.doneBy = doer.name;
        p.doneById = doer.id.toString();
        p.times++;
        // The cooldown is stored in seconds and world.now() is in milliseconds, so readyAt is in
        // milliseconds. For example, 60 s done at now = 5,000 gives 65,000.
        p.readyAt = q.repeatable && q.cooldownSeconds > 0 ? now + q.cooldownSeconds * 1000L : 0;
        touch(h, key);
        // times was just incremented, so this is true only on the first finish; repeats skip the
        // team quest count and the follow-up opening.
        boolean first = p.times == 1;

        List<Seat> covered = covered(h, e);
        for (Seat s : covered) {
            s.open.remove(key);
            s.looking.remove(key);
            s.observing.remove(key);
        }
        if (repeats(q)) {
            h.resting.add(key);
        }

        // a quest finished without any count still gets a start time
        if (p.startedAt == 0) {
            p.startedAt = now;
        }

        /*
         * Rewards that are handed out at once are given here, by the engine,
         * to the doer first and then to everyone else who shares the progress.
         */
        long atOnce = q.autoClaim || q.isAdvancement() ? -1L : atOnce(q);
        // 0 means no reward is given at once. -1 means all of them, for auto-claimed and
        // advancement quests.
        if (atOnce != 0) {
            // The doer is served first, and the loop below skips them so nobody is handed the same
            // rewards twice.
            handOut(doer, e, h, p, atOnce);
            for (Seat s : covered) {
                if (s != doer) {
                    handOut(s, e, h, p, atOnce);
                }
            }
        }

        /*
         * Where a dependency limits how many of its dependents may be taken,
         * the other dependents the rules now shut are closed again.
         */
        for (String dep : e.deps()) {
            BookIndex.Entry fork = index.get(dep);
            if (fork == null || fork.quest().maxDependents <= 0) {
                continue;
            }
            for (String other : index.dependents(dep)) {
                if (other.equals(key)) {
                    continue; // the one just finished
                }
                BookIndex.Entry o = index.get(other);
                if (o == null) {
                    continue;
                }
                for (Seat s : covered) {
                    // Only dependents of a parent with maxDependents set can be shut again, and
                    // only for seats that now have them open.
                    if (s.open.contains(other) && Rules.shut(index, o, s.progress)) {
                        s.open.remove(other);
                        s.looking.remove(other);
                        s.observing.remove(other);
                    }
                }
            }
        }

        for (Seat s : covered) {
            telling.add(new Told(s, new QuestsNet.Happened("quest", key, doer.name)));
        }
        announce(doer, e, h, covered);

        TeamLink teams = world.teams();
        if (e.sync() == Quest.Sync.TEAM && teams.isTeam(h.id)) {
            teams.addXp(h.id, q.teamXp >= 0 ? q.teamXp : world.config().defaultTeamXp);
            if (first) {
                teams.count(h.id, "quests", 1); // a repeat is still work done, but not a new quest done
            }
            teams.log(h.id, "quest", doer.id, doer.name, ServerText.plainTitle(e));
        }
        world.questDone(doer, e);

        // Only the first finish opens dependents and counts quest tasks. A repeat finish has
        // already opened them.
        if (first) {
            // what this finish opens is queued and worked through after it
            for (Seat s : covered) {
                work.add(() -> follow(s, e, doer));
            }
        }
    }

    /**
     * Everything one completion opens, for one player: the quests that list it,
     * the quest tasks watching it, the chapters that required it, and — when
     * it finished it — the chapter it was in.
     */
    private void follow(Seat s, BookIndex.Entry e, Seat doer) {
        String key = e.key();
        for (String dependent : index.dependents(key)) {
            tryOpen(s, dependent, doer);
        }
        for (TriggerIndex.Ref r : triggers.questTasks(key)) {
            if (s.open.contains(r.key)) {
                count(by(s, r.entry, doer), r, 1, false);
            }
        }
        for (String chapterId : triggers.requiredBy(key)) {
            Chapter c = book.chapter(chapterId);
            if (c == null || !Rules.chapterOpen(index, c, s.progress)) {
                continue;
            }
            if (!c.isSubtree()) {
                telling.add(new Told(s, new QuestsNet.Happened("unlocked", c.id, doer.name)));
            }
            openChapter(s, chapterId, doer, new HashSet<>());
        }
        /*
         * A chapter is done when its quests are done, whichever one of them
         * finished it. Optional quests do not finish a chapter.
         */
        Chapter chapter = e.chapter();
        // s.finished keeps the chapter-done step from running more than once per reopen; reopen()
        // clears it.
        if (!e.quest().optional && Rules.chapterDone(index, chapter, s.progress) && s.finished.add(chapter.id)) {
            chapterDone(s, chapter, doer);
        }
    }

    private void chapterDone(Seat s, Chapter chapter, Seat doer) {
        telling.add(new Told(s, new QuestsNet.Happened("chapter", chapter.id, doer.name)));
        world.chapterDone(s, chapter);
        TeamLink teams = world.teams();
        // Team counting and logging happen once, for the doer's seat only, even though every
        // covered seat gets here.
        if (s == doer && chapter.sync == Quest.Sync.TEAM && teams.isTeam(s.team.id)) {
            teams.count(s.team.id, "chapters", 1);
            teams.log(s.team.id, "chapter", doer.id, doer.name,
                    ServerText.plain(chapter.title.isBlank() ? chapter.id : chapter.title));
        }

        // gateways without tasks and chapter tasks waiting on this chapter finish or count now
        for (String gateway : index.gateways(chapter.id)) {
            BookIndex.Entry g = index.get(gateway);
            if (g != null && g.quest().tasks.isEmpty() && s.open.contains(gateway)) {
                finish(by(s, g, doer), g);
            }
        }
        for (TriggerIndex.Ref r : triggers.chapterTasks(chapter.id)) {
            if (s.open.contains(r.key)) {
                count(by(s, r.entry, doer), r, 1, false);
            }
        }
    }

    /**
     * Work the knock-on changes until none are left. A finish pulls in opens,
     * and opens pull in further opens and finishes.
     */
    private void run() {
        // Re-entry guard: count, finish and the event handlers call run() while a queued step is
        // already running, and the outer loop picks their work up instead.
        if (working) {
            return;
        }
        working = true;
        int n = 0;
        try {
            // Each queued step can queue more; new work is added to the tail of the same deque, so
            // a finish's follow-ups run after everything queued before it. The 2,000,000 cap ends
            // the round and drops what is left rather than looping.
            for (Runnable r; (r = work.poll()) != null; ) {
                r.run();
                if (++n > 2_000_000) {
                    // a dependency that leads back to itself would otherwise live forever
                    SlateQuests.LOGGER.error("[Slate Quests] the book keeps setting quests off without end; giving up on this round");
                    work.clear();
                    return;
                }
            }
        } finally {
            working = false;
        }

    }

    /* -------------------------------------------------------------------- */
    /* announcing                                                            */
    /* -------------------------------------------------------------------- */

    private void announce(Seat doer, BookIndex.Entry e, Holder h, List<Seat> covered) {
        Quest q = e.quest();
        if (q.isAdvancement()) {
            if (!world.config().announceAdvancementQuests || !world.announcesAdvancements()) {
                return;
            }
            String frame = q.frame == Quest.Frame.CHALLENGE ? "challenge"
                    : q.frame == Quest.Frame.GOAL ? "goal" : "task";
            ChatFormatting color = q.frame == Quest.Frame.CHALLENGE ? ChatFormatting.DARK_PURPLE
                    : ChatFormatting.GREEN;
            world.broadcast(Component.translatable("chat.type.advancement." + frame,
                    world.displayName(doer), ServerText.badge(book, q, color)));
            return;
        }

        if (q.silent) {
            return;
        }
        TeamLink teams = world.teams();
        if (e.sync() == Quest.Sync.TEAM && teams.isTeam(h.id) && world.config().announceTeamQuests
                && teams.figure(h.id, "members") > 1) {
            Component line = ServerText.msg("slate_quests.announce.team", "%s completed the quest %s",
                    world.displayName(doer), ServerText.badge(book, q, ChatFormatting.YELLOW));
            for (Seat s : covered) {
                world.tell(s, line);
            }
            return;
        }
        for (Seat s : covered) {
            if (!world.hasClient(s)) { // only players without the client are told in chat
                world.tell(s, ServerText.msg("slate_quests.announce.done", "Quest complete: %s",
                        ServerText.badge(book, q, ChatFormatting.YELLOW)));
            }
        }
    }

    /* -------------------------------------------------------------------- */
    /* progress and synch                                                    */
    /* -------------------------------------------------------------------- */

    /** The progress of one quest as one player sees it, flattened for the wire. */
    private QuestState state(Seat s, BookIndex.Entry e, QuestProgress p) {
        QuestState st = new QuestState(e.key());
        st.tasks = p.tasks.clone();
        st.done = p.done;
        st.doneAt = p.doneAt;
        st.doneBy = p.doneBy;
        st.times = p.times;
        st.readyAt = p.readyAt;
        st.started = p.startedAt != 0;
        long team = teamRewards(e.quest());
        // A member's own claims count only for individual rewards and the team's claims only for
        // team rewards. For example, with team = 0b010, a personal claim on bit 1 is hidden and a
        // team claim on bit 0 is hidden.
        st.claimed = (p.claimsOf(s.id) & ~team) | (p.teamClaims & team);
        return st;
    }

    /** The bits of a quest's claims that refer to team-shared rewards. */
    private static long teamRewards(Quest q) {
        long bits = 0;
        // Only the first 64 rewards fit in the long; rewards past index 63 never get a bit and
        // cannot be claimed.
        for (int i = 0; i < q.rewards.size() && i < 64; i++) {
            if (q.rewards.get(i).team) {
                bits |= 1L << i;
            }
        }
        return bits;
    }

    /** Send the whole book: its head first, then every chapter, then its revision. */
    void sendBook(Seat s) {
        if (!this.world.hasClient(s)) {
            return;
        }

        this.world.send(s, new QuestsNet.BookStart(packedHead(), book.chapters.size(), this.world.mayEdit(s)));
        for (Chapter c : book.chapters.values()) {
            this.world.send(s, new QuestsNet.ChapterData(c.id, packed(c)));
        }
        this.world.send(s, new QuestsNet.BookEnd(book.revision));
        this.world.bookSent(s);
    }

    /** Send every quest this player has anything for, in payloads of bounded size. */
    void sendProgress(Seat s) {
        if (!this.world.hasClient(s)) {
            return;
        }

        List<QuestState> out = new ArrayList<>();
        for (Holder h : s.own == s.team ? List.of(s.own) : List.of(s.own, s.team)) {
            for (Map.Entry<String, QuestProgress> en : h.quests.entrySet()) {
                BookIndex.Entry e = index.get(en.getKey());
                if (e != null && s.holder(e) == h && en.getValue().any()) {
                    out.add(state(s, e, en.getValue()));
                }
            }
        }

        int from = 0;
        // At least one payload is always sent, and the first one has reset set, so a player with
        // no progress still gets their client state cleared. 3,200 states go out as 1,500 + 1,500
        // + 200.
        for (boolean reset = true; reset || from < out.size(); reset = false, from += STATES_PER_PAYLOAD) {
            List<QuestState> part = out.subList(Math.min(from, out.size()), Math.min(out.size(), from + STATES_PER_PAYLOAD));
            this.world.send(s, new QuestsNet.Progress(reset, Wire.pack(part.toArray(new QuestState[0]))));
        }
    }

    /** Send the whole book and all progress again. */
    void sync(Seat s) {
        sendBook(s);
        sendProgress(s);
    }

    /** Deliver whatever changed since the last call. Called from {@link #tick}. */
    void flush() {
        if (!unsent.isEmpty()) {
            for (Holder h : unsent) {
                // A holder can be in unsent with nothing changed once reset or absorb has emptied
                // its changed set.
                if (h.changed.isEmpty()) {
                    continue;
                }
                for (Seat s : h.seats) {
                    if (!this.world.hasClient(s)) {
                        continue;
                    }
                    List<QuestState> out = new ArrayList<>(h.changed.size());
                    for (String key : h.changed) {
                        BookIndex.Entry e = index.get(key);
                        // A holder can keep progress that this seat reads from its other holder;
                        // such keys are not sent to it.
                        if (e == null || s.holder(e) != h) {
                            continue;
                        }
                        QuestProgress p = h.get(key);
                        out.add(p == null ? new QuestState(key) : state(s, e, p));
                    }
                    if (!out.isEmpty()) {
                        this.world.send(s, new QuestsNet.Progress(false, Wire.pack(out.toArray(new QuestState[0]))));
                    }
                }
                h.changed.clear();
            }
            unsent.clear();
        }
        if (telling.isEmpty()) {
            return;
        }
        for (Told t : telling) {
            // A payload queued for a seat that has since left, or been replaced by a new join
            // under the same id, is dropped.
            if (seats.get(t.seat.id) != t.seat) {
                continue; // gone since, and their next join sends the whole book anyway
            }
            this.world.send(t.seat, t.payload);
        }
        telling.clear();
    }

    /* -------------------------------------------------------------------- */
    /* rewards                                                               */
    /* -------------------------------------------------------------------- */

    /** The rewards this player has not claimed yet, as bits. */
    long unclaimed(Seat s, BookIndex.Entry e, QuestProgress p) {
        int n = Math.min(64, e.quest().rewards.size());
        if (n == 0) {
            return 0;
        }
        // For n = 3 this is 0b111. n = 64 has to be special-cased, because 1L << 64 shifts by 0 in
        // Java and would give 0.
        long all = n == 64 ? -1L : (1L << n) - 1;
        // team rewards are claimed once for the team; individual ones by each member
        long team = teamRewards(e.quest());
        // Same mask as state(): the result is the reward bits not yet claimed by this seat or, for
        // team rewards, by the team.
        return all & ~((p.claimsOf(s.id) & ~team) | (p.teamClaims & team));
    }

    /** The rewards that are handed out as soon as the quest is done, as bits. */
    static long atOnce(Quest q) {
        long bits = 0;
        for (int i = 0; i < q.rewards.size() && i < 64; i++) {
            if (q.rewards.get(i).atOnce()) {
                bits |= 1L << i;
            }
        }
        return bits;
    }

    /** Give everything this player is owed without their having to do anything. */
    private void handOut(Seat s, BookIndex.Entry e, Holder h, QuestProgress p) {
        handOut(s, e, h, p, -1L);
    }

    private void handOut(Seat s, BookIndex.Entry e, Holder h, QuestProgress p, long which) {
        long waiting = unclaimed(s, e, p) & which;
        // Stops as soon as no higher bits remain; the unsigned shift keeps bit 63 from
        // sign-extending.
        for (int i = 0; i < 64 && waiting >>> i != 0; i++) {
            if ((waiting >>> i & 1) != 0) {
                grant(s, e, h, p, i, 0);
            }
        }
    }

    /** Mark one reward claimed and put it in their hands. */
    private void grant(Seat s, BookIndex.Entry e, Holder h, QuestProgress p, int i, int choice) {
        Reward r = e.quest().rewards.get(i);
        if (r.team) {
            // a team reward is marked once, for the whole team
            p.teamClaims |= 1L << i;
        } else {
            p.claim(s.id, i);
        }
        touch(h, e.key());
        // The claim bit is set before give(), so a reward that throws stays marked as claimed and
        // is not retried.
        try {
            give(s, r, choice, 0, e.key());
        } catch (Exception ex) {
            // one reward being broken must not take the rest with it
            SlateQuests.LOGGER.error("[Slate Quests] reward {} of {} could not be handed to {}", i + 1, e.key(), s.name, ex);
        }
    }

    /** Hand out one reward, however deep its nesting. */
    private void give(Seat s, Reward r, int choice, int depth, String quest) {
        switch (r.type) {
            case "choice" -> {
                // Depth is capped at 4, so a reward that lists itself ends after a few levels and
                // gives nothing more.
                if (r.choices.isEmpty() || depth > 4) { // a reward that contains itself would otherwise never end
                    return;
                }
                // A choice index out of range falls back to the first option.
                give(s, r.choices.get(choice >= 0 && choice < r.choices.size() ? choice : 0), 0, depth + 1, quest);
            }
            case "all" -> {
                if (depth > 4) {
                    return;
                }
                for (Reward c : r.choices) {
                    give(s, c, 0, depth + 1, quest);
                }
            }
            case "random" -> {
                if (r.choices.isEmpty() || depth > 4) {
                    return;
                }
                // r.empty adds weight that no option takes: a roll landing in it leaves picked
                // null, and that draw gives nothing. Each option weighs at least 1. For example,
                // empty 2 and weights 1 and 3 give a total of 6, a 2/6 chance of nothing and a 3/6
                // chance of the second option.
                long total = Math.max(0, r.empty);
                for (Reward c : r.choices) {
                    total += Math.max(1, c.weight);
                }
                // Between 1 and 64 draws, whatever rolls says.
                int draws = Math.max(1, Math.min(64, r.rolls));
                for (int draw = 0; draw < draws; draw++) {
                    long roll = (long) (this.random.nextDouble() * total);
                    Reward picked = null;
                    for (Reward c : r.choices) {
                        roll -= Math.max(1, c.weight);
                        if (roll < 0) {
                            picked = c;
                            break;
                        }
                    }
                    if (picked != null) {
                        give(s, picked, 0, depth + 1, quest);
                    }
                }
            }
            case "team_xp" -> {
                if (this.world.teams().isTeam(s.team.id)) {
                    this.world.teams().addXp(s.team.id, r.xp);
                }
            }
            case "counter" -> { counter(s, r.value, r.count, false); }
            case "item" -> {
                if (r.bonus <= 0) {
                    // no bonus to roll, so the reward is given as it is
                    this.world.give(s, r, quest);
                    return;
                }

                Reward more = new Reward();
                more.type = "item";
                more.item = r.item;
                // The bonus adds 0 to bonus inclusive. Summing in long and clamping keeps a count
                // near Integer.MAX_VALUE from overflowing.
                more.count = (int) Math.min(Integer.MAX_VALUE, (long) r.count + this.random.nextInt(r.bonus + 1));
                this.world.give(s, more, quest);
            }
            default -> this.world.give(s, r, quest);
        }
    }

    /** Add to, or set, one of the team's named counters, never below zero. */
    long counter(Seat s, String name, long amount, boolean set) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            return 0;
        }
        Holder h = s.team;
        long next = Math.max(0, set ? amount : h.counter(n) + amount);
        if (next == 0) {
            h.counters.remove(n); // a counter at zero is not stored
        } else {
            h.counters.put(n, next);
        }
        store.touch(h, world.now());
        return next;
    }

    /** The emergency kit, for this player alone. Team progress changes nothing about this. */
    Outcome emergency(Seat s) {
        if (book.emergency.isEmpty()) {
            return Outcome.fail("no_emergency");
        }
        long now = world.now();
        // Cooldown seconds become milliseconds. The wait left is rounded up to whole seconds, so
        // 1,001 ms left reports 2.
        long ready = s.own.emergencyAt + book.emergencyCooldownSeconds * 1000L;
        if (s.own.emergencyAt != 0 && now < ready) {
            return Outcome.fail("emergency_wait", Long.toString((ready - now + 999) / 1000));
        }
        s.own.emergencyAt = now;
        store.touch(s.own, now);
        for (Reward r : book.emergency) {
            try {
                give(s, r, 0, 0, "");
            } catch (Exception ex) {
                SlateQuests.LOGGER.error("[Slate Quests] an emergency item could not be handed to {}", s.name, ex);
            }
        }
        run();
        return Outcome.OK;
    }

    /** Seconds until they can ask for it again, 0 when they can. */
    long emergencyWait(Seat s) {
        if (s.own.emergencyAt == 0) {
            return 0;
        }
        long left = s.own.emergencyAt + book.emergencyCooldownSeconds * 1000L - world.now();
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /** Hand out the at-once rewards of done quests that this seat has not been given yet. */
    private void settle(Seat s) {
        List<BookIndex.Entry> waiting = null;
        for (Holder h : s.own == s.team ? List.of(s.own) : List.of(s.own, s.team)) {
            for (Map.Entry<String, QuestProgress> en : h.quests.entrySet()) {
                QuestProgress p = en.getValue();
                if (!p.done) {
                    continue;
                }
                BookIndex.Entry e = index.get(en.getKey());
                if (e == null || s.holder(e) != h) {
                    continue;
                }
                long atOnce = e.quest().autoClaim || e.quest().isAdvancement() ? -1L : atOnce(e.quest());
                if (atOnce == 0 || (unclaimed(s, e, p) & atOnce) == 0) {
                    continue;
                }
                if (waiting == null) {
                    waiting = new ArrayList<>();
                }
                waiting.add(e);
            }
        }
        if (waiting == null) {
            return;
        }
        for (BookIndex.Entry e : waiting) {
            Holder h = s.holder(e);
            QuestProgress p = h.get(e.key());
            if (p != null && p.done) {
                // Rechecked, because handing out an earlier reward can run code that changes this
                // quest's progress.
                handOut(s, e, h, p, e.quest().autoClaim || e.quest().isAdvancement() ? -1L : atOnce(e.quest()));
            }
        }
    }

    /**
     * Take a reward. {@code reward} is the index of the reward in the quest, or
     * -1 for all of them that can be given.
     */
    Outcome claim(Seat s, String key, int reward, int choice) {
        BookIndex.Entry e = index.get(key);
        if (e == null) {
            return Outcome.fail("no_such_quest");
        }
        Holder h = s.holder(e);
        QuestProgress p = h.get(key);
        if (p == null || !p.done) {
            return Outcome.fail("not_done");
        }
        List<Reward> rewards = e.quest().rewards;
        // Only -1 or an index below both the reward count and 64 is accepted, matching the bit
        // width of the claims.
        if (reward < -1 || reward >= Math.min(64, rewards.size())) {
            return Outcome.fail("invalid");
        }

        long waiting = unclaimed(s, e, p);
        if (reward >= 0) {
            if ((waiting >>> reward & 1) == 0) {
                return Outcome.fail("already_claimed");
            }
            Reward r = rewards.get(reward);
            // A choice reward needs an answer in range when claimed on its own; a wrong answer is
            // refused rather than defaulted.
            if (r.is("choice") && !r.choices.isEmpty() && (choice < 0 || choice >= r.choices.size())) {
                return Outcome.fail("choose");
            }
            grant(s, e, h, p, reward, choice);
        } else {
            if (waiting == 0) {
                return Outcome.fail("nothing_to_claim");
            }
            if (claimWaiting(s, e, h, p, waiting, choice, false, false) == 0) {
                // 0 given with rewards still waiting means only choices without an answer were
                // left.
                return Outcome.fail("choose"); // only unanswered choices were left
            }
        }
        claimed(h, key);
        run();
        return Outcome.OK;
    }

    /**
     * Give one quest's waiting rewards. When {@code sweeping}, excluded rewards
     * are passed over. {@code choice} answers the first choice reward; further
     * choices are picked at random when {@code pick}, and left waiting otherwise.
     *
     * @return how many were given out
     */
    private int claimWaiting(Seat s, BookIndex.Entry e, Holder h, QuestProgress p, long waiting, int choice,
            boolean sweeping, boolean pick) {
        List<Reward> rewards = e.quest().rewards;
        int given = 0;
        int answer = choice;
        for (int i = 0; i < 64 && waiting >>> i != 0; i++) {
            if ((waiting >>> i & 1) == 0) {
                continue;
            }
            Reward r = rewards.get(i);
            if (sweeping && r.excluded) {
                continue;
            }
            if (r.is("choice") && !r.choices.isEmpty()) {
                if (answer >= 0 && answer < r.choices.size()) {
                    grant(s, e, h, p, i, answer);
                    // Only the first choice reward takes the answer; later ones are picked at
                    // random when pick is set, and otherwise stay waiting.
                    answer = -1; // only one choice can be named
                } else if (pick) {
                    grant(s, e, h, p, i, picked(r));
                } else {
                    continue; // stays waiting for an answer
                }
            } else {
                grant(s, e, h, p, i, 0);
            }
            given++;
        }
        return given;
    }

    private int picked(Reward r) {
        long total = 0;
        for (Reward c : r.choices) {
            total += Math.max(1, c.weight);
        }
        // Same weighting as a random reward, with no empty share, so a pick always lands on an
        // option.
        long roll = (long) (this.random.nextDouble() * total);
        for (int i = 0; i < r.choices.size(); i++) {
            roll -= Math.max(1, r.choices.get(i).weight);
            if (roll < 0) {
                return i;
            }
        }
        return 0;
    }

    private void claimed(Holder h, String key) {
        if (h.resting.contains(key)) {
            // Claiming the last reward can be what a resting quest waited for, so its start-over
            // is tried again right away.
            startOver(h, key, world.now());
        }
    }

    /**
     * Claim every waiting reward of every done quest this seat sees, passing
     * over excluded rewards. Choices are picked at random when {@code pick}.
     */
    Outcome claimAll(Seat s, boolean pick) {
        int given = 0;
        boolean asking = false;
        for (Holder h : s.own == s.team ? List.of(s.own) : List.of(s.own, s.team)) {
            // Copied because claimed() can start a quest over and change this map.
            for (String key : new ArrayList<>(h.quests.keySet())) {
                QuestProgress p = h.get(key);
                if (p == null || !p.done) {
                    continue;
                }
                BookIndex.Entry e = index.get(key);
                if (e == null || s.holder(e) != h || e.quest().rewards.isEmpty()) {
                    continue;
                }
                long waiting = unclaimed(s, e, p);
                if (waiting == 0) {
                    continue;
                }
                int n = claimWaiting(s, e, h, p, waiting, -1, true, pick);
                if (n == 0) {
                    // n == 0 with a non-excluded waiting reward can only be a choice left
                    // unanswered, so the reply asks for a choice.
                    for (int i = 0; i < 64 && waiting >>> i != 0; i++) {
                        if ((waiting >>> i & 1) != 0 && !e.quest().rewards.get(i).excluded) {
                            asking = true; // a choice still waits for an answer
                        }
                    }
                    continue;
                }
                given += n;
                claimed(h, key);
            }
        }
        run();

        if (given == 0) {
            return Outcome.fail(asking ? "choose" : "nothing_to_claim");
        }
        return Outcome.OK;
    }

    /* -------------------------------------------------------------------- */
    /* manual tasks and resets                                               */
    /* -------------------------------------------------------------------- */

    /** Hand over what a manual task has been waiting for, or say why it cannot be. */
    Outcome submit(Seat s, String key, int task) {
        BookIndex.Entry e = index.get(key);
        if (e == null) {
            return Outcome.fail("no_such_quest");
        }
        TriggerIndex.Ref r = triggers.ref(key, task);
        if (r == null) {
            return Outcome.fail("invalid");
        }
        if (!s.open.contains(key)) {
            return Outcome.fail("not_open");
        }
        Task t = r.task;
        QuestProgress p = s.holder(e).get(key);
        long current = p == null ? 0 : p.task(task);
        // Only what is still missing is taken from the player. For example, count 64 with 40 done
        // takes at most 24.
        long need = t.count - current;
        if (need <= 0) {
            return Outcome.OK;
        }
        if (e.quest().sequential && !Rules.taskOpen(e.quest(), p == null ? NOTHING : p.tasks, task)) {
            return Outcome.fail(TASK_LOCKED);
        }
        if (t.is("checkmark")) {
            count(s, r, t.count, false);
        } else if (t.is("fluid") && t.consume) {
            long taken = r.thing == null ? 0 : world.drain(s, r.thing, need);
            if (taken <= 0) {
                return Outcome.fail("missing_fluid", Long.toString(need));
            }
            count(s, r, taken, true);
        } else if (t.is("energy")) {
            long taken = world.takeEnergy(s, need);
            // A negative amount from takeEnergy means there was no energy source to take from,
            // which is a different failure from finding it empty.
            if (taken < 0) {
                return Outcome.fail(NO_ENERGY_HERE);
            }
            if (taken == 0) {
                return Outcome.fail(MISSING_ENERGY, Long.toString(need));
            }
            count(s, r, taken, true);
        } else if (t.is("item") && t.consume) {
            long taken = r.item == null ? 0 : world.take(s, r.item, need);
            if (taken <= 0) {
                return Outcome.fail("missing_items", Long.toString(need));
            }
            count(s, r, taken, true);
        } else if (t.is("xp") && t.consume) {
            // XP paid is capped at both what is missing and what the player has.
            long pay = Math.min(need, world.experience(s, t.points));
            if (pay <= 0) {
                return Outcome.fail("missing_xp");
            }
            world.pay(s, (int) pay, t.points);
            count(s, r, pay, true);
        } else {
            return Outcome.fail("not_manual");
        }
        run();
        return Outcome.OK;
    }

    /** Whether this seat has sent more actions than allowed within the last second. */
    boolean tooFast(Seat s) {
        // The window is 20 ticks, one second at the usual tick rate, and resets on the first
        // action after it runs out. From then on, the 61st action in the window is refused.
        if (ticks - s.actionsSince >= 20) {
            s.actionsSince = ticks;
            s.actions = 0;
        }
        return ++s.actions > ACTIONS_PER_SECOND;
    }

    /* -------------------------------------------------------------------- */
    /* reset and complete                                                    */
    /* -------------------------------------------------------------------- */

    /** Clear this player's progress in {@code target}, which is a quest key, "chapter:<id>" or "all". */
    Outcome reset(Seat s, String target) {
        Set<Holder> touched = new LinkedHashSet<>();
        if ("all".equals(target)) {
            for (Holder h : s.own == s.team ? List.of(s.own) : List.of(s.own, s.team)) {
                if (h.quests.isEmpty()) {
                    continue;
                }
                h.quests.clear();
                touched.add(h);
            }
        } else if (target.startsWith("chapter:")) {
            Chapter c = book.chapter(target.substring("chapter:".length()));
            if (c == null) {
                return Outcome.fail("no_such_chapter");
            }
            for (BookIndex.Entry e : index.of(c)) {
                if (s.holder(e).quests.remove(e.key()) != null) {
                    touched.add(s.holder(e));
                }
            }
        } else {
            BookIndex.Entry e = index.get(target);
            if (e == null) {
                return Outcome.fail("no_such_quest");
            }
            if (s.holder(e).quests.remove(target) != null) {
                touched.add(s.holder(e));
            }
        }

        /*
         * Everyone who can see what was just cleared is worked out again, and
         * told: a team quest goes away for all of them at once.
         */
        Set<Seat> again = new LinkedHashSet<>();
        again.add(s);
        for (Holder h : touched) {
            store.touch(h, world.now());
            // changed is dropped because the whole progress is sent again below.
            h.changed.clear(); // the progress is sent whole below
            unsent.remove(h);
            rest(h);
            // Every seat sitting on a cleared holder is reopened and resent, so a team reset
            // reaches all members.
            again.addAll(h.seats);
        }
        for (Seat a : again) {
            reopen(a);
        }
        run();
        for (Seat a : again) {
            sendProgress(a);
        }
        return Outcome.OK;
    }

    /** Complete a quest regardless of its tasks. */
    Outcome complete(Seat s, String key) {
        BookIndex.Entry e = index.get(key);
        if (e == null) {
            return Outcome.fail("no_such_quest");
        }
        Holder h = s.holder(e);
        QuestProgress p = h.progress(key);
        if (!p.done) {
            List<Task> tasks = e.quest().tasks;
            for (int i = 0; i < tasks.size(); i++) {
                // Every task is filled to its count before finish(), so the stored progress
                // matches a done quest.
                p.task(i, tasks.get(i).count);
            }
            touch(h, key);
            finish(s, e);
            run();
        }
        return Outcome.OK;
    }

    /** What the book says about this player and this quest. */
    Rules.Status status(Seat s, String key) {
        BookIndex.Entry e = index.get(key);
        return e == null ? Rules.Status.HIDDEN : Rules.status(index, e, s.progress);
    }

    /* -------------------------------------------------------------------- */
    /* players joining, leaving and changing teams                            */
    /* -------------------------------------------------------------------- */

    /**
     * The stored progress was renamed by {@code to}. The book is taken up
     * again and everyone is sent their progress anew.
     */
    void renamed(UnaryOperator<String> to) {
        store.rename(to);
        // everything is about to be sent again, so the backlog of changes is dropped
        for (Holder h : active) {
            h.changed.clear();
        }
        unsent.clear();
        // The book is taken up again to rebuild the indexes against the renamed keys. Passing the
        // same object means no book is resent, so progress is sent below.
        book(book);
        for (Seat s : seats.values()) {
            sendProgress(s);
        }
    }

    /** Carry one player's own team-synced progress and counters into the team holder. */
    private void merge(Holder own, Holder team, UUID player) {
        int became = 0;
        for (Map.Entry<String, QuestProgress> en : own.quests.entrySet()) {
            BookIndex.Entry e = index.get(en.getKey());
            if (e == null || e.sync() != Quest.Sync.TEAM || !en.getValue().any()) {
                continue;
            }
            // The count is bumped only for quests that merge() reports as newly done in the team
            // holder.
            if (team.progress(en.getKey()).merge(en.getValue(), player)) {
                became++;
            }
            touch(team, en.getKey());
        }
        if (became > 0) {
            world.teams().count(team.id, "quests", became);
        }
        if (further(own.counters, team)) {
            store.touch(team, world.now());
        }
        rest(team); // the repeatable ones just carried in have to go back on the shelf
    }

    /** Carry counters into a holder, keeping whichever is further on each. */
    private static boolean further(Map<String, Long> counters, Holder into) {
        boolean any = false;
        for (Map.Entry<String, Long> c : counters.entrySet()) {
            if (c.getValue() <= into.counter(c.getKey())) {
                continue;
            }
            into.counters.put(c.getKey(), c.getValue());
            any = true;
        }
        return any;
    }

    /**
     * Carry quests from a foreign progress record into a holder, and open the
     * rest of the book from where they left off.
     *
     * <p>Only keys this book knows are read.</p>
     *
     * @return how many quests were moved in
     */
    int absorb(UUID holderId, Collection<Foreign.Quest> quests) {
        Holder h = store.get(holderId);
        int n = 0;
        for (Foreign.Quest q : quests) {
            BookIndex.Entry e = index.get(q.key());
            if (e == null) {
                continue;
            }
            List<Task> tasks = e.quest().tasks;
            QuestProgress p = h.progress(q.key());
            for (int i = 0; i < tasks.size(); i++) {
                // A done quest fills every task. Otherwise the foreign value is clamped to [0,
                // count], and missing entries count as 0.
                long had = q.done()
                        ? tasks.get(i).count
                        : i < q.tasks().length ? Math.min(tasks.get(i).count, Math.max(0, q.tasks()[i])) : 0;
                // Absorbing only raises progress; it never lowers what the holder already has.
                if (had > p.task(i)) {
                    p.task(i, had);
                }
            }
            if (q.startedAt() != 0 && (p.startedAt == 0 || q.startedAt() < p.startedAt)) {
                p.startedAt = q.startedAt(); // the earlier start is kept
            }
            if (q.done() && !p.done) {
                p.done = true;
                p.doneAt = q.doneAt();
                p.times = Math.max(Math.max(1, q.times()), p.times);
                if (p.startedAt == 0) {
                    p.startedAt = Math.max(1, q.doneAt()); // only the completion is known
                }
            }
            for (Map.Entry<String, Long> c : q.claims().entrySet()) {
                // Claims are joined bit by bit, so nothing already claimed is unclaimed.
                p.claims.merge(c.getKey(), c.getValue(), (a, b) -> a | b);
            }
            p.teamClaims |= q.teamClaims();
            if (!p.any()) {
                h.quests.remove(q.key()); // matched this book's keys but carried no progress
            }
            n++;
        }
        store.touch(h, world.now());
        // A holder nobody sits in is released once stored; there is nothing to reopen or send.
        if (h.seats.isEmpty()) {
            store.release(h);
            return n;
        }
        h.changed.clear();

        unsent.remove(h);
        rest(h);
        List<Seat> again = new ArrayList<>(h.seats);
        for (Seat s : again) {
            reopen(s);
        }
        run();
        for (Seat s : again) {
            sendProgress(s);
        }
        return n;
    }

    /* -------------------------------------------------------------------- */
    /* teams                                                                 */
    /* -------------------------------------------------------------------- */

    void memberJoined(UUID team, UUID player) {
        Seat s = seats.get(player);
        if (s != null) {
            rebind(s);
        }
    }

    void memberLeft(UUID team, UUID player) {
        // A team id equal to the player's own id means no separate team holder.
        Holder t = team.equals(player) ? null : store.get(team);
        if (t != null && t.members.remove(player.toString())) {
            Holder own = store.get(player);
            // The leaver's own copy of team-synced quests is dropped first, so with keepOnLeave
            // the team's state replaces it rather than mixing with it.
            Iterator<Map.Entry<String, QuestProgress>> it = own.quests.entrySet().iterator();
            while (it.hasNext()) {
                BookIndex.Entry e = index.get(it.next().getKey());
                if (e != null && e.sync() == Quest.Sync.TEAM) {
                    it.remove();
                }
            }
            if (world.config().keepOnLeave) {
                for (Map.Entry<String, QuestProgress> en : t.quests.entrySet()) {
                    BookIndex.Entry e = index.get(en.getKey());
                    if (e != null && e.sync() == Quest.Sync.TEAM && en.getValue().any()) {
                        own.quests.put(en.getKey(), en.getValue().copy(player));
                    }
                }
                // the team's counters go with the leaving player as well
                further(t.counters, own);
            }
            store.touch(t, world.now());
            store.touch(own, world.now());
            if (own.seats.isEmpty()) {
                store.release(own);
            }
        }
        Seat s = seats.get(player);
        if (s != null) {
            rebind(s);
        }
        if (t != null && t.seats.isEmpty()) {
            store.release(t);
        }
    }

    /** A team was disbanded: place its seated members again and delete its holder. */
    void disbanded(UUID team) {
        Holder t = store.peek(team);
        if (t != null) {
            for (Seat s : new ArrayList<>(t.seats)) {
                rebind(s);
            }
            // Dropped from active before delete, because rebinding has already moved every seat
            // off it.
            active.remove(t);
        }
        store.delete(team);
    }
}
