package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Pure mutations of editor data.
 *
 * <p>No widgets, no networking — every method takes a {@link Chapter} and
 * leaves it valid by construction. Keeping these out of the screens means the
 * rules they encode (ids stay unique and valid, dependencies never go stale,
 * a link cannot exist twice or form a cycle) hold no matter who calls them.
 */
final class EditorOps {

    /** Every position the editor reads or writes sits on this grid. */
    static final float GRID = 0.5F;

    private EditorOps() {}

    // ------------------------------------------------------------ geometry

    /** Snap to the grid and round to two places, so saves stay readable and stable. */
    static float snap(float v) {
        return tidy(Math.round(v / GRID) * GRID);
    }

    /** Round to two places so accumulated float noise never reaches the file. */
    static float tidy(float v) {
        float r = Math.round(v * 100f) / 100f;
        return r == 0f ? 0f : r; // normalise -0.0
    }

    // --------------------------------------------------------------- ids

    /** Turn anything into an id that will validate; the fallback stands in when it cannot. */
    static String validId(@Nullable String wanted, String fallback) {
        return Ids.valid(wanted) ? wanted : Ids.slug(wanted, fallback);
    }

    /**
     * Return {@code base}, suffixed until {@code taken} says it is free.
     */
    static String free(String base, Predicate<String> taken) {
        if (!taken.test(base)) return base;
        // A trailing "_<digits>" is stripped first, so copying "mine_3" yields "mine_4" rather
        // than "mine_3_2"; an id made only of that suffix keeps its full text as the stem.
        String stem = base.replaceFirst("_\\d+$", "");
        if (stem.isEmpty()) stem = base;
        for (int n = 2; n < 100_000; ++n) {
            // The stem is cut to 56 characters before the suffix is added, so a long base plus
            // "_99999" stays within a bounded length.
            String candidate = (stem.length() > 56
                ? stem.substring(0, 56) : stem) + '_' + n;
            if (!taken.test(candidate)) return candidate;
        }
        // Only reached after every suffix from 2 to 99999 tested as taken.
        return stem + '_' + System.nanoTime(); // fallback once every numbered suffix is taken
    }

    /**
     * Ids in also count as taken even though they are not in the chapter yet, so one paste batch
     * cannot hand the same id to two quests.
     */
    static String freeQuestId(Chapter chapter, @Nullable String wanted, Set<String> also) {
        return free(
            validId(wanted, "quest"),
            id -> chapter.quest(id) != null || also.contains(id)
        );
    }

    static String freeChapterId(QuestBook book, @Nullable String wanted) {
        return free(validId(wanted, "chapter"), book.chapters::containsKey);
    }

    static String freeGroupId(QuestBook book, @Nullable String wanted) {
        return free(validId(wanted, "group"), id -> book.group(id) != null);
    }

    /** True for the made-up names {@link #generatedId} produces. */
    static boolean generated(String id) {
        // Matches exactly "quest_" plus four lowercase base-36 characters, the shape generatedId
        // builds.
        return id.matches("quest_[0-9a-z]{4}");
    }

    /** A fresh random quest id not yet used in the chapter. */
    static String generatedId(Chapter chapter) {
        var rnd = ThreadLocalRandom.current();
        for (int guard = 0; guard < 1000; ++guard) {
            StringBuilder sb = new StringBuilder("quest_");
            for (int i = 0; i < 4; ++i) {
                // Character.forDigit with radix 36 yields 0-9 or a-z, so the id always matches
                // generated().
                sb.append(Character.forDigit(rnd.nextInt(36), 36));
            }
            String id = sb.toString();
            if (chapter.quest(id) == null) return id;
        }
        // Four base-36 characters give 36^4 = 1,679,616 names, so 1000 misses in a row needs a
        // nearly full chapter.
        return freeQuestId(chapter, "quest", Set.of()); // effectively unreachable
    }

