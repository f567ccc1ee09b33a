package dev.galvimex.slate.quests.logic;

import dev.galvimex.slate.quests.logic.BookIndex.Entry;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.Task;

import java.util.HashSet;
import java.util.Set;

/**
 * The progression rules, as pure functions of the book and the scope's progress:
 * which chapter is open, which quest may be worked on, how far.
 */
public final class Rules {

    /** What a scope has done. */
    public interface Progress {
        /** The quest is done; a claimable quest counts. */
        boolean done(String questKey);
        /** The quest has been done at some time; what a dependent or a gateway opens against. */
        default boolean everDone(String questKey) { return done(questKey); }
        /**
         * The quest has been <em>started</em>; what deps open against under
         * {@code depsStarted}. Defaults to everDone.
         */
        default boolean started(String questKey) { return everDone(questKey); }
        /** What one task of one quest has counted. */
        long task(String questKey, int index);
        /** The quest is done but its reward not yet claimed. */
        boolean claimable(String questKey);
    }

    /** Where a quest stands for one scope. */
    public enum Status {
        /** Not shown to the scope. */
        HIDDEN,
        /** Seen, but its chapter or dependencies are not satisfied. */
        LOCKED,
        /** Open and untouched. */
        AVAILABLE,
        /** Open and begun, not yet done. */
        IN_PROGRESS,
        /** Done, reward not yet claimed. */
        CLAIMABLE,
        /** Done and claimed. */
        COMPLETE;

        public boolean open() { return this == AVAILABLE || this == IN_PROGRESS; }

        public boolean done() { return this == CLAIMABLE || this == COMPLETE; }

        public boolean visible() { return this != HIDDEN; }
    }

    /**
     * A chapter opens when every quest it requires has been done and, for a subtree,
     * when one of its gateways has been done or is open. A subtree with no gateway
     * opens with its parent chapter.
     */
    public static boolean chapterOpen(BookIndex index, Chapter chapter, Progress progress) {
        return chapterOpen(index, chapter, progress, new HashSet<>());
    }

    private static boolean chapterOpen(BookIndex index, Chapter chapter, Progress progress, Set<String> walking) {
        // A chapter met again during its own walk reads open, so cycles through parents or
        // gateways end.
        if (!walking.add(chapter.id)) return true; // already being walked: a cycle
        try {
            for (String required : chapter.requires) {
                String key = Ids.resolve(chapter.id, required);
                // Required keys that point to no quest are ignored rather than keeping the chapter
                // shut.
                if (index.get(key) == null) continue;
                // Checked against everDone, so a quest reset after completion does not close its
                // chapter again.
                if (!progress.everDone(key)) return false;
            }
            if (chapter.isSubtree()) {
                boolean any = false;
                boolean open = false;
                for (String gateway : index.gateways(chapter.id)) {
                    any = true;
                    Entry g = index.get(gateway);
                    // A gateway opens the subtree once it is merely open, not only once done. The
                    // walking set carries on here to catch cycles.
                    if (g != null && (progress.everDone(gateway) || questOpen(index, g, progress, walking))) {
                        open = true;
                        break;
                    }
                }
                if (any && !open) return false;
                // With no gateway, the subtree follows its parent chapter.
                Chapter parent = index.book().chapter(chapter.parent);
                if (!any && parent != null && !chapterOpen(index, parent, progress, walking)) return false;
            }
            return true;
        } finally {
            // Removed on every exit, so sibling walks may visit the same chapter again.
            walking.remove(chapter.id);
        }
    }

    /** Every required quest of the chapter has been done, and there is at least one. */
    public static boolean chapterDone(BookIndex index, Chapter chapter, Progress progress) {
        int counted = 0;
        for (Quest q : chapter.quests) {
            if (q.optional) continue;
            counted++;
            if (!progress.everDone(Ids.key(chapter, q))) return false;
        }
        // A chapter with no required quests is never done.
        return counted > 0;
    }

