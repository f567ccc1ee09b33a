package dev.galvimex.slate.quests.server.adv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Merges a generated chapter into the current one: added quests join, removed ones follow,
 * shared ones are updated in place, and anything the owner edited stays theirs.
 * <p>
 * Merging works on the chapters as JSON trees. The base chapter, when given, judges what the
 * owner changed: a field the current chapter no longer matches it on is theirs, and is kept.
 */
final class AdvMerge {

    /** Distance under which two quests count as sitting on top of each other. */
    private static final float TOUCH = 0.6F;

    /** Quest fields that always keep the current chapter's value. */
    private static final Set<String> PLACE = Set.of("x", "y");

    static Chapter merge(@Nullable JsonObject base, Chapter current, Chapter next, AdvAccount account) {

        // The base is copied because quests() removes the quest list from the tree it is given.
        JsonObject b = base == null ? null : base.deepCopy();
        JsonObject c = tree(current);
        JsonObject n = tree(next);

        Map<String, JsonObject> baseQuests = quests(b);
        Map<String, JsonObject> currentQuests = quests(c);
        Map<String, JsonObject> nextQuests = quests(n);

        // Chapter-level fields merge before the quest loop; the quest lists have already been
        // removed from the trees by quests(), so the loop builds them separately.
        JsonObject out = fields(b, c, n, account, "", Set.of());

        // Generated order comes first, then quests only the current chapter has, keeping each id
        // once.
        Set<String> ids = new LinkedHashSet<>(nextQuests.keySet());
        ids.addAll(currentQuests.keySet());

        JsonArray quests = new JsonArray();
        List<JsonObject> added = new ArrayList<>();

        for (String id : ids) {

            JsonObject qb = baseQuests.get(id);
            JsonObject qc = currentQuests.get(id);
            JsonObject qn = nextQuests.get(id);

            if (qc == null) {

                if (qb != null) {

                    // the owner deleted a quest the advancement still gives, and that
                    // removal sticks: every later merge would otherwise bring it back
                    continue;
                }

                quests.add(qn);
                added.add(qn);
                account.added++;
                account.change("+" + id);
                continue;
            }

            if (qn == null) {

                // The equality compares the whole quest tree, so any edit, even to position, keeps
                // the quest.
                if (qb != null && qb.equals(qc)) {

                    // the advancement no longer gives it, and the owner never touched it
                    account.removed++;
                    account.change("-" + id);
                    continue;
                }

                // gone from the advancement, but edited or added by the owner: keep it
                quests.add(qc);
                continue;
            }

            // The x and y positions always stay as the owner placed them.
            quests.add(fields(qb, qc, qn, account, id + ".", PLACE));
        }

        for (JsonObject fresh : added) {

            // The nudging is capped at 64 steps, so a crowded spot can still end with overlapping
            // quests. Each step of 0.75 is more than TOUCH, so one step can clear a single
            // neighbour.
            for (int guard = 0; guard < 64 && taken(quests, fresh); guard++) {

                // nudge a new quest down until it no longer sits on another one
                fresh.addProperty("y", number(fresh, "y") + 0.75F);
            }
        }

        out.add("quests", quests);

        Chapter merged = BookJson.GSON.fromJson(out, Chapter.class);
        // The merged chapter keeps the current chapter's id, whatever the generated one says.
        merged.id = current.id;
        return merged.sanitize();
    }

    static JsonObject tree(Chapter chapter) {

        return JsonParser.parseString(BookJson.GSON.toJson(chapter)).getAsJsonObject();
    }

    private static Map<String, JsonObject> quests(@Nullable JsonObject chapter) {

        Map<String, JsonObject> out = new LinkedHashMap<>();

        if (chapter == null) {

            return out;
        }

        JsonElement list = chapter.remove("quests");

        if (list instanceof JsonArray array) {

            for (JsonElement e : array) {

                if (e.isJsonObject() && e.getAsJsonObject().has("id")) {

                    // The first quest with a given id wins and later duplicates are dropped.
                    // Quests with no id are dropped from the merge altogether.
                    out.putIfAbsent(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
                }
            }
        }

        return out;
    }

    private static float number(JsonObject quest, String key) {

        JsonElement v = quest.get(key);
        // A missing or non-numeric coordinate counts as 0.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsFloat() : 0;
    }

    private static boolean taken(JsonArray quests, JsonObject quest) {

        float x = number(quest, "x");
        float y = number(quest, "y");

        for (JsonElement e : quests) {

            if (e != quest && e.isJsonObject() && Math.abs(number(e.getAsJsonObject(), "x") - x) < TOUCH && Math.abs(number(e.getAsJsonObject(), "y") - y) < TOUCH) {

                return true;
            }
        }

        return false;
    }

    /**
     * One object, field by field. The advancement owns the fields the owner never touched;
     * the owner owns the ones they did.
     */
    private static JsonObject fields(@Nullable JsonObject b, JsonObject c, JsonObject n, AdvAccount account, String where, Set<String> stay) {

        JsonObject out = new JsonObject();
        Set<String> keys = new LinkedHashSet<>(n.keySet());
        keys.addAll(c.keySet());

        for (String key : keys) {

            JsonElement vb = b == null ? null : b.get(key);
            JsonElement vc = c.get(key);
            JsonElement vn = n.get(key);

            if (stay.contains(key)) {

                if (vc != null) {

                    out.add(key, vc);
                }

                continue;
            }

            // Without a base, any difference from the generated value counts as the owner's
            // edit; with one, any change since the base does.
            boolean edited = b == null ? !Objects.equals(vc, vn) : !Objects.equals(vc, vb);

            JsonElement take = edited ? vc : vn;

            // The id is skipped when counting changes. Owner edits are only counted, while
            // generated updates are also listed by their path.
            if (!Objects.equals(vc, vn) && !key.equals("id")) {

                if (edited) {

                    account.edited++;
                }
                else {

                    account.updated++;
                    account.change(where + key);
                }
            }

            // A field missing from the chosen side is left out, so a generated field the owner
            // removed stays removed.
            if (take != null) {

                out.add(key, take);
            }
        }

        return out;
    }

    private AdvMerge() {
    }
}