    /** Add a quest that needs nothing but to exist, so it has something to show and hold. */
    static Quest newQuest(Chapter chapter, float x, float y) {
        Quest q = new Quest();
        q.id = generatedId(chapter);
        q.x = tidy(x);
        q.y = tidy(y);
        Task task = new Task();
        task.type = "checkmark";
        q.tasks.add(task);
        // Sanitized before it joins the chapter, so the chapter never holds an unsanitized quest.
        q.sanitize();
        chapter.quests.add(q);
        return q;
    }

    /**
     * A quest the author never gave anything to do is not a quest yet — it is a
     * place to start from. When its only task is the untitled, icon-less
     * checkmark placeholder, that task is removed.
     */
    static void dropPlaceholder(Quest quest) {
        if (quest.tasks.size() != 1) return;
        Task only = quest.tasks.get(0);
        // A checkmark with a title or icon was set up by the author and is kept.
        if (!only.is("checkmark") || !only.title.isBlank() || !only.icon.isBlank()) return;
        quest.tasks.clear();
    }

    // -------------------------------------------------------------- quests

    /**
     * Give a quest a new id, and make every quest that depended on it follow.
     *
     * <p>Dependencies are stored as ids, so renaming without rewriting them
     * would quietly orphan the subtree below.
     */
    static void reId(Chapter chapter, String from, String to) {
        Quest quest = chapter.quest(from);
        if (quest == null || from.equals(to)) return;
        // Dependencies may name the quest plainly or qualified with this chapter's id; both forms
        // are rewritten.
        String key = Ids.key(chapter.id, from);

        quest.id = to;
        for (Quest q : chapter.quests) {
            q.deps.replaceAll(d -> {
                // Both forms become the plain new id, since the quest is in this chapter.
                if (d.equals(from) || d.equals(key)) return to;
                return d;
            });
        }
    }

    /** Outcome of trying to link two quests. */
    enum Link {
        OK,
        SELF,
        EXISTS,
        CIRCLE,
        GONE
    }

    /** True when {@code quest} already lists {@code onId} as a dependency. */
    static boolean dependsOn(Chapter chapter, Quest quest, String onId) {
        String key = Ids.key(chapter.id, onId);
        for (String d : quest.deps) {
            // Each stored dependency is resolved before comparing, so plain and chapter-qualified
            // spellings of the same link count as one.
            if (Ids.resolve(chapter.id, d).equals(key)) return true;
        }
        return false;
    }

    /** True when {@code onId} sits on {@code id}'s dependency chain. A cycle check: never draw graphs that fold back on themselves. */
    static boolean waitsFor(Chapter chapter, String id, String onId) {
        return waitsFor(chapter, id, onId, new HashSet<>());
    }

    private static boolean waitsFor(Chapter chapter, String id, String onId, Set<String> seen) {
        // The seen set stops the walk on cycles that already exist and skips quests reached twice
        // through shared parents.
        if (!seen.add(id)) return false;
        Quest q = chapter.quest(id);
        if (q == null) return false;
        String prefix = chapter.id + '/';
        for (String d : q.deps) {
            // Only this chapter's own prefix is stripped; ids qualified with another chapter keep
            // their slash and are skipped below.
            String dep = d.startsWith(prefix) ? d.substring(prefix.length()) : d;
            if (dep.indexOf('/') >= 0) continue; // cross-chapter edges never come back to a quest here
            if (dep.equals(onId) || waitsFor(chapter, dep, onId, seen)) return true;
        }
        return false;
    }

    /** Whether the pin you grabbed may be linked to the one you dropped. */
    static Link canLink(Chapter chapter, String from, String to) {
        if (from.equals(to)) return Link.SELF;
        Quest target = chapter.quest(to);
        if (target == null || chapter.quest(from) == null) return Link.GONE;
        if (dependsOn(chapter, target, from)) return Link.EXISTS;
        // Linking would make to depend on from; if from already waits for to, that closes a loop.
        if (waitsFor(chapter, from, to)) return Link.CIRCLE;
        return Link.OK;
    }

    static Link link(Chapter chapter, String from, String to) {
        Link can = canLink(chapter, from, to);
        if (can == Link.OK) {
            // The dependency is stored on the target as the plain id of from.
            chapter.quest(to).deps.add(from); // a pin's line reaches its parent
        }
        return can;
    }

