/*
 * Checks the progression rules against small hand-built books and a minimal Progress. Quest keys
 * take the form "chapter/quest", and those keys are what Progress is asked about.
 */
package dev.galvimex.slate.quests.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The progression rules the engine and the book both read: tasks, deps, visibility and chapters. */
class RulesTest {

    /**
     * Builds a checkmark task that needs count steps; an optional task is left out of the
     * completion check.
     */
    private static Task task(long count, boolean optional) {
        Task t = new Task();
        t.type = Task.CHECKMARK;
        t.count = count;
        t.optional = optional;
        return t;
    }

    /**
     * Builds a quest with the given id and tasks, in order.
     */
    private static Quest quest(String id, Task... tasks) {
        Quest q = new Quest();
        q.id = id;
        q.tasks.addAll(List.of(tasks));
        return q;
    }

    /** A progress that holds done quests and task counts. */
    private static final class Seen implements Rules.Progress {
        /**
         * Keys of done quests, such as "c/a".
         */
        final Set<String> done = new HashSet<>();
        /**
         * Task progress is stored under "questKey#taskIndex"; a missing key reads as 0.
         */
        final Map<String, Long> tasks = new HashMap<>();

        @Override public boolean done(String key) { return done.contains(key); }
        @Override public long task(String key, int index) { return tasks.getOrDefault(key + "#" + index, 0L); }
        /**
         * Nothing is ever claimable here, so only done and task counts affect the rules.
         */
        @Override public boolean claimable(String key) { return false; }
    }

    @Test
    void tasksCountTowardTheirGoalInOrderWhenSequential() {
        // The tasks need 3, 1 and 1 (the last is optional); the progress arrays give counts by
        // task index.
        Quest q = quest("q", task(3, false), task(1, false), task(1, true));
        // Task 0 stands at 2 of 3, so not every required task is met.
        assertFalse(Rules.tasksDone(q, new long[] {2, 1}));
        // The array holds no entry for the optional third task, and the quest still counts as
        // done.
        assertTrue(Rules.tasksDone(q, new long[] {3, 1}), "an optional task never blocks");
        q.anyTask = true;
        // With anyTask, task 1 at 1 of 1 is enough, even though task 0 is at 0.
        assertTrue(Rules.tasksDone(q, new long[] {0, 1}));
        q.sequential = true;
        // When sequential, task 1 opens only after task 0 reaches its goal: 2 of 3 keeps it shut,
        // and 3 of 3 opens it.
        assertFalse(Rules.taskOpen(q, new long[] {2}, 1));
        assertTrue(Rules.taskOpen(q, new long[] {3}, 1));
        // Two of four steps gives 2 / 4 = 0.5.
        assertEquals(0.5f, Rules.taskFraction(task(4, false), 2));
    }

    @Test
    void aBlankQuestIdIsGivenAnIdNoOtherQuestHas() {
        Chapter c = new Chapter();
        Quest blank = quest("", task(1, false));
        Quest first = quest("q1", task(1, false));
        Quest after = quest("after", task(1, false));
        after.deps.add("q1");
        c.quests.addAll(List.of(blank, first, after));
        // The blank quest comes first in the list, yet it gets "q2" because "q1" already belongs
        // to another quest; after's dep on "q1" must still lead to first.
        c.sanitize();
        assertEquals("q1", first.id);
        assertEquals("q2", blank.id);
        assertEquals(first, c.quest(after.deps.get(0)));
    }

    @Test
    void depsUnlockByModeAndForksShut() {
        Chapter c = new Chapter();
        c.id = "c";
        Quest a = quest("a", task(1, false));
        Quest b = quest("b", task(1, false));
        Quest both = quest("both", task(1, false));
        // both keeps the default dep mode, while either switches to ANY; both wait on a and b.
        both.deps.addAll(List.of("a", "b"));
        Quest either = quest("either", task(1, false));
        either.deps.addAll(List.of("a", "b"));
        either.depMode = Quest.DepMode.ANY;
        // a may feed only one dependent quest.
        a.maxDependents = 1;
        c.quests.addAll(List.of(a, b, both, either));
        QuestBook book = new QuestBook();
        book.chapters.put("c", c);
        BookIndex index = new BookIndex(book);
        Seen p = new Seen();
        p.done.add("c/a");
        // Only a is done, so both is missing b and stays closed, while either needs just one of
        // its deps.
        assertFalse(Rules.questOpen(index, index.get("c/both"), p));
        assertTrue(Rules.questOpen(index, index.get("c/either"), p));
        p.done.add("c/either");
        // Once either is done it holds a's single dependent slot, and both is shut for good.
        assertTrue(Rules.shut(index, index.get("c/both"), p), "a's one dependent is taken");
    }

    @Test
    void visibilityHidesLockedQuestsAndChaptersWaitForWhatTheyRequire() {
        Chapter c = new Chapter();
        c.id = "c";
        Quest a = quest("a", task(1, false));
        Quest hidden = quest("hidden", task(1, false));
        hidden.deps.add("a");
        // hidden and shown both wait on a; only hidden asks to be hidden while it is locked.
        hidden.visibility = Quest.Visibility.HIDDEN;
        Quest shown = quest("shown", task(1, false));
        shown.deps.add("a");
        c.quests.addAll(List.of(a, hidden, shown));
        Chapter later = new Chapter();
        later.id = "later";
        // The later chapter opens only once quest "c/a" is done.
        later.requires.add("c/a");
        later.quests.add(quest("x", task(1, false)));
        QuestBook book = new QuestBook();
        book.chapters.put("c", c);
        book.chapters.put("later", later);
        BookIndex index = new BookIndex(book);
        Seen p = new Seen();
        assertEquals(Rules.Status.HIDDEN, Rules.status(index, index.get("c/hidden"), p));
        assertEquals(Rules.Status.LOCKED, Rules.status(index, index.get("c/shown"), p));
        assertFalse(Rules.chapterOpen(index, later, p));
        p.done.add("c/a");
        // Once its dep is done, the hidden quest reports AVAILABLE like any other.
        assertEquals(Rules.Status.AVAILABLE, Rules.status(index, index.get("c/hidden"), p));
        assertTrue(Rules.chapterOpen(index, later, p));
    }
}
