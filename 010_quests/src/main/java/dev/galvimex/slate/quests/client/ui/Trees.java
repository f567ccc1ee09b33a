package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Tree TABS: one tab per subchapter room, nested ones grouped + indented. */
public final class Trees {
    /** One tab's branch, depth-first so nested rooms trail their parent. */
    public record Branch(Chapter chapter, int depth, @Nullable Chapter parent, @Nullable String gateway) {
    }

    private Trees() {
    }

    /** The root a chapter's tree lives under, walking subtree links upward. */
    public static Chapter top(QuestBook book, Chapter chapter) {
        Chapter top = chapter;
        int guard = 0;
        // Capped at 32 hops so a cycle in the parent links cannot loop forever.
        while (top.isSubtree() && guard++ < 32) {
            Chapter parent = book.chapter(top.parent);
            if (parent == null || parent == top) break; // dangling or self-linked — the current chapter stands
            top = parent;
        }
        return top;
    }

    /** Tabs for a whole tree: one per room, nested ones grouped + indented. */
    public static List<Branch> branches(QuestBook book, Chapter top) {
        return branches(book, top, true);
    }

    /**
     * {@code inlineToo} also gives rooms behind inline gateways their own tab;
     * without it such rooms are skipped and their sub-rooms keep the depth of
     * the skipped room.
     */
    public static List<Branch> branches(QuestBook book, Chapter top, boolean inlineToo) {
        List<Branch> out = new ArrayList<>();
        // Chapters already placed; a room linked from two parents gets only one tab, under
        // whichever parent is walked first.
        List<Chapter> seen = new ArrayList<>();
        out.add(new Branch(top, 0, null, null));
        seen.add(top);
        collect(book, top, 1, out, seen, inlineToo);
        return out;
    }

    private static void collect(QuestBook book, Chapter parent, int depth, List<Branch> into, List<Chapter> seen, boolean inlineToo) {
        // Recursion stops below depth 12 or after 256 chapters, limiting output size on malformed
        // books.
        if (depth > 12 || seen.size() > 256) return; // bounded depth and size
        for (Chapter sub : book.subtrees(parent.id)) {
            if (seen.contains(sub)) continue; // reached twice, drawn once
            seen.add(sub);
            if (!inlineToo && inline(book, sub)) {
                // The seen list is shared, so a skipped room's descendants are still marked and
                // are not duplicated elsewhere.
                collect(book, sub, depth, into, seen, false); // skipped room: its sub-rooms take its depth
                continue;
            }
            // The gateway may be null when the parent holds no gateway quest pointing at this
            // room.
            into.add(new Branch(sub, depth, parent, gateway(parent, sub)));
            collect(book, sub, depth + 1, into, seen, inlineToo);
        }
    }

    /** The gateway quest in the parent that leads into the room. */
    @Nullable
    public static String gateway(Chapter parent, Chapter sub) {
        for (Quest q : parent.quests) {
            // The first matching gateway wins when several quests point into the same room.
            if (q.isGateway() && q.subtree.equals(sub.id)) return Ids.key(parent, q);
        }
        return null;
    }

    /**
     * The way DOWN from {@code above} to {@code below}: walks the subtree
     * links up from {@code below} and returns the gateway inside {@code
     * above} whose room leads this way, null if it never does.
     */
    @Nullable
    public static String wayDown(QuestBook book, Chapter above, Chapter below) {
        Chapter c = below;
        int guard = 0;
        while (c.isSubtree() && guard++ < 32) {
            Chapter parent = book.chapter(c.parent);
            if (parent == null || parent == c) return null;
            // Identity comparison, so above must be the same chapter instance the book returns.
            if (parent == above) return gateway(above, c);
            c = parent;
        }
        return null;
    }

    /** Is this room's gateway flagged inline (melted into the parent's page)? */
    public static boolean inline(QuestBook book, Chapter chapter) {
        if (!chapter.isSubtree()) return false;
        Chapter parent = book.chapter(chapter.parent);
        if (parent == null || parent == chapter) return false;
        for (Quest q : parent.quests) {
            if (q.isGateway() && q.subtree.equals(chapter.id)) return q.inline;
        }
        return false;
    }

    /**
     * The chapter whose page shows {@code chapter}: walks up past rooms whose
     * gateways are flagged inline, stopping at a dangling parent link.
     */
    public static Chapter host(QuestBook book, Chapter chapter) {
        Chapter c = chapter;
        int guard = 0;
        // Only rooms with an inline gateway are climbed; the first room that is not inline is the
        // host.
        while (guard++ < 32 && inline(book, c)) {
            Chapter parent = book.chapter(c.parent);
            if (parent == null) break;
            c = parent;
        }
        return c;
    }

    /**
     * The gateway quest keys leading from {@code chapter}'s host down to
     * {@code chapter}: one per inline room passed, outermost first.
     */
    public static List<String> waysIn(QuestBook book, Chapter chapter) {
        List<String> out = new ArrayList<>();
        Chapter c = chapter;
        int guard = 0;
        while (guard++ < 32 && inline(book, c)) {
            Chapter parent = book.chapter(c.parent);
            String way = parent == null ? null : gateway(parent, c);
            if (way == null) break; // dangling link or no gateway found
            // Prepending while walking upward yields the outermost gateway first.
            out.add(0, way);
            c = parent;
        }
        return out;
    }
}
