/*
 * Holds the book-wide settings, the sidebar groups and the emergency reward pool, plus a chapter
 * map and extra groups that are never serialized. Lookups go through the chapter map: quest keys
 * are split into a chapter part and a quest part, and the chapter resolves the quest. Tab order
 * and subtree lists are built fresh on each call from that map, so they reflect its current
 * contents. sanitize repairs nulls and bad values in place after loading.
 */
package dev.galvimex.slate.quests.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the book needs, in one piece.
 */
public final class QuestBook {
    /** A sidebar group, in the order they are declared. */
    public static final class Group {
        public String id = "";
        public String title = "";
        /** An icon id. */
        public String icon = "";
    }

    public String title = "Quests";
    public String subtitle = "";
    public List<Group> groups = new ArrayList<>();
    /** Whether advancements are surfaced as nodes. */
    public boolean advancements = true;
    public String source = "";

    /** The emergency pool, and how often it may be opened. */
    public List<Reward> emergency = new ArrayList<>();
    public int emergencyCooldownSeconds = 300;

    public boolean closed;
    public long revision;

    /** Never serialized: whether unlisted chapters are shown. */
    public transient boolean showUnlisted;
    /** Chapter id to chapter. */
    public transient Map<String, Chapter> chapters = new LinkedHashMap<>();
    /** Further sidebar groups, ordered after {@link #groups}. */
    public transient List<Group> clientGroups = new ArrayList<>();

    @Nullable
    public Chapter chapter(@Nullable String id) {
        return id == null ? null : chapters.get(id);
    }

    @Nullable
    public Group group(@Nullable String id) {
        if (id == null) return null;
        // Declared groups are searched before client groups, so if an id appears in both, the
        // declared one wins.
        for (Group g : groups) if (id.equals(g.id)) return g;
        for (Group g : clientGroups) if (id.equals(g.id)) return g;
        return null;
    }

    /** Resolve a {@code chapter/quest} reference. */
    @Nullable
    public Quest quest(@Nullable String key) {
        // If the chapter part resolves to no chapter, the result is null and the quest part is
        // never looked up.
        Chapter c = chapter(Ids.chapterOf(key));
        return c == null ? null : c.quest(Ids.questOf(key));
    }

    /** Chapters with their own page, ordered the way the tabs go. */
    public List<Chapter> topChapters() {
        List<Chapter> out = new ArrayList<>();
        for (Chapter c : chapters.values()) {
            if (c.isSubtree()) continue;
            if (c.unlisted && !showUnlisted) continue;
            out.add(c);
        }
        // Sorting is by group position, then order, then title. Ungrouped chapters get -1 and so
        // come before every grouped one.
        out.sort(Comparator
                .comparingInt((Chapter c) -> groupIndex(c.group))
                .thenComparingInt((Chapter c) -> c.order)
                .thenComparing(c -> c.title));
        return out;
    }

    /** The chapters reachable from a page, in display order. */
    public List<Chapter> subtrees(String chapterId) {
        List<Chapter> out = new ArrayList<>();
        Chapter parent = chapter(chapterId);
        // Chapters reached through gateway quests come first, in quest order. Chapters that only
        // name this page as their parent follow. The contains checks keep a chapter reached both
        // ways from appearing twice.
        if (parent != null) for (Quest q : parent.quests) {
            Chapter sub = q.isGateway() ? chapter(q.subtree) : null;
            if (sub != null && !out.contains(sub)) out.add(sub);
        }
        for (Chapter c : chapters.values()) {
            if (chapterId.equals(c.parent) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    public int groupIndex(@Nullable String groupId) {
        // With three declared groups, ids match to 0 through 2, an unknown id gets 3, and the
        // first client group gets 4. Unknown groups therefore sort between the declared groups and
        // the client groups.
        if (groupId == null || groupId.isEmpty()) return -1;
        for (int i = 0; i < groups.size(); i++) if (groupId.equals(groups.get(i).id)) return i;
        for (int i = 0; i < clientGroups.size(); i++) if (groupId.equals(clientGroups.get(i).id)) return groups.size() + 1 + i;
        return groups.size();
    }

    public int questCount() {
        int n = 0;
        for (Chapter c : chapters.values()) n += c.quests.size();
        return n;
    }

    public QuestBook sanitize() {
        if (title == null || title.isBlank()) title = "Quests";
        if (subtitle == null) subtitle = "";
        if (groups == null) groups = new ArrayList<>();
        // Groups are matched only by id, so a group without one is dropped. A blank title falls
        // back to the id.
        groups.removeIf(g -> g == null || g.id == null || g.id.isBlank());
        for (Group g : groups) {
            if (g.title == null || g.title.isBlank()) g.title = g.id;
            if (g.icon == null) g.icon = "";
        }
        if (chapters == null) chapters = new LinkedHashMap<>();
        if (clientGroups == null) clientGroups = new ArrayList<>();
        if (source == null) source = "";
        if (emergency == null) emergency = new ArrayList<>();
        emergency.removeIf(r -> r == null);
        for (Reward r : emergency) r.sanitize();
        if (emergencyCooldownSeconds < 0) emergencyCooldownSeconds = 0;
        // Returns the same instance so a load can sanitize and use the book in one expression.
        return this;
    }
}