    /** Remove one dependency line; true when it was there to remove. */
    static boolean unlink(Chapter chapter, String from, String to) {
        Quest target = chapter.quest(to);
        if (target == null) return false;
        String key = Ids.key(chapter.id, from);
        // Removes every spelling that resolves to the same quest, so the result is true if any
        // copy was there.
        return target.deps.removeIf(d -> Ids.resolve(chapter.id, d).equals(key));
    }

    /**
     * Remove quests, the links into them, and decorations.
     *
     * <p>The links go too — deleting a quest must not strand its children
     * behind dependencies that no longer exist.
     */
    static void delete(Chapter chapter, Collection<String> questIds, Collection<Integer> decorations) {
        if (!questIds.isEmpty()) {
            Set<String> keys = new HashSet<>();
            for (String id : questIds) keys.add(Ids.key(chapter.id, id));

            // Quests are removed before links are pruned, so the loop below only visits survivors.
            chapter.quests.removeIf(q -> questIds.contains(q.id));
            for (Quest q : chapter.quests) {
                q.deps.removeIf(d -> keys.contains(Ids.resolve(chapter.id, d)));
            }
        }
        // Highest index first, so the rest of the selection stays where it was.
        var order = new ArrayList<>(decorations);
        // Removing a lower index first would shift every later one down by one and delete the
        // wrong decorations; out-of-range indexes are skipped.
        order.sort(Comparator.<Integer>reverseOrder());
        for (int i : order) {
            if (i >= 0 && i < chapter.decorations.size()) chapter.decorations.remove(i);
        }
    }

    // --------------------------------------------------------------- clip

    /**
     * What the clipboard holds: quests and the decorations between them.
     *
     * <p>Links are stored as written, not as resolved. Pasting into the chapter
     * they came from puts them back untouched; pasting anywhere else qualifies
     * plain ids with the source chapter, so they still point back to it.
     */
    static final class Clip {
        /**
         * Serialized as a marker field; read checks it to tell our JSON from other clipboard text.
         */
        int slate_quests_clip = 1;

        String chapter = "";
        List<Quest> quests = new ArrayList<>();
        List<Chapter.Decoration> decorations = new ArrayList<>();

        boolean isEmpty() {
            return quests.isEmpty() && decorations.isEmpty();
        }

        /** Where it sat, so a paste defaults to landing where it was copied. */
        float[] centre() {
            // Bounds start inverted so the first point sets them; with nothing in the clip they
            // would stay inverted, so the empty case returns the origin instead.
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE;
            float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (Quest q : quests) {
                x0 = Math.min(x0, q.x); y0 = Math.min(y0, q.y);
                x1 = Math.max(x1, q.x); y1 = Math.max(y1, q.y);
            }
            for (Chapter.Decoration d : decorations) {
                x0 = Math.min(x0, d.x); y0 = Math.min(y0, d.y);
                x1 = Math.max(x1, d.x); y1 = Math.max(y1, d.y);
            }
            // Midpoint of the bounding box: quests at x 2 and 6 give centre x 4.
            return isEmpty() ? new float[] { 0f, 0f } : new float[] { (x0 + x1) / 2f, (y0 + y1) / 2f };
        }
    }

    /** Copy quests (and the links between them) plus chosen decorations. */
    static Clip copy(Chapter chapter, Collection<String> questIds, Collection<Integer> decorations) {
        var clip = new Clip();
        clip.chapter = chapter.id;

        for (Quest q : chapter.quests) {
            // Deep copies, so later edits to the chapter do not change what was copied.
            if (questIds.contains(q.id)) clip.quests.add(BookJson.copy(q));
        }
        for (int i = 0; i < chapter.decorations.size(); ++i) {
            if (decorations.contains(i)) {
                clip.decorations.add(copy(chapter.decorations.get(i)));
            }
        }
        return clip;
    }

