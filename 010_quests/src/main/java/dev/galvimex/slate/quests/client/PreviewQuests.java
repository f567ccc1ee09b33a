/*
 * Keeps the quest book working on the client when no server owns it. seed fills a states map with
 * sample progress chapter by chapter, and settleGateways then marks finished task-less gateways.
 * play answers the same named requests a server would: it reads the book, index and states from
 * QuestsState, changes them in place, and reports back through progressChanged or reindex. finish
 * cascades a completion through gateways and dependents, and the rename helpers rewrite references
 * and then move state entries to the new keys.
 */
package dev.galvimex.slate.quests.client;

import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/**
 * The book's data when no server owns it: sample states for the preview, and every editor
 * write applied locally to the preview book. Sample states draw from a fixed seed.
 */
final class PreviewQuests {

    /** Fills in sample progress: earlier chapters mostly done, later ones less so. */
    static void seed(QuestBook book, BookIndex index, Map<String, QuestState> states) {
        // A fixed seed gives every seeding the same roll sequence, so the same book and starting
        // states always produce the same sample progress.
        Random rnd = new Random(20261001L);
        long now = System.currentTimeMillis();
        // This view reads the map being filled, so questOpen sees quests marked done earlier in
        // this same seeding; claimable is always false here.
        Rules.Progress progress = new Rules.Progress() {
            @Override public boolean done(String key) { QuestState s = states.get(key); return s != null && s.done; }
            @Override public long task(String key, int i) { QuestState s = states.get(key); return s == null ? 0 : s.task(i); }
            @Override public boolean claimable(String key) { return false; }
        };

        // Top chapters come first in their given order, then every remaining chapter in map order.
        List<Chapter> order = new java.util.ArrayList<>(book.topChapters());
        for (Chapter c : book.chapters.values()) if (!order.contains(c)) order.add(c);

        int n = 0;
        // n advances only for non-subtree chapters: the first gets share 0.95, the second 0.65,
        // the third 0.35, and the fourth 0.05 raised to the 0.08 floor; every subtree gets 0.55.
        for (Chapter c : order) {
            // Earlier chapters are more likely finished, with a floor so later ones still show some progress.
            float share = c.isSubtree() ? 0.55f : Math.max(0.08f, 0.95f - 0.3f * n++);

            // Two passes let a quest whose prerequisites finished later in the first pass open and
            // be rolled in the second; open but unfinished quests are rolled again and their state
            // replaced.
            for (int pass = 0; pass < 2; pass++)
            for (BookIndex.Entry e : index.of(c)) {
                QuestState had = states.get(e.key());
                // Locked quests get no state entry from this loop, so they read as untouched.
                if (had != null && had.done || !Rules.questOpen(index, e, progress)) continue;
                Quest q = e.quest();
                QuestState s = new QuestState(e.key());
                s.tasks = new long[q.tasks.size()];
                // One roll picks the outcome: below share the quest is finished, below share+0.25
                // it is partway, otherwise its tasks stay at zero, though an entry is still
                // stored.
                float roll = rnd.nextFloat();
                if (roll < share && !q.tasks.isEmpty()) {
                    for (int i = 0; i < s.tasks.length; i++) s.tasks[i] = q.tasks.get(i).count;
                    s.done = true;
                    // Spreads the completion time randomly over up to six days before now
                    // (86,400,000 ms per day).
                    s.doneAt = now - (long) (rnd.nextFloat() * 6 * 86_400_000L);
                    s.doneBy = Minecraft.getInstance().getUser().getName();
                    // -1 sets every bit of the claimed mask, the same value claim uses for all
                    // rewards; the other quarter keep the fresh state's value.
                    if (rnd.nextFloat() < 0.75f) s.claimed = -1; // most claimed, some still waiting
                } else if (roll < share + 0.25f && !q.tasks.isEmpty()) {
                    Task t = q.tasks.get(0);
                    // Only the first task advances, to 20–80% of its count and at least 1 when the
                    // count exceeds 1; count 10 with draw 0.5 gives round(10*0.5)=5. The next line
                    // keeps it below the count, so count 1 rounding to 1 is pulled back to 0.
                    s.tasks[0] = Math.max(t.count > 1 ? 1 : 0, Math.round(t.count * (0.2f + 0.6f * rnd.nextFloat())));
                    if (s.tasks[0] >= t.count) s.tasks[0] = Math.max(0, t.count - 1);
                } else if (q.tasks.isEmpty() && !q.isGateway()) {
                    // Every task-less non-gateway reaches this branch, since both branches above
                    // require tasks; task-less gateways are left to settleGateways.
                    s.done = true; // task-less quests count as completed and claimed
                    s.doneAt = now;
                    s.claimed = -1;
                }
                states.put(e.key(), s);
            }
        }

        // Runs once after all chapters, so gateways see their subtree chapters' final seeded
        // state.
        settleGateways(index, states);
    }

