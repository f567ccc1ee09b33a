package dev.galvimex.slate.quests.server.ftb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * <b>FTB edited; what Slate has built survives.</b>
 * <p>
 * A three-way merge of a re-read FTB book into Slate's book, against the
 * book as it was agreed at the last read (the base).
 * </p>
 * <p>
 * Field by field, a value edited in Slate's book since the base is kept;
 * otherwise FTB's value is taken. Chapters and quests are matched by id:
 * new ones from FTB are added; one deleted in Slate's book stays deleted;
 * one gone from FTB is removed unless it was edited in Slate's book, in
 * which case it is kept and a note says so.
 * </p>
 */
final class FtbMerge {

    /** What the merge kept from each side, for the note the import carries. */
    static final class Tally {
        int fieldsKept, fieldsUpdated;
        int questsAdded, questsRemoved, chaptersAdded, chaptersRemoved;
        final List<String> notes = new ArrayList<>();

        /**
         * Fields that are equal in both books are never counted, so a merge with nothing differing
         * reports nothing.
         */
        boolean any() {
            return fieldsKept + fieldsUpdated + questsAdded + questsRemoved
                    + chaptersAdded + chaptersRemoved > 0 || !notes.isEmpty();
        }
    }

    /** Merges FTB's new book into Slate's current one, with the base as the last agreed read. */
    static QuestBook merge(QuestBook base, QuestBook mine, QuestBook theirs, Tally tally) {
        // Chapters are matched by id.
        JsonObject book = fields(head(base), head(mine), head(theirs), tally, "the book");
        // The book's own fields are merged first; chapters are then put in one by one, in FTB's
        // order, with chapters only in Slate's book following.
        QuestBook out = BookJson.GSON.fromJson(book, QuestBook.class);
        Set<String> ids = new LinkedHashSet<>(theirs.chapters.keySet());
        ids.addAll(mine.chapters.keySet());
        for (String id : ids) {
            Chapter b = base.chapter(id);
            Chapter m = mine.chapter(id);
            Chapter t = theirs.chapter(id);
            JsonObject resolved;
            // Ids come from FTB's and Slate's books only, so a chapter that is only in the base is
            // skipped here.
            if (m == null) {
                // Deleted in Slate's book stays deleted; otherwise it is new from FTB.
                if (b != null) {
                    tally.notes.add("the chapter " + id + " was deleted in Slate's book"
                            + " and is not brought back");
                    continue;
                }
                resolved = FtbImport.compactTree(t);
                tally.chaptersAdded++;
            } else if (t == null) {
                // Gone from FTB: removed unless Slate's book edited it.
                if (b != null && FtbImport.compactTree(b).equals(FtbImport.compactTree(m))) {
                    out.chapters.remove(id);
                    tally.chaptersRemoved++;
                    continue;
                }
                if (b != null) {
                    tally.notes.add("the chapter " + id + " is gone from the FTB book;"
                            + " it was edited in Slate's book and is kept");
                }
                resolved = FtbImport.compactTree(m);
            } else {
                resolved = chapter(b == null ? null : FtbImport.compactTree(b),
                        FtbImport.compactTree(m), FtbImport.compactTree(t), id, tally);
            }
            Chapter c = BookJson.GSON.fromJson(resolved, Chapter.class);
            // The id from the map key wins over any id inside the merged JSON.
            c.id = id;
            out.chapters.put(id, c.sanitize());
        }
        return out.sanitize();
    }

    private static JsonObject head(QuestBook book) {
        JsonObject o = BookJson.GSON.toJsonTree(book).getAsJsonObject();
        // The revision is left out so that it never takes part in the merge.
        o.remove("revision");
        return o;
    }