    static Chapter.Decoration copy(Chapter.Decoration d) {
        // A JSON round trip gives an independent copy of the decoration.
        return BookJson.GSON.fromJson(BookJson.GSON.toJson(d), Chapter.Decoration.class);
    }

    static String write(Clip clip) {
        return BookJson.GSON.toJson(clip);
    }

    /**
     * What a system clipboard held, if anything of ours.
     *
     * <p>The input is judged, not trusted — anything that is not the shape
     * below is ordinary text and yields {@code null}.
     */
    static @Nullable Clip read(@Nullable String text) {
        // A cheap test that turns away most ordinary text before trying to parse it.
        if (text == null || text.length() < 20 || !text.contains("\"slate_quests_clip\"")) return null;
        try {
            var clip = BookJson.GSON.fromJson(text, Clip.class);
            if (clip == null || clip.slate_quests_clip != 1) return null;

            // Gson leaves fields absent from the JSON as null, so each is reset to empty before
            // use.
            if (clip.chapter == null) clip.chapter = "";
            if (clip.quests == null) clip.quests = new ArrayList<>();
            if (clip.decorations == null) clip.decorations = new ArrayList<>();
            clip.quests.removeIf(q -> q == null);
            clip.decorations.removeIf(d -> d == null);
            for (Quest q : clip.quests) q.sanitize();
            return clip;
        } catch (Exception e) {
            return null; // a stranger's JSON, not ours
        }
    }

    record Inserted(List<String> quests, List<Integer> decorations) {}

    /**
     * Paste a clip into a chapter, moved by {@code dx, dy}.
     *
     * <p>Ids that would clash are freshened and the links inside the clip
     * follow; in another chapter, plain links to quests that are not going
     * along are qualified with the chapter they were copied from.
     */
    static Inserted insert(Chapter chapter, Clip clip, float dx, float dy) {
        Map<String, String> renamed = new HashMap<>();
        Set<String> taken = new HashSet<>();

        for (Quest q : clip.quests) {
            // A quest keeps its id when free in the target chapter and not already given out by
            // this paste.
            String id = freeQuestId(chapter, q.id, taken);
            taken.add(id);
            renamed.put(q.id, id);
        }

        // A clip with no chapter recorded is treated as pasting into its own chapter, so its links
        // stay plain.
        boolean same = clip.chapter.isEmpty() || clip.chapter.equals(chapter.id);
        String prefix = clip.chapter + '/';

        var quests = new ArrayList<String>();
        for (Quest source : clip.quests) {
            Quest q = BookJson.copy(source);
            q.id = renamed.get(source.id);
            q.x = tidy(source.x + dx);
            q.y = tidy(source.y + dy);
            q.subtree = ""; // pasted quests belong to no subtree
            q.deps.replaceAll(dep -> {
                String bare = dep.startsWith(prefix) ? dep.substring(prefix.length()) : dep;
                // Links to quests pasted together follow them to their new ids, whether stored
                // plain or qualified with the source chapter.
                if (bare.indexOf('/') < 0 && renamed.containsKey(bare)) {
                    return renamed.get(bare);
                }
                // Other links stay as written in the same chapter or when already qualified;
                // elsewhere a plain id gets the source chapter, for example "a" becomes "src/a".
                if (same || dep.indexOf('/') >= 0) return dep;
                return prefix + dep;
            });
            chapter.quests.add(q);
            quests.add(q.id);
        }

        var decorations = new ArrayList<Integer>();
        for (Chapter.Decoration source : clip.decorations) {
            Chapter.Decoration d = copy(source);
            d.x = tidy(source.x + dx);
            d.y = tidy(source.y + dy);
            chapter.decorations.add(d);
            // Indexes are recorded after each add, so they point at the appended decorations.
            decorations.add(chapter.decorations.size() - 1);
        }
        return new Inserted(quests, decorations);
    }

    // ----------------------------------------------------------- alignment

    enum Align {
        LEFT,
        CENTRE,
        RIGHT,
        TOP,
        MIDDLE,
        BOTTOM
    }

    /**
     * Line the chosen quests up along one edge, or on their snapped centre.
     */
    static void align(Chapter chapter, Collection<String> ids, Align how) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        boolean across = how == Align.LEFT || how == Align.CENTRE || how == Align.RIGHT;