    /**
     * Gateways without tasks are done once their subtree chapter is done; mark them so the
     * preview can trust {@code done} like every other quest's.
     */
    private static void settleGateways(BookIndex index, Map<String, QuestState> states) {
        Rules.Progress progress = QuestsStateAccess.progress(states);
        for (BookIndex.Entry e : index.all()) {
            Quest q = e.quest();
            if (!q.isGateway() || !q.tasks.isEmpty()) continue;
            Chapter sub = index.book().chapter(q.subtree);
            if (sub == null || !Rules.chapterDone(index, sub, progress)) continue;
            // Creates an empty state when none exists; a gateway that is already done keeps its
            // original doneAt.
            QuestState s = states.computeIfAbsent(e.key(), QuestState::new);
            if (!s.done) { s.done = true; s.doneAt = System.currentTimeMillis(); }
        }
    }

    /** Every play and editor request, applied to the preview book and states. */
    static QuestsNet.Result play(int request, String op, CompoundTag args) {
        // Without a loaded book or index, every request, edits included, fails with "disabled".
        QuestBook book = QuestsState.book();
        BookIndex index = QuestsState.index();
        if (book == null || index == null) return QuestsNet.Result.fail(request, "disabled");
        Map<String, QuestState> states = QuestsState.states();
        switch (op) {
            case "claim": {
                String key = args.getString("quest");
                BookIndex.Entry e = index.get(key);
                if (e == null) return QuestsNet.Result.fail(request, "no_such_quest");
                QuestState s = states.get(key);
                if (s == null || !s.done) return QuestsNet.Result.fail(request, "not_done");
                // A missing reward index claims everything (-1); otherwise it ORs in that reward's
                // bit, so reward 3 adds 1L<<3 = 8.
                int reward = args.contains("reward") ? args.getInt("reward") : -1;
                if (reward < 0) s.claimed = -1; else s.claimed |= (1L << reward);
                QuestsState.progressChanged(List.of(key));
                return QuestsNet.Result.ok(request);
            }
            case "claim_all": {
                List<String> changed = new ArrayList<>();
                for (BookIndex.Entry e : index.all()) {
                    QuestState s = states.get(e.key());
                    // Only quests whose state reports claimable are touched; when none are, the
                    // request fails instead of succeeding with no change.
                    if (s == null || !s.claimable(e.quest())) continue;
                    s.claimed = -1;
                    changed.add(e.key());
                }
                if (changed.isEmpty()) return QuestsNet.Result.fail(request, "nothing_to_claim");
                QuestsState.progressChanged(changed);
                return QuestsNet.Result.ok(request);
            }
            case "submit": case "complete": {
                String key = args.getString("quest");
                BookIndex.Entry e = index.get(key);
                if (e == null) return QuestsNet.Result.fail(request, "no_such_quest");
                // Only submit requires the quest to be open; complete finishes it even while its
                // prerequisites are unmet.
                if (!Rules.questOpen(index, e, QuestsState.progress()) && op.equals("submit"))
                    return QuestsNet.Result.fail(request, "not_open");
                Quest q = e.quest();
                QuestState s = states.computeIfAbsent(key, QuestState::new);
                // Pads the task array with zeros when the quest now has more tasks than the stored
                // state, so indexing by task number stays in range.
                if (s.tasks.length < q.tasks.size()) s.tasks = java.util.Arrays.copyOf(s.tasks, q.tasks.size());
                // complete fills every task to its count; submit fills only the task named in args
                // and rejects an index outside 0..size-1.
                if (op.equals("complete")) for (int i = 0; i < q.tasks.size(); i++) s.tasks[i] = q.tasks.get(i).count;
                else {
                    int task = args.getInt("task");
                    if (task < 0 || task >= q.tasks.size()) return QuestsNet.Result.fail(request, "invalid");
                    s.tasks[task] = q.tasks.get(task).count;
                }
                List<String> changed = new ArrayList<>(List.of(key));
                // finish runs only on the transition to done, so repeating a request on a finished
                // quest changes no state but still reports the key.
                if (!s.done && (Rules.tasksDone(q, s.tasks) || op.equals("complete"))) finish(index, states, e, changed);
                QuestsState.progressChanged(changed);
                return QuestsNet.Result.ok(request);
            }
            case "reset":
                // Wipes every entry, then has QuestsState overlay its states again before
                // announcing the change with no specific keys.
                states.clear();
                QuestsState.overlayStates();
                QuestsState.progressChanged(List.of());
                return QuestsNet.Result.ok(request);

            /* ---- the editor's writes ---- */
            case "edit_chapter": {
                String id = args.getString("id");
                Chapter c = dev.galvimex.slate.core.net.JsonWire.decode(
                        dev.galvimex.slate.quests.model.BookJson.GSON, args.getByteArray("chapter"), Chapter.class);
                // Rejects a payload that fails to decode and any id Ids.valid refuses; the id from
                // args overrides the payload's, and put replaces a chapter with the same id.
                if (c == null || !dev.galvimex.slate.quests.model.Ids.valid(id)) return QuestsNet.Result.fail(request, "invalid");
                c.id = id;
                book.chapters.put(id, c.sanitize());
                // Each structural edit reindexes, so later lookups through QuestsState.index() see
                // the changed book.
                QuestsState.reindex();
                return QuestsNet.Result.ok(request);
            }
            case "delete_chapter":
                if (book.chapters.remove(args.getString("id")) == null) return QuestsNet.Result.fail(request, "no_such_chapter");
                QuestsState.reindex();
                return QuestsNet.Result.ok(request);
            case "edit_head": {
                QuestBook head = dev.galvimex.slate.core.net.JsonWire.decode(
                        dev.galvimex.slate.quests.model.BookJson.GSON, args.getByteArray("book"), QuestBook.class);
                if (head == null) return QuestsNet.Result.fail(request, "invalid");
                head.sanitize();
                // Copies only the book-level fields from the sanitized head; the current book's
                // chapters stay as they are.
                book.title = head.title; book.subtitle = head.subtitle; book.groups = head.groups;
                book.advancements = head.advancements;
                book.closed = head.closed; book.emergency = head.emergency;
                book.emergencyCooldownSeconds = head.emergencyCooldownSeconds;
                QuestsState.reindex();
                return QuestsNet.Result.ok(request);
            }
            case "rename_chapter": {
                String id = args.getString("id");
                String to = args.getString("to");
                if (!book.chapters.containsKey(id)) return QuestsNet.Result.fail(request, "no_such_chapter");
                if (!dev.galvimex.slate.quests.model.Ids.valid(to)) return QuestsNet.Result.fail(request, "invalid");
                // Checks run in order: missing source, invalid target, unchanged id, then
                // collision, so renaming a chapter to its own id succeeds and touches nothing.
                if (id.equals(to)) return QuestsNet.Result.ok(request);
                if (book.chapters.containsKey(to)) return QuestsNet.Result.fail(request, "id_taken");
                renameChapter(book, id, to);
                String from = id + "/", into = to + "/";
                // State keys carry the chapter as a prefix, so renaming intro to start moves
                // "intro/wood" to "start/wood"; the trailing slash leaves "intro2/wood" alone.
                rekey(states, name -> name.startsWith(from) ? into + name.substring(from.length()) : name);
                QuestsState.reindex();
                return QuestsNet.Result.ok(request);
            }
            case "rename_quest": {
                String key = args.getString("quest");
                String to = args.getString("to");
                // The key is split into chapter and quest parts, and both must resolve in the
                // current book.
                Chapter home = book.chapter(dev.galvimex.slate.quests.model.Ids.chapterOf(key));
                if (home == null || home.quest(dev.galvimex.slate.quests.model.Ids.questOf(key)) == null)
                    return QuestsNet.Result.fail(request, "no_such_quest");
                if (!dev.galvimex.slate.quests.model.Ids.valid(to)) return QuestsNet.Result.fail(request, "invalid");
                if (dev.galvimex.slate.quests.model.Ids.questOf(key).equals(to)) return QuestsNet.Result.ok(request);
                if (home.quest(to) != null) return QuestsNet.Result.fail(request, "id_taken");
                renameQuest(book, key, to);
                String renamed = dev.galvimex.slate.quests.model.Ids.key(home.id, to);
                // Only the exact key moves, and the new key keeps the home chapter.
                rekey(states, k -> k.equals(key) ? renamed : k);
                QuestsState.reindex();
                return QuestsNet.Result.ok(request);
            }

            /* ---- nothing to do locally: accepted as is ---- */
            case "sync": case "reload": case "emergency":
                return QuestsNet.Result.ok(request);

            default:
                // Any op not listed above fails with "not_implemented".
                return QuestsNet.Result.fail(request, "not_implemented");
        }
    }

