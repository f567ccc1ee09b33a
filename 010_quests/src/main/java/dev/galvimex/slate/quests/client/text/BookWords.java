package dev.galvimex.slate.quests.client.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Applies a translation object over the in-memory book, in place, recording each replaced value so it can
 *  be restored. Keys read:
 *  <pre>
 *  book.title                          book.subtitle
 *  group.&lt;gid&gt;.title
 *  chapter.&lt;id&gt;.title               chapter.&lt;id&gt;.subtitle      chapter.&lt;id&gt;.description
 *  quest.&lt;key&gt;.title                quest.&lt;key&gt;.subtitle       quest.&lt;key&gt;.description
 *  task.&lt;key&gt;.&lt;n&gt;.title           reward.&lt;key&gt;.&lt;n&gt;.title
 *  </pre>
 *  where descriptions may be a single string or an array of lines. An absent key leaves the authored text.
 */
public final class BookWords {
    /** Translations over {@code book} and all its chapters, adding a restore action for each prior value onto
     *  {@code back}. A {@code null} or empty object is a no-op. */
    public static void apply(QuestBook book, @Nullable JsonObject words, List<Runnable> back) {
        // Returns before touching {@code back}, so a caller that runs the restore list later sees
        // nothing added for an absent or empty object.
        if (words == null || words.size() == 0) return;
        String title = string(words, "book.title");
        String subtitle = string(words, "book.subtitle");
        if (title != null) {
            // The prior value is captured before the write; each restore lambda puts back exactly
            // what was there, so running {@code back} in reverse order undoes repeated
            // applications correctly.
            String own = book.title; back.add(() -> book.title = own); book.title = title;
        }
        if (subtitle != null) {
            String own = book.subtitle; back.add(() -> book.subtitle = own); book.subtitle = subtitle;
        }
        for (var g : book.groups) {
            String t = string(words, "group." + g.id + ".title");
            if (t != null) { String own = g.title; back.add(() -> g.title = own); g.title = t; }
        }
        // Each chapter goes through the chapter overload, so read-only chapters are skipped there
        // rather than here.
        for (Chapter c : book.chapters.values()) apply(c, words, back);
    }

    /** Translations over one chapter's own text and its quests' titles, subtitles, descriptions, task titles
     *  and reward titles, keyed by {@link Ids#key}. A {@code null} or empty object, or a read-only chapter,
     *  is a no-op. */
    public static void apply(Chapter c, @Nullable JsonObject words, List<Runnable> back) {
        if (words == null || words.size() == 0 || c.readOnly) return;
        String base = "chapter." + c.id + ".";
        String title = string(words, base + "title");
        String subtitle = string(words, base + "subtitle");
        if (title != null) {
            String own = c.title; back.add(() -> c.title = own); c.title = title;
        }
        if (subtitle != null) {
            String own = c.subtitle; back.add(() -> c.subtitle = own); c.subtitle = subtitle;
        }
        List<String> description = lines(words, base + "description");
        if (description != null) {
            List<String> own = c.description; back.add(() -> c.description = own); c.description = description;
        }
        for (var q : c.quests) {
            // Quest keys come from {@link Ids#key}, so quest, task and reward entries must use
            // that same key or they never match.
            String key = Ids.key(c, q);
            String at = "quest." + key + ".";
            String qt = string(words, at + "title");
            String qs = string(words, at + "subtitle");
            if (qt != null) {
                String own = q.title; back.add(() -> q.title = own); q.title = qt;
            }
            if (qs != null) {
                String own = q.subtitle; back.add(() -> q.subtitle = own); q.subtitle = qs;
            }
            List<String> text = lines(words, at + "description");
            if (text != null) {
                List<String> own = q.description; back.add(() -> q.description = own); q.description = text;
            }
            // Task and reward indices are zero-based positions in the lists; a key whose index is
            // past the end is simply never read.
            for (int i = 0; i < q.tasks.size(); i++) {
                String t = string(words, "task." + key + "." + i + ".title");
                if (t != null) {
                    var task = q.tasks.get(i);
                    String own = task.title; back.add(() -> task.title = own); task.title = t;
                }
            }
            for (int i = 0; i < q.rewards.size(); i++) {
                String t = string(words, "reward." + key + "." + i + ".title");
                if (t != null) {
                    var reward = q.rewards.get(i);
                    String own = reward.title; back.add(() -> reward.title = own); reward.title = t;
                }
            }
        }
    }

    /**
     * Arrays and objects under a title key count as absent, so a malformed entry leaves the
     * authored text rather than failing.
     */
    private static @Nullable String string(JsonObject words, String key) {
        var e = words.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Unlike string(), a present key always yields a list, even an empty one for an object or an
     * array of non-primitives, and that empty list replaces the authored description.
     */
    private static @Nullable List<String> lines(JsonObject words, String key) {
        var e = words.get(key);
        if (e == null) return null;
        var out = new ArrayList<String>();
        if (e.isJsonPrimitive()) out.add(e.getAsString());
        else if (e instanceof JsonArray a) for (var line : a)
            if (line.isJsonPrimitive()) out.add(line.getAsString());
        return out;
    }

    private BookWords() {}
}