    /** {done, total} over the chapter's required quests. */
    public static int[] chapterCount(Chapter chapter, Progress progress) {
        int done = 0;
        int total = 0;
        for (Quest q : chapter.quests) {
            if (q.optional) continue;
            total++;
            if (progress.everDone(Ids.key(chapter, q))) done++;
        }
        return new int[] {done, total};
    }

    /** The quest is open: its chapter is open and its deps are met. */
    public static boolean questOpen(BookIndex index, Entry entry, Progress progress) {
        return questOpen(index, entry, progress, new HashSet<>());
    }

    private static boolean questOpen(BookIndex index, Entry entry, Progress progress, Set<String> walking) {
        if (!chapterOpen(index, entry.chapter(), progress, walking)) return false;
        return depsMet(index, entry, progress);
    }

    /**
     * The dep terms: satisfied against everDone (or started, under {@code depsStarted}),
     * by {@code depMode}, with {@code looseDeps} and {@code maxDependents}.
     */
    public static boolean depsMet(BookIndex index, Entry entry, Progress progress) {
        return depsMet(entry, progress) && !shut(index, entry, progress);
    }

    /** Every dep term but the shut one. */
    public static boolean depsMet(Entry entry, Progress progress) {
        if (entry.deps().isEmpty() || entry.quest().looseDeps) return true;
        boolean started = entry.quest().depsStarted;
        int t = 0;
        // Under depsStarted, a dep opens this quest as soon as it is started.
        for (String dep : entry.deps()) {
            if (started ? progress.started(dep) : progress.everDone(dep)) t++;
        }
        if (entry.quest().depMode == Quest.DepMode.ANY) {
            // At least minDeps (and at least one), but never more than there are deps.
            return t >= Math.min(entry.deps().size(), Math.max(1, entry.quest().minDeps));
        }
        return t == entry.deps().size();
    }

    /** A dep is shut when its fork already has its full complement taken ({@code maxDependents}). */
    public static boolean shut(BookIndex index, Entry entry, Progress progress) {
        for (String dep : entry.deps()) {
            Entry fork = index.get(dep);
            if (fork == null) continue;
            int cap = fork.quest().maxDependents;
            if (cap <= 0) continue;
            int taken = 0;
            for (String other : index.dependents(dep)) {
                // The quest being asked about never counts against its own fork, so one that is
                // already done stays reachable.
                if (!other.equals(entry.key()) && progress.everDone(other)) taken++;
            }
            if (taken >= cap) return true;
        }
        return false;
    }

    public static Status status(BookIndex index, Entry entry, Progress progress) {
        String key = entry.key();
        // Done quests come first, so a hidden or locked quest that is done still shows as done.
        if (progress.done(key)) return progress.claimable(key) ? Status.CLAIMABLE : Status.COMPLETE;
        Quest q = entry.quest();
        if (q.visibility == Quest.Visibility.INVISIBLE && !revealed(entry, progress)) return Status.HIDDEN;
        if (!questOpen(index, entry, progress)) {
            // Each call starts a fresh set, so FOLLOW chains are walked once per status.
            return unseen(index, entry, progress, new HashSet<>()) ? Status.HIDDEN : Status.LOCKED;
        }
        return fraction(index, entry, progress) > 0 ? Status.IN_PROGRESS : Status.AVAILABLE;
    }

    /**
     * {@code revealTasks}: an invisible quest shows once that many of its own tasks are
     * done.
     */
    private static boolean revealed(Entry entry, Progress progress) {
        Quest q = entry.quest();
        if (q.revealTasks <= 0) return false;
        int done = 0;
        for (int i = 0; i < q.tasks.size(); i++) {
            if (taskDone(q.tasks.get(i), progress.task(entry.key(), i))) done++;
        }
        // Capped at the task count. For example, revealTasks 5 on a quest with 3 tasks reveals it
        // once all 3 are done.
        return done >= Math.min(q.revealTasks, q.tasks.size());
    }