    /** One chapter: its own fields resolved, then its quests, matched by id. */
    private static JsonObject chapter(@Nullable JsonObject b, JsonObject m, JsonObject t,
                                      String id, Tally tally) {
        // The quests are taken out first so that fields() merges only the chapter's own fields;
        // strip removes them from the given objects.
        JsonObject bQuests = strip(b, "quests");
        JsonObject mQuests = strip(m, "quests");
        JsonObject tQuests = strip(t, "quests");

        JsonObject out = fields(b, m, t, tally, id);

        Map<String, JsonObject> bq = byId(bQuests);
        Map<String, JsonObject> mq = byId(mQuests);
        Map<String, JsonObject> tq = byId(tQuests);
        Set<String> ids = new LinkedHashSet<>(tq.keySet());
        ids.addAll(mq.keySet());
        JsonArray quests = new JsonArray();
        for (String qid : ids) {
            JsonObject qb = bq.get(qid);
            JsonObject qm = mq.get(qid);
            JsonObject qt = tq.get(qid);
            String where = id + "/" + qid;
            if (qm == null) {
                if (qb != null) {
                    tally.notes.add("the quest " + where + " was deleted in Slate's book"
                            + " and is not brought back");
                    continue;
                }
                // With no base the quest is always treated as new from FTB.
                quests.add(qt);
                tally.questsAdded++;
            } else if (qt == null) {
                // Comparing whole quests means any edit in Slate's book, however small, keeps the
                // quest.
                if (qb != null && qb.equals(qm)) {
                    // Gone from FTB and not edited in Slate's book: removed.
                    tally.questsRemoved++;
                    continue;
                }
                if (qb != null) {
                    tally.notes.add("the quest " + where + " is gone from the FTB book;"
                            + " it was edited in Slate's book and is kept");
                }
                quests.add(qm);
            } else {
                // In both books: merged field by field.
                quests.add(fields(qb, qm, qt, tally, where));
            }
        }
        // A chapter left with no quests gets no quests field at all.
        if (!quests.isEmpty()) out.add("quests", quests);
        return out;
    }

    /** Takes the field out of the object, returning it in a holder of its own. */
    private static JsonObject strip(@Nullable JsonObject o, String field) {
        JsonObject holder = new JsonObject();
        if (o != null && o.has(field)) holder.add(field, o.remove(field));
        return holder;
    }

    private static Map<String, JsonObject> byId(JsonObject holder) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        JsonElement list = holder.get("quests");
        if (list instanceof JsonArray array) {
            for (JsonElement e : array) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                    // When an id appears twice only the first quest with it is kept; quests
                    // without an id are dropped.
                    out.putIfAbsent(e.getAsJsonObject().get("id").getAsString(),
                            e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /**
     * Three versions of one object, merged field by field: a field Slate's
     * book changed since the base (or, without a base, one that differs from
     * FTB's) keeps Slate's value; otherwise FTB's value is taken.
     */
    private static JsonObject fields(@Nullable JsonObject b, JsonObject m, JsonObject t,
                                     Tally tally, String where) {
        JsonObject out = new JsonObject();
        Set<String> keys = new LinkedHashSet<>(t.keySet());
        keys.addAll(m.keySet());
        for (String key : keys) {
            JsonElement bv = b == null ? null : b.get(key);
            JsonElement mv = m.get(key);
            JsonElement tv = t.get(key);
            // With a base, any change in Slate's book wins, even one FTB also made; without a
            // base, any difference is kept as Slate's.
            boolean keptEdit = b == null ? !Objects.equals(mv, tv) : !Objects.equals(mv, bv);
            JsonElement chosen = keptEdit ? mv : tv;
            // A change to the id field is never counted.
            if (!Objects.equals(mv, tv) && !key.equals("id")) {
                if (keptEdit) tally.fieldsKept++;
                else tally.fieldsUpdated++;
            }
            // A field that is null on the chosen side is left out, so a field deleted in Slate's
            // book stays deleted.
            if (chosen != null) out.add(key, chosen);
        }
        return out;
    }

    private FtbMerge() {}
}