        var quests = new ArrayList<Quest>();
        for (Quest q : chapter.quests) {
            if (!ids.contains(q.id)) continue;
            quests.add(q);
            float v = across ? q.x : q.y;
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // Aligning a single quest, or none, changes nothing.
        if (quests.size() < 2) return;

        float to = switch (how) {
            case LEFT, TOP -> lo;
            case RIGHT, BOTTOM -> hi;
            // CENTRE and MIDDLE snap the midpoint to the grid; the edge cases keep the existing
            // extreme value.
            default -> snap((lo + hi) / 2f);
        };
        for (Quest q : quests) {
            if (across) q.x = tidy(to); else q.y = tidy(to);
        }
    }

    /** Spread the chosen quests evenly between the two furthest out. */
    static void distribute(Chapter chapter, Collection<String> ids, boolean across) {
        var quests = new ArrayList<Quest>();
        for (Quest q : chapter.quests) if (ids.contains(q.id)) quests.add(q);
        // With two quests there are no inner quests to move.
        if (quests.size() < 3) return;

        quests.sort(Comparator.comparingDouble(q -> across ? q.x : q.y));
        float lo = across ? quests.get(0).x : quests.get(0).y;
        float hi = across ? quests.get(quests.size() - 1).x : quests.get(quests.size() - 1).y;

        for (int i = 1; i < quests.size() - 1; ++i) {
            // The two end quests stay put; with ends at 0 and 9 and four quests, the inner two go
            // to 3 and 6.
            float v = tidy(lo + (hi - lo) * i / (quests.size() - 1));
            if (across) quests.get(i).x = v; else quests.get(i).y = v;
        }
    }

    // ------------------------------------------------------- chapters

    /** A new chapter with a free id: a subtree of {@code parent}, or last in its group. */
    static Chapter newChapter(QuestBook book, String title, String group, @Nullable Chapter parent) {
        Chapter c = new Chapter();
        c.id = freeChapterId(book, title);
        c.title = title;

        if (parent != null) {
            // A subtree lives inside its parent: same group, same look, and it
            // does not take part in its siblings' ordering.
            c.parent = parent.id;
            c.group = parent.group;
            c.accent = parent.accent;
            c.backdrop = parent.backdrop;
            c.sync = parent.sync;
            c.shape = parent.shape;
        } else {
            c.group = group;
            int last = -1;
            for (Chapter other : book.chapters.values()) {
                // Subtrees are skipped because they do not take part in their group's order; an
                // empty group starts at 0.
                if (!other.isSubtree() && other.group.equals(group)) last = Math.max(last, other.order);
            }
            c.order = last + 1;
        }
        return c.sanitize();
    }

    /**
     * Copy a chapter, quests and all.
     *
     * <p>The copy gets the next free chapter id; its quests keep their ids.
     */
    static Chapter duplicate(QuestBook book, Chapter source, String title) {
        Chapter c = BookJson.copy(source);
        // The copy's id is derived from the source's, so it comes out as that id with a free
        // numeric suffix.
        c.id = freeChapterId(book, source.id);
        c.title = title;
        c.order = source.order;
        String from = source.id + '/';
        for (Quest q : c.quests) {
            q.subtree = "";
            // Links qualified with the source chapter become plain ids,
            // so they point at the copy's own quests.
            q.deps.replaceAll(d -> d.startsWith(from) ? d.substring(from.length()) : d);
        }
        return c;
    }

    /** Chapters that order against the same things as {@code chapter}. */
    static List<Chapter> siblings(QuestBook book, Chapter chapter) {
        var out = new ArrayList<Chapter>();
        if (chapter.isSubtree()) {
            for (Chapter c : book.subtrees(chapter.parent)) {
                if (!c.readOnly) out.add(c);
            }
            return out;
        }
        for (Chapter c : book.topChapters()) {
            if (!c.readOnly && c.group.equals(chapter.group)) out.add(c);
        }
        return out;
    }

}
