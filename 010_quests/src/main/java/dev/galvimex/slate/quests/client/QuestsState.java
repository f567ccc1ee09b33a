package dev.galvimex.slate.quests.client;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.text.BookWords;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the quest screen shows and knows: the book chapters as the server
 * gave them (plus any laid beside them), your progress as it grows, which
 * quests you have pinned, and the words laid over the book's text.
 *
 * <p>{@link #index()} is remade whenever a chapter lands or the chapters
 * beside the book change; {@link #states()} is changed in place as progress
 * arrives. Screens that show progress should register on
 * {@link #PROGRESS_CHANGED} rather than read {@link #states()} once.
 */
public final class QuestsState {
    private QuestsState() {}

    /**
     * Lays extra read-only chapters beside the book and supplies their
     * progress.
     */
    public interface Overlay {
        /** Adds the chapters to the book; called every time the book is reindexed. */
        void chapters(QuestBook book);
        /** Fills in the progress of the chapters laid beside the book. */
        void states(java.util.Map<String, QuestState> states);
    }

    /** Something reported as having happened. */
    public record Happening(String kind, String subject, String who) {}

    /** When the book changes shape - new groups, reordered quests, chapters beside it. */
    public static final Event<Runnable> BOOK_CHANGED = new Event<>("QUESTS_BOOK_CHANGED");
    /**
     * When some of your progress changes: the quests whose progress moved this
     * time (for a reset it is <i>all of them</i> - empty means that, not none).
     * Pinning or unpinning a quest fires it as well.
     */
    public static final Event<Consumer<List<String>>> PROGRESS_CHANGED = new Event<>("QUESTS_PROGRESS_CHANGED");
    /** When something is reported to have happened. */
    public static final Event<Consumer<Happening>> HAPPENED = new Event<>("QUESTS_HAPPENED");

    /** Something to show on the quest screen. */
    public record Note(String title, String text, String icon) {}

    /** When someone has something to show on your quest screen. */
    public static final Event<Consumer<Note>> NOTICE = new Event<>("QUESTS_NOTICE");

    /** The words the server sent to lay over the book's text. */
    @Nullable
    private static JsonObject words;
    /** Changes made by laying the words on the book; unwound on switching or disconnecting. */
    private static final List<Runnable> OWN_WORDS = new ArrayList<>();
    /** Your toggle for the writing, kept apart from {@linkplain #canEdit() the right}. */
    private static boolean editorOn;

    @Nullable private static QuestBook book;
    @Nullable private static BookIndex index;
    private static final java.util.Map<String, QuestState> STATES = new HashMap<>();
    /** Statuses decided once and forgotten whenever the book or progress changes. */
    private static final java.util.Map<String, dev.galvimex.slate.quests.logic.Rules.Status> STATUS = new HashMap<>();
    private static boolean editor;
    /** Showing {@link DevHarness#sampleData() the example} because the server said nothing. */
    private static boolean preview;
    /** The next book, growing under its chapters until the server says it has them all. */
    @Nullable private static QuestBook incoming;
    private static boolean incomingEditor;

    /** Show the example book no matter what the server later sends. */
    private static final boolean FORCE_PREVIEW = Boolean.getBoolean("slate.quests.forcePreview");

    @Nullable private static Overlay overlay;

    /** Progress as read from the states the server sent. */
    private static final Rules.Progress PROGRESS = new Rules.Progress() {
        @Override public boolean done(String key) {
            QuestState s = STATES.get(key);
            return s != null && s.done;
        }
        @Override public boolean everDone(String key) {
            QuestState s = STATES.get(key);
            // A quest counts as ever done while done now or when it has been finished at least
            // once, so repeatable quests that have reset still count.
            return s != null && (s.done || s.times > 0);
        }
        @Override public boolean started(String key) {
            QuestState s = STATES.get(key);
            return s != null && s.begun();
        }
        @Override public long task(String key, int i) {
            QuestState s = STATES.get(key);
            return s == null ? 0 : s.task(i);
        }
        @Override public boolean claimable(String key) {
            QuestState s = STATES.get(key);
            // Claimability needs the quest itself, so a key that has a state but no entry in the
            // current index is never claimable.
            BookIndex.Entry e = index == null ? null : index.get(key);
            return s != null && e != null && s.claimable(e.quest());
        }
    };

    /** Whether the book on screen is the server's. An example is not something the server wrote. */
    public static boolean connected() { return book != null && !preview; }
    /** Is the book on screen the example, put up because the server has nothing of its own? */
    public static boolean preview() { return preview; }
    /** Whether there is any book to show. */
    public static boolean available() { return book != null; }

    /** The book on screen, if there is one. */
    @Nullable public static QuestBook book() { return book; }
    @Nullable public static BookIndex index() { return index; }
    /**
     * Whether the book on screen is drawn <i>as written</i>, without the laid
     * words: someone with the right who has switched the writing on.
     */
    private static boolean asWritten() { return editorOn && editor; }
    /**
     * The right to rewrite the book on this server - not what is on screen.
     * Switching the writing off does not give the right back.
     */
    public static boolean canEdit() { return editor; }
    /** The truth about progress, for passing to {@link Rules}. */
    public static Rules.Progress progress() { return PROGRESS; }

    public static QuestState state(String key) {
        QuestState s = STATES.get(key);
        // A key with no state gets a fresh unsaved QuestState, so callers never get null and
        // changes to it are not kept.
        return s != null ? s : new QuestState(key);
    }

    /** The quest behind a key, if it is one of ours. */
    @Nullable
    public static BookIndex.Entry entry(@Nullable String key) { return index == null ? null : index.get(key); }

    public static Rules.Status status(@Nullable String key) {
        BookIndex.Entry e = entry(key);
        if (e == null || index == null) return Rules.Status.HIDDEN;
        // Cached until the next reindex or progress change clears STATUS; a key outside the index
        // is HIDDEN and is not cached.
        return STATUS.computeIfAbsent(key, k -> Rules.status(index, e, PROGRESS));
    }

    /** Fraction of its tasks put right - progress bars fill from this. */
    public static float fraction(@Nullable String key) {
        BookIndex.Entry e = entry(key);
        return e == null || index == null ? 0 : Rules.fraction(index, e, PROGRESS);
    }

    /** Whether a chapter is open given the current progress. */
    public static boolean chapterOpen(Chapter chapter) {
        return index != null && Rules.chapterOpen(index, chapter, PROGRESS);
    }

    /**
     * Whether a chapter is finished.
     *
     * @see #chapterOpen(Chapter)
     */
    public static boolean chapterDone(Chapter chapter) {
        return index != null && Rules.chapterDone(index, chapter, PROGRESS);
    }

    /** {done, total} for a chapter. */
    public static int[] chapterCount(Chapter chapter) { return Rules.chapterCount(chapter, PROGRESS); }

    /** How many quests in a chapter could be claimed this minute. */
    public static int claimable(Chapter chapter) {
        int n = 0;
        for (Quest q : chapter.quests) {
            if (PROGRESS.claimable(Ids.key(chapter, q))) n++;
        }
        return n;
    }

    /** Quests ready to finish anywhere in the book. */
    public static int claimable() {
        int n = 0;
        if (book != null) for (Chapter c : book.chapters.values()) n += claimable(c);
        return n;
    }

    /**
     * Lay the chapters beside the book. Takes effect at once if the book is
     * already here, and again every time it lands.
     */
    public static void overlay(@Nullable Overlay o) {
        overlay = o;
        // Without a book the overlay is applied when one arrives.
        if (book != null) reindex();
    }

    /** Lay the chapters beside the book out again. */
    public static void overlayChanged() {
        // Reindexes when an overlay is set or when chapters of a cleared overlay still need taking
        // away.
        if (book != null && (overlay != null || !OVERLAY_KEYS.isEmpty())) reindex();
    }

    /** Their book told us someone's progress moved: lay that out too. */
    public static void overlayProgress(List<String> keys) {
        // Nothing is done while no overlay chapters are laid, so no progress event fires for
        // quests not on screen.
        if (book == null || overlay == null || OVERLAY_KEYS.isEmpty()) return;
        overlayStates();
        progressChanged(keys);
    }

    /** Keys of the quests in the read-only chapters laid beside the book. */
    private static final List<String> OVERLAY_KEYS = new ArrayList<>();

    /**
     * Takes the chapters laid beside the book away, with their progress, and
     * lets the overlay lay them again.
     */
    private static void applyOverlay() {
        // Overlay progress is removed before the chapters go, because OVERLAY_KEYS is the only
        // record of which states belong to them; once it is cleared those entries could not be
        // told apart from the server's.
        for (String k : OVERLAY_KEYS) STATES.remove(k);
        OVERLAY_KEYS.clear();
        if (book == null) return;
        book.chapters.values().removeIf(c -> c.readOnly);
        book.clientGroups.clear();
        if (overlay == null) return;
        try {
            overlay.chapters(book);
        } catch (Exception e) {
            // The book is restored to what the server sent rather than left
            // half laid.
            SlateQuests.LOGGER.error("[Slate Quests] the chapters laid beside the book could not be added", e);
            // A throwing overlay may have put in some chapters or groups before failing, so the
            // same sweep runs again; OVERLAY_KEYS stays empty and overlayStates is not called.
            book.chapters.values().removeIf(c -> c.readOnly);
            book.clientGroups.clear();
            return;
        }
        // Only chapters marked readOnly count as the overlay's, so a server chapter is never taken
        // for one and its progress is never wiped on the next reindex.
        for (Chapter c : book.chapters.values()) {
            if (!c.readOnly) continue;
            for (Quest q : c.quests) OVERLAY_KEYS.add(Ids.key(c, q));
        }
        overlayStates();
    }

    /** Lets the overlay fill in the progress of its chapters. */
    static void overlayStates() {
        if (overlay == null || OVERLAY_KEYS.isEmpty()) return;
        try {
            overlay.states(STATES);
        } catch (Exception e) {
            SlateQuests.LOGGER.error("[Slate Quests] the progress of the chapters laid beside the book could not be read", e);
        }
    }

    /** Whether the quest is pinned. */
    public static boolean pinned(String key) { return QuestsConfig.get().pinned.contains(key); }

    public static void pin(String key, boolean on) {
        List<String> pins = QuestsConfig.get().pinned;
        // Pinning something already pinned, or unpinning something not pinned, neither saves nor
        // fires PROGRESS_CHANGED.
        if (on == pins.contains(key)) return;
        if (on) pins.add(key); else pins.remove(key);
        QuestsConfig.save();
        // The list holds just this key, so listeners redraw the one quest rather than taking it as
        // a reset.
        PROGRESS_CHANGED.invoke(l -> l.accept(List.of(key)));
    }

    // ----- wire in -----

    public static void onBookStart(QuestsNet.BookStart p) {
        if (FORCE_PREVIEW) return; // the example stays on screen
        QuestBook head = JsonWire.decode(BookJson.GSON, p.head(), QuestBook.class);
        incoming = head == null ? new QuestBook() : head.sanitize();
        incomingEditor = p.editor();
    }

    public static void onChapter(QuestsNet.ChapterData p) {
        if (FORCE_PREVIEW) return;
        Chapter c = JsonWire.decode(BookJson.GSON, p.chapter(), Chapter.class);
        // The id on the wire wins over the one in the chapter.
        if (c == null || !Ids.valid(p.id())) {
            SlateQuests.LOGGER.warn("[Slate Quests] the chapter {} the server sent cannot be read", p.id());
            return;
        }
        c.id = p.id();
        c.sanitize();
        // While a book is still arriving, chapters go into the incoming one without words or
        // reindexing; the words are cleared when it lands in onBookEnd.
        if (incoming != null) {
            incoming.chapters.put(c.id, c);
            return;
        }
        // A chapter with neither an incoming nor a current book has nowhere to go and is dropped.
        if (book == null) return;
        // Lay the words on the new chapter unless the book is shown as written.
        if (!asWritten()) BookWords.apply(c, words, OWN_WORDS);
        book.chapters.put(c.id, c);
        reindex();
    }

    public static void onWords(QuestsNet.Words p) {
        if (FORCE_PREVIEW) return;
        // Remember whether any words were laid before undoing them, so the book is reindexed when
        // words are removed as well as when new ones go on.
        boolean lain = !OWN_WORDS.isEmpty();
        ownWords();
        words = p.words().length == 0 ? null
                : JsonWire.decode(BookJson.GSON, p.words(), JsonObject.class);
        layWords();
        // With no words before and none laid now, nothing about the book changed and the reindex
        // and BOOK_CHANGED are skipped.
        if (book != null && (lain || !OWN_WORDS.isEmpty())) reindex();
    }

    /** Switch the writing on or off and lay the book as we wish to see it. */
    public static void written(boolean on) {
        if (editorOn == on) return;
        editorOn = on;
        // The flag is still stored while there is no book, no words or no right, so it takes
        // effect when those arrive; only with all three does switching change what is drawn.
        if (book == null || words == null || !editor) return;
        if (on) ownWords(); else layWords();
        reindex();
    }

    /** Lay the words over the book - never twice over. */
    private static void layWords() {
        if (book != null && words != null && !asWritten() && OWN_WORDS.isEmpty()) {
            BookWords.apply(book, words, OWN_WORDS);
        }
    }

    /** Undo the laid words, last first. */
    private static void ownWords() {
        // Each undo step expects the book as it stood after the steps laid before it, so they run
        // in reverse; running them first to last could restore a value another step then
        // overwrites.
        for (int i = OWN_WORDS.size() - 1; i >= 0; i--) OWN_WORDS.get(i).run();
        OWN_WORDS.clear();
    }

    public static void onNotice(QuestsNet.Notice p) {
        Note note = new Note(p.title(), p.text(), p.icon());
        NOTICE.invoke(l -> l.accept(note));
    }

    /**
     * Whether this screen stands in for FTB Quests: a server book that came
     * from ftbquests, with the takeover switched on in the config.
     */
    public static boolean replacesFtb() {
        return book != null && !preview
                && "ftbquests".equals(book.source)
                && QuestsConfig.get().ftbTakeover;
    }

    public static void onChapterGone(QuestsNet.ChapterGone p) {
        if (FORCE_PREVIEW) return;
        if (book != null && book.chapters.remove(p.id()) != null) reindex();
    }

    public static void onBookEnd(QuestsNet.BookEnd p) {
        // A BookEnd without a BookStart before it is ignored, so a half-sent or repeated end never
        // replaces the book with nothing.
        if (FORCE_PREVIEW || incoming == null) return;
        boolean wasPreview = preview;
        incoming.revision = p.revision();
        book = incoming;
        editor = incomingEditor;
        // The screen's choice of default, not a statement about the book.
        book.showUnlisted = editor;
        incoming = null;
        preview = false;
        // A new book: forget the words laid on the last one.
        words = null;
        OWN_WORDS.clear();
        // The example's progress does not belong to the server's book.
        if (wasPreview) STATES.clear();
        reindex();
    }

    public static void onProgress(QuestsNet.Progress p) {
        if (FORCE_PREVIEW) return;
        QuestState[] states = JsonWire.decode(BookJson.GSON, p.states(), QuestState[].class);
        // On a reset the overlay's states are cleared too, and are filled back in before the new
        // server states are put in, so a server state with the same key would win.
        if (p.reset()) {
            STATES.clear();
            // Let the chapters beside the book fill their progress back in.
            overlayStates();
        }
        List<String> changed = new ArrayList<>();
        if (states != null) {
            for (QuestState s : states) {
                // Entries with no key cannot be stored in the map and are skipped rather than
                // failing the whole batch.
                if (s == null || s.key == null) continue;
                STATES.put(s.key, s.sanitize());
                changed.add(s.key);
            }
        }
        // For a reset the list is empty by rule, meaning every quest; listeners must not read it
        // as nothing having changed.
        progressChanged(p.reset() ? List.of() : changed);
    }

    public static void onHappened(QuestsNet.Happened p) {
        Happening h = new Happening(p.kind(), p.subject(), p.who());
        HAPPENED.invoke(l -> l.accept(h));
    }

    public static void reindex() {
        applyOverlay(); // the laid chapters live in the book, so lay them again
        index = book == null ? null : new BookIndex(book);
        // Cached statuses depend on the book; forget them.
        STATUS.clear();
        BOOK_CHANGED.invoke(Runnable::run);
    }

    static void progressChanged(List<String> keys) {
        // Cached statuses depend on progress; forget them.
        STATUS.clear();
        PROGRESS_CHANGED.invoke(l -> l.accept(keys));
    }

    /** The live progress map, changed in place as progress arrives. */
    static java.util.Map<String, QuestState> states() { return STATES; }

    /** Put something that somebody said has happened up for the world to see. */
    static void happened(Happening h) { HAPPENED.invoke(l -> l.accept(h)); }

    /** Off every server: back to the example if there was one, and back to nothing if not. */
    static void disconnected() {
        // With the forced example the book, progress and words all stay as they are.
        if (FORCE_PREVIEW) return; // the forced example stays
        book = null;
        index = null;
        incoming = null;
        words = null;
        OWN_WORDS.clear();
        editor = false;
        preview = false;
        STATES.clear();
        // The chapters beside the book go with it, their progress too.
        OVERLAY_KEYS.clear();
        STATUS.clear();
        BOOK_CHANGED.invoke(Runnable::run);
        // Runs after BOOK_CHANGED so screens first see the empty state, then the example if one
        // goes up.
        ensurePreview();
    }

    /**
     * Put the example up when there is no book and sample data or a forced
     * preview is wanted. Safe to call again whenever a screen wants its book.
     */
    static void ensurePreview() {
        if (book != null || !(DevHarness.sampleData() || FORCE_PREVIEW)) return;
        try {
            QuestBook example = BookJson.loadBundled();
            // An empty bundled book is not shown, leaving no book at all.
            if (example.chapters.isEmpty()) return;
            book = example;
            preview = true;
            // The example gives the right to rewrite, since nobody else is there to grant it.
            editor = true; // the one editor on hand is yourself
            example.showUnlisted = true;
            // This index is replaced by reindex below; it exists so seed can look quests up.
            index = new BookIndex(example);
            // The example's progress starts clean.
            STATES.clear();
            OVERLAY_KEYS.clear();
            // Seed the example's progress.
            PreviewQuests.seed(example, index, STATES);
            // Reindex lays any overlay over the example and fires BOOK_CHANGED.
            reindex();
        } catch (Exception e) {
            // Any failure leaves book null, but preview, editor, index and STATES may already have
            // been set.
            SlateQuests.LOGGER.warn("[Slate Quests] the example book could not be shown: {}", e.toString());
        }
    }
}