    /** Retarget every chapter-qualified reference across the book: re-key the chapter, re-parent
     *  its children, and follow requirements, dependencies, subtrees, task targets and description links. */
    private static void renameChapter(QuestBook book, String id, String to) {
        // The map is rebuilt instead of edited, so the renamed chapter keeps its place in
        // iteration order.
        Chapter renamed = book.chapters.get(id);
        Map<String, Chapter> next = new LinkedHashMap<>();
        for (Map.Entry<String, Chapter> e : book.chapters.entrySet())
            next.put(e.getKey().equals(id) ? to : e.getKey(), e.getValue());
        book.chapters = next;
        renamed.id = to;
        String from = id + "/", into = to + "/";
        for (Chapter c : book.chapters.values()) {
            if (id.equals(c.parent)) c.parent = to;
            // References match against "id/", so a chapter whose id only begins with the same
            // letters is left alone; description links are rewritten by plain substring
            // replacement of "{quest:id/".
            c.requires.replaceAll(r -> r.startsWith(from) ? into + r.substring(from.length()) : r);
            c.description.replaceAll(l -> l.replace("{quest:" + from, "{quest:" + into));
            for (Quest q : c.quests) {
                if (id.equals(q.subtree)) q.subtree = to;
                q.deps.replaceAll(r -> r.startsWith(from) ? into + r.substring(from.length()) : r);
                q.description.replaceAll(l -> l.replace("{quest:" + from, "{quest:" + into));
                for (Task t : q.tasks) {
                    if (t.quest.startsWith(from)) t.quest = into + t.quest.substring(from.length());
                    if (id.equals(t.chapter)) t.chapter = to;
                }
            }
        }
    }

