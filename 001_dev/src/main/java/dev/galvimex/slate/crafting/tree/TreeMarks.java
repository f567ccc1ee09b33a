/*
 * Holds what is recorded about a tree apart from its recipes: a display name, ordered sets of
 * folded and given paths, and islands that each join two paths and carry an open flag. read builds
 * one from JSON and write adds its non-empty parts back, storing every path as a JSON array of
 * keys through TreePaths. New islands pass TreeRows.refusal first, while read runs its own check
 * against islands it has already accepted. prune drops marks whose paths the given outline no
 * longer has, and rows hands the folded set and islands to TreeRows.flatten.
 */
package dev.galvimex.slate.crafting.tree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * What has been said about a tree apart from how it crafts: its name, islands over stretches of it,
 * the items taken as given and what has been collapsed.
 */
public final class TreeMarks {
    public String name = "";

    /**
     * Linked sets drop duplicate paths and keep insertion order, so the JSON arrays come out in
     * the order the paths were added.
     */
    public final Set<String> folded = new LinkedHashSet<>();
    public final Set<String> given = new LinkedHashSet<>();
    public final List<Island> islands = new ArrayList<>();

    /** Adds an island between [first] and [second], or returns why not. */
    @Nullable
    public TreeRows.Refusal addIsland(TreeOutline outline, String first, String second) {
        // A null refusal means accepted, and only then is the island stored, so the return value
        // is also the success signal.
        var refusal = TreeRows.refusal(outline, islands, first, second);
        if (refusal == null) islands.add(new Island(first, second));
        return refusal;
    }

    /** The island already joining these two rows, if there is one. */
    @Nullable
    public Island island(String first, String second) {
        // A throwaway island is built only so sameEnds can compare it with each stored one; the
        // first match wins.
        var probe = new Island(first, second);
        for (var island : islands) if (island.sameEnds(probe)) return island;
        return null;
    }

    /** Drops anything pointing at something the tree no longer has. */
    public boolean prune(TreeOutline outline) {
        // The |= is not short-circuiting, so all three collections are pruned even after an
        // earlier one dropped something; an island goes if either of its ends is gone.
        var dropped = folded.removeIf(path -> !outline.has(path));
        dropped |= given.removeIf(path -> !outline.has(path));
        dropped |= islands.removeIf(island -> !outline.has(island.a) || !outline.has(island.b));
        return dropped;
    }

    public List<TreeRow> rows(TreeOutline outline) {
        return TreeRows.flatten(outline, folded, islands);
    }

    public void write(JsonObject json) {
        // Empty parts are left out entirely, and read treats a missing key as empty, so writing
        // and reading back gives the same marks.
        if (!name.isEmpty()) json.addProperty("name", name);
        if (!folded.isEmpty()) json.add("folded", paths(folded));
        if (!given.isEmpty()) json.add("given", paths(given));
        if (!islands.isEmpty()) {
            var array = new JsonArray();
            for (var island : islands) {
                var o = new JsonObject();
                o.add("a", path(island.a));
                o.add("b", path(island.b));
                // open is written only when true; read takes a missing flag as false.
                if (island.open) o.addProperty("open", true);
                array.add(o);
            }
            json.add("islands", array);
        }
    }

    public static TreeMarks read(JsonObject json) {
        var marks = new TreeMarks();
        var name = json.get("name");
        // A name that is not a primitive is ignored, leaving the name empty.
        if (name != null && name.isJsonPrimitive()) marks.name = name.getAsString();

        readPaths(json.get("folded"), marks.folded);
        readPaths(json.get("given"), marks.given);

        // Accepted only if it is not the same as or crossing anything already there.
        var islands = json.get("islands");
        if (islands != null && islands.isJsonArray()) {
            for (var el : islands.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                var o = el.getAsJsonObject();
                var a = readPath(o.get("a"));
                var b = readPath(o.get("b"));
                // Islands with an unreadable end, or with both ends on one path, are skipped
                // without notice.
                if (a == null || b == null || a.equals(b)) continue;

                var island = new Island(a, b);
                var open = o.get("open");
                island.open = open != null && open.isJsonPrimitive() && open.getAsBoolean();
                boolean fits = true;
                // The order in the array decides: an island that is SAME as or CROSSING one
                // accepted earlier is dropped, and the earlier one is kept. Unlike addIsland, this
                // check never looks at an outline.
                for (var other : marks.islands) {
                    var relation = island.to(other);
                    if (relation == Island.Relation.SAME || relation == Island.Relation.CROSSING) {
                        fits = false;
                        break;
                    }
                }
                if (fits) marks.islands.add(island);
            }
        }
        return marks;
    }

    private static JsonArray paths(Set<String> paths) {
        var array = new JsonArray();
        for (var path : paths) array.add(path(path));
        return array;
    }

    private static JsonArray path(String path) {
        var array = new JsonArray();
        for (var key : TreePaths.keys(path)) array.add(key);
        return array;
    }

    /**
     * A missing or non-array value leaves the set unchanged; unreadable elements are skipped one
     * by one.
     */
    private static void readPaths(@Nullable JsonElement json, Set<String> into) {
        if (json == null || !json.isJsonArray()) return;
        for (var el : json.getAsJsonArray()) {
            var path = readPath(el);
            if (path != null) into.add(path);
        }
    }

    @Nullable
    private static String readPath(@Nullable JsonElement json) {
        if (json == null || !json.isJsonArray()) return null;
        var keys = new ArrayList<String>();
        for (var key : json.getAsJsonArray()) {
            // One non-primitive key rejects the whole path; any primitive key is taken through
            // getAsString, so the number 3 becomes "3".
            if (!key.isJsonPrimitive()) return null;
            keys.add(key.getAsString());
        }
        return TreePaths.of(keys);
    }
}
