package dev.galvimex.slate.quests.logic;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The book as the rules read it: one entry per quest, keyed by {@link Ids#key}, carrying
 * the resolved deps and the inherited sync and shape, and the reverse dep edges.
 */
public final class BookIndex {

    /** One quest with everything resolved. */
    public record Entry(String key, Chapter chapter, Quest quest, List<String> deps) {

        /**
         * Advancement quests always sync per player, whatever the quest or chapter says.
         */
        public Quest.Sync sync() {
            if (quest.isAdvancement()) return Quest.Sync.PLAYER;
            return quest.sync != null ? quest.sync : chapter.sync;
        }

        public Quest.Shape shape() {
            return quest.shape != null ? quest.shape : chapter.shape;
        }
    }

    private final QuestBook book;

    /**
     * Insertion-ordered, so all() walks chapters and quests in book order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, List<String>> dependents = new HashMap<>();
    /** Gateway quest keys, per subtree chapter id. */
    private final Map<String, List<String>> gateways = new HashMap<>();

    public BookIndex(QuestBook book) {
        this.book = book;
        for (Chapter c : book.chapters.values()) {
            for (Quest q : c.quests) {
                String key = Ids.key(c, q);
                // A quest key already used replaces the earlier entry, and that entry drops out of
                // the index.
                entries.put(key, new Entry(key, c, q, new ArrayList<>()));
                if (q.isGateway()) gateways.computeIfAbsent(q.subtree, k -> new ArrayList<>()).add(key);
            }
        }
        // A second pass, so that deps can point to quests in chapters that come later.
        for (Entry e : entries.values()) {
            for (String dep : e.quest().deps) {
                String key = Ids.resolve(e.chapter().id, dep);
                // Self-deps and deps on unknown quests are dropped, so the rules never see
                // dangling keys.
                if (key.equals(e.key()) || !entries.containsKey(key)) continue;
                // Duplicate deps are kept once, so ALL-mode counts and dependents lists are not
                // inflated.
                if (e.deps().contains(key)) continue;
                e.deps().add(key);
                dependents.computeIfAbsent(key, k -> new ArrayList<>()).add(e.key());
            }
        }
    }

    public QuestBook book() {
        return book;
    }

    public @Nullable Entry get(@Nullable String key) {
        return key == null ? null : entries.get(key);
    }

    public Iterable<Entry> all() {
        return entries.values();
    }

    public int size() {
        return entries.size();
    }

    /** Keys of the quests that depend on this one, directly. */
    public List<String> dependents(String key) {
        List<String> d = dependents.get(key);
        // Returns the live list, not a copy. Callers must not change it.
        return d == null ? List.of() : d;
    }

    /** The gateway quests that open this subtree. */
    public List<String> gateways(String chapterId) {
        List<String> g = gateways.get(chapterId);
        return g == null ? List.of() : g;
    }

    /** Every entry of one chapter, in the chapter's own order. */
    public List<Entry> of(Chapter chapter) {
        List<Entry> out = new ArrayList<>(chapter.quests.size());
        for (Quest q : chapter.quests) {
            // Keys are looked up again, so a quest whose key was taken by another chapter is
            // skipped.
            Entry e = entries.get(Ids.key(chapter, q));
            if (e != null) out.add(e);
        }
        return out;
    }
}