    /** Retarget every reference to one quest: re-id the quest, then follow bare-id refs inside
     *  its own chapter and full-key refs everywhere else. */
    private static void renameQuest(QuestBook book, String key, String to) {
        String chapterId = dev.galvimex.slate.quests.model.Ids.chapterOf(key);
        String old = dev.galvimex.slate.quests.model.Ids.questOf(key);
        String renamed = dev.galvimex.slate.quests.model.Ids.key(chapterId, to);
        Chapter home = book.chapter(chapterId);
        // Re-ids the quest object in place, so the chapter's quest list keeps its order.
        home.quest(old).id = to;
        for (Chapter c : book.chapters.values()) {
            boolean same = c == home;
            // Full keys are rewritten in every chapter, while a bare quest id is rewritten only
            // inside the home chapter; description links match only the full key with its closing
            // brace.
            c.requires.replaceAll(r -> r.equals(key) ? renamed : same && r.equals(old) ? to : r);
            c.description.replaceAll(l -> l.replace("{quest:" + key + "}", "{quest:" + renamed + "}"));
            for (Quest q : c.quests) {
                q.deps.replaceAll(r -> r.equals(key) ? renamed : same && r.equals(old) ? to : r);
                q.description.replaceAll(l -> l.replace("{quest:" + key + "}", "{quest:" + renamed + "}"));
                for (Task t : q.tasks) {
                    if (t.quest.equals(key)) t.quest = renamed;
                    else if (same && t.quest.equals(old)) t.quest = to;
                }
            }
        }
    }