    /**
     * A locked quest stays unseen when HIDDEN or INVISIBLE, and under FOLLOW when one of
     * its undone deps is itself unseen.
     */
    private static boolean unseen(BookIndex index, Entry entry, Progress progress, Set<String> walking) {
        Quest.Visibility v = entry.quest().visibility;
        if (v == Quest.Visibility.HIDDEN || v == Quest.Visibility.INVISIBLE) return true;
        // The key is added before walking, so a FOLLOW cycle reads as seen rather than recursing
        // without end.
        if (v != Quest.Visibility.FOLLOW || !walking.add(entry.key())) return false;
        for (String dep : entry.deps()) {
            Entry d = index.get(dep);
            if (d == null || progress.everDone(dep)) continue;
            if (d.quest().visibility == Quest.Visibility.INVISIBLE) {
                // An invisible dep hides this quest until it is revealed.
                if (!revealed(d, progress)) return true;
                continue;
            }
            // A dep that is open is seen, so only a dep that is locked and unseen hides this one.
            if (!questOpen(index, d, progress) && unseen(index, d, progress, walking)) return true;
        }
        return false;
    }

    /**
     * How far the scope has come on one quest, from 0 to 1. A done quest reads whole; a
     * gateway with no tasks reads as far as its subtree is done.
     */
    public static float fraction(BookIndex index, Entry entry, Progress progress) {
        String key = entry.key();
        if (progress.done(key)) return 1f;
        Quest q = entry.quest();
        if (q.tasks.isEmpty()) {
            if (!q.isGateway()) return 0f;
            Chapter sub = index.book().chapter(q.subtree);
            if (sub == null) return 0f;
            int[] c = chapterCount(sub, progress);
            // For example, 3 of 4 required subtree quests done reads 0.75.
            return c[1] == 0 ? 0f : (float) c[0] / c[1];
        }
        // With every task optional, all of them count and the furthest one leads.
        boolean every = allOptional(q);
        float sum = 0f;
        float best = 0f;
        int counted = 0;
        for (int i = 0; i < q.tasks.size(); i++) {
            Task t = q.tasks.get(i);
            // Optional tasks count toward the average only when every task is optional.
            if (t.optional && !every) continue;
            float f = taskFraction(t, progress.task(key, i));
            sum += f;
            best = Math.max(best, f);
            counted++;
        }
        // For example, tasks at 1.0 and 0.5 give 0.75 averaged, or 1.0 under anyTask.
        return (q.anyTask || every) ? best : sum / Math.max(1, counted);
    }

    private static boolean allOptional(Quest q) {
        for (Task t : q.tasks) {
            if (!t.optional) return false;
        }
        // A quest with no tasks is not all-optional.
        return !q.tasks.isEmpty();
    }

    /** Whether one task may be counted yet: always, unless the quest counts in order and an earlier task is not done. */
    public static boolean taskOpen(Quest quest, long[] counted, int index) {
        if (!quest.sequential) return true;
        for (int i = 0; i < index && i < quest.tasks.size(); i++) {
            // Counts beyond the array read as 0, so a short array keeps later tasks shut.
            if (!taskDone(quest.tasks.get(i), i < counted.length ? counted[i] : 0L)) return false;
        }
        return true;
    }

    public static float taskFraction(Task task, long counted) {
        // A count of zero or less is always full.
        if (task.count <= 0) return 1f;
        // Clamped, so negative or excess counts stay within 0 to 1.
        return Math.max(0f, Math.min(1f, (float) counted / task.count));
    }

    public static boolean taskDone(Task task, long counted) {
        return counted >= task.count;
    }

    /**
     * A quest's tasks read done when every required task counts out, or — under
     * {@code anyTask} — any one does. All-optional follows {@link #fraction}: a quest of
     * optional tasks is done by any of them.
     */
    public static boolean tasksDone(Quest quest, long[] counted) {
        // A quest with no tasks is never done by its tasks.
        if (quest.tasks.isEmpty()) return false;
        boolean any = quest.anyTask || allOptional(quest);
        boolean all = true;
        for (int i = 0; i < quest.tasks.size(); i++) {
            Task t = quest.tasks.get(i);
            boolean d = taskDone(t, i < counted.length ? counted[i] : 0L);
            if (d && any) return true;
            if (!t.optional) all &= d;
        }
        // Under any-mode a true return only comes early, so reaching here means no task was done.
        return all && !any;
    }

    private Rules() {}
}
