package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Memoised progress computation for the Book tab.
 *
 * <b>Invalidation is event-driven, not polled.</b> The caches are cleared on the two events
 * that change the answers: the book arriving, and progress changing. The renderer calls
 * {@link #revision()} to know when to refresh whatever it derived from these.
 */
public final class BookStats {

    /** Aggregated quest counts; {@code done} and {@code total} cover required quests only. */
    public record Stat(int done, int total, int claimable, int open) {

        public static final Stat NONE = new Stat(0, 0, 0, 0);

        /** Progress fraction in {@code 0..1}. An empty folder is not "complete". */
        public float fraction() {
            // Capped at 1 so that a done count above total never draws past full. For example, 3
            // of 4 gives 0.75.
            return total <= 0 ? 0f : Math.min(1f, done / (float) total);
        }

        public boolean complete() {
            // A chapter with no required quests is never complete, even though nothing is left to
            // do.
            return total > 0 && done >= total;
        }

        Stat plus(final Stat o) {
            return new Stat(done + o.done, total + o.total, claimable + o.claimable, open + o.open);
        }
    }

    /** Chapter id -> the chapter's own quests. */
    private static final Map<String, Stat> OWN = new HashMap<>();

    /** Chapter id -> its whole subtree. */
    private static final Map<String, Stat> DEEP = new HashMap<>();

    /** Chapter id -> whether it is reachable. */
    private static final Map<String, Boolean> OPEN = new HashMap<>();

    @Nullable
    private static Stat book;

    private static int revision;

    static {
        QuestsState.BOOK_CHANGED.register(BookStats::changed);
        QuestsState.PROGRESS_CHANGED.register(keys -> changed());
    }

    /**
     * Clears every cache and bumps the revision together. The renderer compares revisions, so
     * skipping the bump would leave it showing stale derived values.
     */
    private static void changed() {
        OWN.clear();
        DEEP.clear();
        OPEN.clear();
        book = null;
        revision++;
    }

    /** Bumped whenever any of the answers here may have changed. */
    public static int revision() {
        return revision;
    }

    // ------------------------------------------------------------------
    // Progress
    // ------------------------------------------------------------------

    public static Stat of(@Nullable final Chapter chapter) {
        if (chapter == null) return Stat.NONE;
        // The cache is keyed by chapter id, so two chapter objects with the same id share one
        // entry until the next change event.
        return OWN.computeIfAbsent(chapter.id, k -> count(chapter));
    }

    public static Stat deep(@Nullable final Chapter chapter) {
        if (chapter == null) return Stat.NONE;
        final Stat had = DEEP.get(chapter.id);
        if (had != null) return had;

        // Only the top-level call is memoised. The recursive results depend on the walking set and
        // are not stored, so caching them could freeze a cycle-truncated sum.
        final Stat s = deep(chapter, new HashSet<>());
        DEEP.put(chapter.id, s);
        return s;
    }

    /**
     * Walks a chapter's subtree, summing its own stat with each subtree's deep stat. The walking
     * set keeps a cycle from recursing forever; a chapter already on the path contributes only its
     * own quests.
     */
    private static Stat deep(final Chapter chapter, final Set<String> walking) {
        Stat s = of(chapter);
        final QuestBook b = QuestsState.book();
        // A missing book or a repeat visit stops the walk here, so the result is just the
        // chapter's own counts.
        if (b == null || !walking.add(chapter.id)) return s;

        for (final Chapter sub : b.subtrees(chapter.id)) {
            if (!walking.contains(sub.id)) s = s.plus(deep(sub, walking));
        }
        return s;
    }

    /** The whole book, over every chapter that is not read-only. */
    public static Stat book() {
        if (book == null) {
            Stat s = Stat.NONE;
            final QuestBook b = QuestsState.book();
            if (b != null) {
                for (final Chapter c : b.chapters.values()) {
                    // Sums only own stats per chapter, not deep stats, so a chapter inside a
                    // subtree is counted once.
                    if (!c.readOnly) s = s.plus(of(c));
                }
            }
            book = s;
        }
        return book;
    }

    // ------------------------------------------------------------------
    // Reachability
    // ------------------------------------------------------------------

    public static boolean open(@Nullable final Chapter chapter) {
        if (chapter == null) return false;
        return OPEN.computeIfAbsent(chapter.id, k -> QuestsState.chapterOpen(chapter));
    }

    /**
     * What {@code chapter} still needs before it opens: its requirements that were never
     * done and, for a folder whose gateways are all still locked or hidden, those gateways.
     * A folder without gateways defers to its parent.
     */
    public static List<String> needs(@Nullable final Chapter chapter) {
        final List<String> out = new ArrayList<>();
        final QuestBook b = QuestsState.book();
        final BookIndex index = QuestsState.index();
        // Returns an empty list for a chapter that is already open, so callers never list needs
        // for it.
        if (chapter == null || b == null || index == null || open(chapter)) return out;

        final Set<String> walked = new HashSet<>();
        Chapter c = chapter;
        // The walked set stops an endless loop if the parent chain cycles back on itself.
        while (c != null && walked.add(c.id)) {
            for (final String need : c.requires) {
                final String key = Ids.resolve(c.id, need);
                // Keys that are unknown to the index, or that were ever done, are dropped.
                // Duplicates are kept out because requirements repeat as the walk climbs through
                // parents.
                if (index.get(key) != null && !QuestsState.progress().everDone(key) && !out.contains(key)) {
                    out.add(key);
                }
            }
            // Only a subtree node goes on to consider gateways; an ordinary chapter stops after
            // its own requirements.
            if (!c.isSubtree()) break;

            // A relationship node delegates its requirements. "Still needed" means what
            // is not yet done — gates you have already won are not shown again.
            final List<String> ways = new ArrayList<>();
            boolean through = false;
            for (final String gateway : index.gateways(c.id)) {
                if (index.get(gateway) == null) continue;
                ways.add(gateway);
                final Rules.Status s = QuestsState.status(gateway);
                // One gateway that is neither locked nor hidden is enough to pass, and then no
                // gateways are reported.
                if (s != Rules.Status.LOCKED && s != Rules.Status.HIDDEN) through = true;
            }

            // Gateway ids missing from the index are ignored, so a folder whose gateways are all
            // unknown defers to its parent just like one with none.
            if (ways.isEmpty()) {
                c = b.chapter(c.parent);
                continue;
            }
            if (!through) {
                for (final String gateway : ways) if (!out.contains(gateway)) out.add(gateway);
            }
            break;
        }
        return out;
    }

    // ------------------------------------------------------------------

    private static Stat count(final Chapter chapter) {
        // Optional quests are left out of done and total but still count toward claimable and
        // open.
        int done = 0, total = 0, claimable = 0, open = 0;
        for (final Quest q : chapter.quests) {
            final Rules.Status status = QuestsState.status(Ids.key(chapter, q));
            if (!q.optional) {
                total++;
                if (status.done()) done++;
            }
            if (status == Rules.Status.CLAIMABLE) claimable++;
            if (status.open()) open++;
        }
        return new Stat(done, total, claimable, open);
    }

    private BookStats() {
    }
}