    /** Move quest-state entries after their quests' keys change, so progress follows the rename. */
    private static void rekey(Map<String, QuestState> states, java.util.function.UnaryOperator<String> rename) {
        // Moved states are put back only after iteration ends, because adding keys while iterating
        // would break the iterator on maps such as HashMap.
        List<QuestState> moved = new ArrayList<>();
        Iterator<Map.Entry<String, QuestState>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, QuestState> e = it.next();
            String now = rename.apply(e.getKey());
            if (now.equals(e.getKey())) continue;
            // The state's own key field is updated too, and the reinsert below puts each state
            // under that key.
            e.getValue().key = now;
            moved.add(e.getValue());
            it.remove();
        }
        for (QuestState s : moved) states.put(s.key, s);
    }

    /** Marks a quest done and cascades: announces it, completes task-less gateways of a chapter
     *  that just finished, and completes open task-less dependents. */
    private static void finish(BookIndex index, Map<String, QuestState> states, BookIndex.Entry e, List<String> changed) {
        // Completions here are attributed to the local user's name.
        String me = Minecraft.getInstance().getUser().getName();
        QuestState s = states.computeIfAbsent(e.key(), QuestState::new);
        s.done = true;
        s.doneAt = System.currentTimeMillis();
        s.doneBy = me;
        if (e.quest().autoClaim || e.quest().isAdvancement()) s.claimed = -1; // claimed without a button press
        QuestsState.happened(new QuestsState.Happening("quest", e.key(), me));
        // Built after this quest is marked done, so the chapter check below counts it.
        Rules.Progress progress = QuestsStateAccess.progress(states);

        // When this completion finishes its chapter, each task-less gateway that index.gateways
        // lists for that chapter and that isn't done yet is finished in turn by recursing into
        // finish.
        if (Rules.chapterDone(index, e.chapter(), progress)) {
            QuestsState.happened(new QuestsState.Happening("chapter", e.chapter().id, me));
            for (String gateway : index.gateways(e.chapter().id)) {
                BookIndex.Entry g = index.get(gateway);
                QuestState gs = states.get(gateway);
                if (g != null && g.quest().tasks.isEmpty() && (gs == null || !gs.done)) {
                    changed.add(gateway);
                    finish(index, states, g, changed);
                }
            }
        }

        // A dependent is finished only when it has no tasks, isn't a gateway and is now open. Each
        // call marks its quest done before going deeper, so the done check ends the cascade: A
        // done finishes task-less B that depends on A, which finishes task-less C that depends on
        // B.
        for (String next : index.dependents(e.key())) {
            BookIndex.Entry d = index.get(next);
            QuestState ds = states.get(next);
            if (d == null || (ds != null && ds.done)) continue;
            if (!d.quest().tasks.isEmpty() || d.quest().isGateway()) continue;
            if (!Rules.questOpen(index, d, progress)) continue;
            changed.add(next);
            finish(index, states, d, changed);
        }
    }

    /** A rules view over the preview states map, shared by the gate and dependency checks above. */
    private static final class QuestsStateAccess {
        /**
         * Gives the same view that seed builds inline: done and task counts read the live map, and
         * claimable is always false.
         */
        static Rules.Progress progress(Map<String, QuestState> states) {
            return new Rules.Progress() {
                @Override public boolean done(String key) { QuestState s = states.get(key); return s != null && s.done; }
                @Override public long task(String key, int i) { QuestState s = states.get(key); return s == null ? 0 : s.task(i); }
                @Override public boolean claimable(String key) { return false; }
            };
        }
    }

    private PreviewQuests() { }

}
