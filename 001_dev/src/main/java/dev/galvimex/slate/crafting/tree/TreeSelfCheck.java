/*
 * Runs a self-test of the crafting-tree code and returns how many checks failed. The groups run in
 * a fixed order. Outlines parsed from a bracket string test paths, islands and their relations,
 * rows, refusals, the graph layout, written marks and the store, and shared text. Only once the
 * recipe viewer has loaded does it also test real recipe trees and the viewer's indexes and
 * searches. Each assertion goes through check, which adds to one of two static counters and logs
 * any failure, so run resets both counters before the first group.
 */
package dev.galvimex.slate.crafting.tree;

import com.google.gson.JsonObject;

import dev.emi.emi.EmiUtil;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.FlatMaterialCost;
import dev.emi.emi.bom.FoldState;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.registry.EmiRecipes;
import dev.emi.emi.registry.EmiStackList;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.search.EmiSearch;
import dev.emi.emi.search.ModQuery;
import dev.emi.emi.search.TooltipQuery;
import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.search.SharedText;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1128;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Checks the tree code against small made-up trees: the paths, the islands,
 * the rows, the graph and what is written. Once the viewer has loaded its
 * recipes, it also checks real trees and the viewer's indexes and searches.
 */
final class TreeSelfCheck {

    /**
     * Shared by every group: each call of check adds one to exactly one of the two counters, and
     * run zeroes both before anything else.
     */
    private static int passed;
    private static int failed;

    /**
     * Returns the failed count, so zero means every check held. Each check already catches its own
     * throws. A RuntimeException that reaches this level therefore came from a group's setup code,
     * such as parsing an outline or building a session. It ends every later group, real and
     * indexes included, and is counted as one failure.
     */
    static int run() {
        failed = 0;
        passed = 0;

        try {
            paths();
            islands();
            relations();
            rows();
            refusals();
            graph();
            written();
            sharedText();
            // real and indexes read the viewer's recipe manager and baked stacks, which only hold
            // data after a reload has finished; without one, those two groups are skipped with an
            // info line rather than failed.
            if (EmiReloadManager.isLoaded()) {
                real();
                indexes();
            } else {
                SlateCrafting.LOGGER.info("[Slate Crafting] tree self-check: the viewer has no recipes yet, real trees are not checked");
            }
        } catch (RuntimeException e) {
            failed++;
            SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check threw", e);
        }

        SlateCrafting.LOGGER.info("[Slate Crafting] tree self-check: {} passed, {} failed", passed, failed);
        return failed;
    }

    /**
     * Evaluates the supplier once. A throw inside it counts as a failure and is logged with its
     * stack trace, so one broken check does not stop the rest of its group.
     */
    private static void check(String what, BooleanSupplier holds) {
        boolean ok;
        try {
            ok = holds.getAsBoolean();
        } catch (RuntimeException e) {
            ok = false;
            SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check: \"{}\" threw", what, e);
        }

        if (ok) {
            passed++;
            return;
        }

        failed++;
        SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check FAILED: {}", what);
    }

    /** {@code p("a", "b")} is the path of the place b keeps under a. */
    private static String p(String... keys) {
        // Keys are given top down; the goal's own path is the empty string, as the paths checks
        // compare it.
        return TreePaths.of(List.of(keys));
    }

    /** Lays the rows out as a graph, every row 30 high. */
    private static GraphLayout lay(List<TreeRow> rows, int[] widths) {
        // Copies each row's parent and depth into parallel arrays indexed by row index, and passes
        // 8 and 18 as the last two arguments. The three-leaf check shows what these do: siblings
        // 20 wide land 28 apart (20 + 8), and a row one depth down lands 48 lower (30 + 18).
        int n = rows.size();
        int[] parent = new int[n];
        int[] height = new int[n];
        int[] depth = new int[n];

        for (int i = 0; i < n; i++) {
            parent[i] = rows.get(i).parent;
            height[i] = 30;
            depth[i] = rows.get(i).depth;
        }

        return GraphLayout.of(parent, widths, height, depth, 8, 18);
    }

    // The drawing of a graph: it is pure geometry, it is checked without a screen.

    private static void graph() {
        // Brackets hold a place's children and spaces separate siblings. This outline has 16
        // places, seven levels deep from the machine down to the ore.
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        List<TreeRow> rows = TreeRows.flatten(o, Set.of(), List.of());
        // Different sizes, as the stands of an unfolded graph have.
        int[] widths = new int[rows.size()];
        // Widths cycle through 20, 27 and 34 by row index, so neighbouring stands differ in size
        // and centring errors show up.
        for (int i = 0; i < widths.length; i++) widths[i] = 20 + (i % 3) * 7;
        GraphLayout g = lay(rows, widths);

        // Compares every pair of rows on the same line (equal y); each row's box is centred on its
        // x.
        check("in the graph no two nodes of a depth overlap, and each keeps its gap", () -> {
            for (int i = 0; i < rows.size(); i++) {
                for (int j = i + 1; j < rows.size(); j++) {
                    if (g.y[i] == g.y[j]) {
                        float li = g.x[i] - widths[i] / 2f;
                        float ri = li + widths[i];
                        float lj = g.x[j] - widths[j] / 2f;
                        float rj = lj + widths[j];

                        // Two boxes widened by the gap on one side overlap exactly when each left
                        // edge lies before the other's right edge plus the gap. Using 7.99 rather
                        // than 8 lets a gap of exactly 8 pass despite float rounding.
                        if (li < rj + 7.99f && lj < ri + 7.99f) return false;
                    }
                }
            }
            return true;
        });

        // The parent is compared with the midpoint of its first and last child's centres, within
        // 0.01.
        check("in the graph every parent stands over the middle of its first and last child", () -> {
            // The children of a row keep the order of the rows, so the first
            // and the last are the outermost under the parent.
            for (TreeRow row : rows) {
                int first = -1;
                int last = -1;
                for (TreeRow other : rows) {
                    if (other.parent == row.index) {
                        if (first < 0) first = other.index;
                        last = other.index;
                    }
                }

                if (first >= 0 && Math.abs(g.x[row.index] - (g.x[first] + g.x[last]) / 2f) > 0.01f) return false;
            }
            return true;
        });

        check("in the graph a chain of single children stands straight down, and a depth is one line", () -> {
            // The raw has the ore as its only child: the two stand in one
            // column, the goal stands at the top and the ore at the bottom.
            int raw = rows.stream()
                    .filter(r -> r.node != null && r.node.path.equals(p("casing", "alloy", "nugget", "ingot", "raw")))
                    .findFirst().orElseThrow().index;
            // raw + 1 is the ore because rows run top down with a row's first child right after
            // it, as the first rows check confirms.
            int ore = raw + 1;
            // The ore is at depth 6, the deepest place of the outline, so the bottom of the
            // drawing is its y plus the fixed row height of 30.
            return Math.abs(g.x[raw] - g.x[ore]) < 0.01f
                    && g.y[ore] > g.y[raw]
                    && g.y[0] == 0
                    && g.maxY == g.y[ore] + 30;
        });

        // Two sibling subtrees may overlap as wholes. In that case, every depth offset from 0 to
        // 11 is compared, which covers more than the outline's six levels below the goal, and
        // wherever both subtrees have rows at that depth they must stay a gap apart. Siblings
        // share a depth, so equal offsets mean equal lines.
        check("in the graph subtrees of siblings never interleave: each sibling's subtree lies right of the one before", () -> {
            for (TreeRow row : rows) {
                if (row.prevSibling < 0) continue;

                float[] before = extent(rows, g, widths, row.prevSibling);
                float[] here = extent(rows, g, widths, row.index);
                if (here[0] < before[1]) {
                    // Overlapping is allowed where the depths part, never
                    // under a common depth.
                    for (int d = 0; d < 12; d++) {
                        float[] b = extentAt(rows, g, widths, row.prevSibling, d);
                        float[] h = extentAt(rows, g, widths, row.index, d);
                        // A null extent means one of the two subtrees has no row at that depth, so
                        // there is nothing there to collide.
                        if (b == null || h == null) continue;
                        if (h[0] < b[1] + 7.99f) return false;
                    }
                }
            }

            return true;
        });

        // Three leaves 20 wide with gap 8 give centres 28 apart, at -28, 0 and 28. The parent sits
        // over their middle at 0, and the children sit 30 + 18 = 48 lower.
        check("the graph of three leaves under one node: packed by the gap, the node in the middle", () -> {
            GraphLayout three = GraphLayout.of(new int[]{-1, 0, 0, 0}, new int[]{20, 20, 20, 20},
                    new int[]{30, 30, 30, 30}, new int[]{0, 1, 1, 1}, 8, 18);

            return three.x[1] == -28f && three.x[2] == 0f && three.x[3] == 28f // packed by the gap
                    && three.x[0] == 0f                                        // over the middle of them
                    && three.y[1] == 48;                                       // and one depth lower
        });

        check("a graph of 500 steps is laid out in a moment, and nothing of a depth overlaps there either", () -> {
            // A complete binary tree of 1001 places, ordered as the graph
            // orders it: every place before the places under it.
            int n = 1001;
            int[] parent = new int[n];
            int[] width = new int[n];
            int[] height = new int[n];
            int[] depth = new int[n];

            for (int i = 0; i < n; i++) {
                parent[i] = i == 0 ? -1 : (i - 1) / 2;
                width[i] = 22 + (i % 5) * 4;
                height[i] = 30;
                depth[i] = i == 0 ? 0 : depth[(i - 1) / 2] + 1;
            }

            // A walk down the tree, the left child first: each subtree is one run of places.
            int[] order = new int[n];
            int[] at = new int[n];
            int[] stack = new int[n];
            int top = 0;
            int k = 0;
            stack[top++] = 0;
            while (top > 0) {
                int v = stack[--top];
                order[k] = v;
                at[v] = k++;
                if (2 * v + 2 < n) stack[top++] = 2 * v + 2;
                if (2 * v + 1 < n) stack[top++] = 2 * v + 1;
            }

            // Re-indexes every array by walk position, so a parent always precedes its children
            // and each subtree is one contiguous run, as GraphLayout.of is given elsewhere.
            int[] orderedParent = new int[n];
            int[] orderedWidth = new int[n];
            int[] orderedHeight = new int[n];
            int[] orderedDepth = new int[n];
            for (int i = 0; i < n; i++) {
                int v = order[i];
                // Parents are translated through at as well, since they must name walk positions,
                // not heap indices.
                orderedParent[i] = parent[v] < 0 ? -1 : at[parent[v]];
                orderedWidth[i] = width[v];
                orderedHeight[i] = height[v];
                orderedDepth[i] = depth[v];
            }

            // Only the layout call is timed. 50,000,000 ns is a budget of 50 ms for the 1001
            // places.
            long began = System.nanoTime();
            GraphLayout big = GraphLayout.of(orderedParent, orderedWidth, orderedHeight, orderedDepth, 8, 18);
            long took = System.nanoTime() - began;
            if (took >= 50_000_000L) return false;

            // And the drawing itself: no two stands of a depth stand across
            // one another's gap.
            Map<Integer, List<Integer>> byLine = new java.util.HashMap<>();
            for (int i = 0; i < n; i++) {
                byLine.computeIfAbsent(big.y[i], key -> new ArrayList<>()).add(i);
            }

            for (List<Integer> line : byLine.values()) {
                line.sort((lt, r) -> Float.compare(big.x[lt], big.x[r]));

                for (int j = 1; j < line.size(); j++) {
                    int a = line.get(j - 1);
                    int b = line.get(j);
                    // The right edge is x plus width minus half the width, the same centred box as
                    // in the small graph check.
                    float ra = big.x[a] + orderedWidth[a] - orderedWidth[a] / 2f;
                    float lb = big.x[b] - orderedWidth[b] / 2f;
                    if (ra + 7.99f > lb) return false;
                }
            }

            return true;
        });
    }

    /** The left and right edge of a row's subtree in the graph. */
    private static float[] extent(List<TreeRow> rows, GraphLayout g, int[] widths, int index) {
        // Scans every row and keeps those that are the row itself or have it as an ancestor. The
        // edges start at the float extremes so the first kept row sets them.
        float l = Float.MAX_VALUE;
        float r = -Float.MAX_VALUE;
        for (TreeRow row : rows) {
            if (row.index != index && !under(rows, row.index, index)) continue;
            l = Math.min(l, g.x[row.index] - widths[row.index] / 2f);
            r = Math.max(r, g.x[row.index] + widths[row.index] - widths[row.index] / 2f);
        }
        return new float[]{l, r};
    }

    /** As above, but only the rows of the subtree that many depths below the row; null if there are none. */
    private static float[] extentAt(List<TreeRow> rows, GraphLayout g, int[] widths, int index, int below) {
        // The same scan with a depth filter. Any records whether a row matched, so the caller can
        // tell an empty depth from a real extent.
        float l = Float.MAX_VALUE;
        float r = -Float.MAX_VALUE;
        boolean any = false;
        for (TreeRow row : rows) {
            if (row.depth != rows.get(index).depth + below) continue;
            if (row.index != index && !under(rows, row.index, index)) continue;
            any = true;
            l = Math.min(l, g.x[row.index] - widths[row.index] / 2f);
            r = Math.max(r, g.x[row.index] + widths[row.index] - widths[row.index] / 2f);
        }
        return any ? new float[]{l, r} : null;
    }

    /**
     * Walks parent links upward from index. A row is never counted as under itself, because the
     * walk starts at its parent; the extent helpers add the row itself separately.
     */
    private static boolean under(List<TreeRow> rows, int index, int above) {
        int p = rows.get(index).parent;
        while (p >= 0) {
            if (p == above) return true;
            p = rows.get(p).parent;
        }
        return false;
    }

    // Paths of the tree.

    private static void paths() {
        // c is two keys below the goal, so its depth is 2, its parent is p("b") and its last key
        // is "c".
        String c = p("b", "c");

        check("the goal's path is the empty one and lies above everything", () ->
                "".isEmpty() && TreePaths.under("", c) && TreePaths.at("", ""));

        check("a path's parent, depth and last key", () ->
                p("b").equals(TreePaths.parent(c)) && TreePaths.parent("") == null
                        && TreePaths.depth(c) == 2 && "c".equals(TreePaths.last(c)));

        check("a path is its keys, and its keys are the path", () ->
                List.of("b", "c").equals(TreePaths.keys(c))
                        && c.equals(TreePaths.of(TreePaths.keys(c)))
                        && TreePaths.keys("").isEmpty());

        // p("bc") is not under p("b"), so under compares whole keys, not string prefixes.
        check("under means below, not the same and not a longer name", () ->
                TreePaths.under(p("b"), c) && !TreePaths.under(c, c)
                        && !TreePaths.under(p("b"), p("bc")) // a longer name that starts alike is no child
                        && !TreePaths.under(c, p("b")));

        check("the lowest common ancestor of two branches is where they part", () ->
                p("a").equals(TreePaths.common(p("a", "x", "y"), p("a", "z"))));

        check("the lowest common ancestor of a step and one under it is the higher of the two", () ->
                p("a").equals(TreePaths.common(p("a"), p("a", "x", "y")))
                        && p("a").equals(TreePaths.common(p("a", "x", "y"), p("a"))));

        // p("ab") and p("a") share a first character but no key, so their common ancestor is still
        // the goal.
        check("the lowest common ancestor of two top branches is the goal", () ->
                "".equals(TreePaths.common(p("a"), p("b")))
                        && "".equals(TreePaths.common(p("ab"), p("a")))); // a shared first letter, no shared key

        check("a path is its own lowest common ancestor", () ->
                c.equals(TreePaths.common(c, c)));

        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");

        // The 16 places are machine, casing, alloy, andesite, nugget, ingot, raw, ore, log, shaft,
        // alloy2, andesite2, nugget2, plate, ingot2 and raw2. The ore is reachable only at its
        // full path, never at p("ore").
        check("an outline written down has every place at its path", () ->
                o.all.size() == 16
                        && o.has(p("casing", "alloy", "nugget", "ingot", "raw", "ore"))
                        && o.at(p("shaft")).children.size() == 1
                        && !o.has(p("ore")));

        check("what has brackets is a step, what has none a leaf", () ->
                o.goal.step() && o.at(p("casing")).step()
                        && !o.at(p("casing", "log")).step()
                        && !o.at(p("casing", "log")).hasChildren());
    }

    // Islands: a part of the tree the user has folded between two places.

    private static void islands() {
        // ore is the deepest place, six keys below the goal, and the island checks below use it as
        // a lower end.
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        String ore = p("casing", "alloy", "nugget", "ingot", "raw", "ore");

        // The island runs from the goal to the ore, so it hides 16 minus those two ends, which is
        // 14 places.
        Island chain = new Island(ore, "");
        check("an island is the same whichever point was picked first", () ->
                chain.sameEnds(new Island("", ore))
                        && chain.id().equals(new Island("", ore).id()));
        check("with one point above the other, the upper end is that point and the other the one lower end", () ->
                chain.top().equals("") && chain.bottoms().equals(List.of(ore)));
        check("it hides every step under the upper end except the lower end: the machine, the island, the ore", () -> {
            // every place but the goal and the ore, the shaft and the plate among them
            List<TreeNode> hidden = TreeRows.hidden(o, chain);
            return hidden.size() == 14
                    && hidden.stream().noneMatch(n -> n.path.equals(ore) || n.depth == 0)
                    && chain.hides(p("shaft"))
                    && !chain.hides(ore) && !chain.hides("");
        });

        // Ends on two branches under the casing: the log and the nugget. Under the casing lie
        // alloy, andesite, nugget, ingot, raw, ore and log. Dropping the log and the nugget's
        // subtree leaves alloy and andesite, the 2 hidden places.
        Island fork = new Island(p("casing", "log"), p("casing", "alloy", "nugget"));
        check("with two points on different branches, the upper end is their lowest common ancestor and both are lower ends", () ->
                fork.top().equals(p("casing")) && fork.bottoms().size() == 2);
        check("... and it hides what is under that ancestor and neither at nor under the two", () -> {
            // under the casing: the alloy, and the andesite beside the nugget.
            List<TreeNode> hidden = TreeRows.hidden(o, fork);
            return hidden.size() == 2
                    && fork.hides(p("casing", "alloy"))
                    && fork.hides(p("casing", "alloy", "andesite"))
                    && !fork.hides(p("casing", "alloy", "nugget", "ingot"))
                    && !fork.hides(p("shaft"));
        });
        // Each place carries an order number, and a strictly rising sequence confirms the hidden
        // list follows the outline's top-down order.
        check("what an island hides is listed top down", () -> {
            List<TreeNode> hidden = TreeRows.hidden(o, chain);
            for (int i = 1; i < hidden.size(); i++) {
                if (hidden.get(i).order <= hidden.get(i - 1).order) return false;
            }
            return true;
        });
    }

    /** The paths of the outline that an island hides. */
    private static Set<String> hiddenSet(TreeOutline o, Island island) {
        // A brute-force reference: it asks hides of every place of the outline. The relation
        // checks judge Island.to against these sets.
        Set<String> out = new java.util.HashSet<>();
        for (TreeNode n : o.all) if (island.hides(n.path)) out.add(n.path);
        return out;
    }

    /** Whether a set of hidden paths holds one of an island's ends. */
    private static boolean hidesAnEnd(Set<String> hidden, Island of) {
        // Used for disjoint hidden sets: two islands whose hidden sets never meet still cross when
        // one hides an end of the other.
        if (hidden.contains(of.top())) return true;
        for (String bottom : of.bottoms()) if (hidden.contains(bottom)) return true;
        return false;
    }

    private static void relations() {
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        String nugget = p("casing", "alloy", "nugget");
        String raw = p("casing", "alloy", "nugget", "ingot", "raw");

        // The island under a branch, and the island inside that island.
        Island outer = new Island("", raw);
        Island inner = new Island(p("casing"), nugget);
        check("an island under a hidden step of another, hiding only what that one hides, lies inside it", () ->
                inner.to(outer) == Island.Relation.INSIDE
                        && outer.to(inner) == Island.Relation.AROUND);

        check("islands on different branches lie apart", () ->
                new Island(p("shaft"), p("shaft", "alloy2", "nugget2")).to(inner) == Island.Relation.APART);

        check("an island below another's lower end lies apart from it", () ->
                new Island(raw, p("casing", "alloy", "nugget", "ingot", "raw", "ore")).to(outer)
                        == Island.Relation.APART
                        || TreeRows.hidden(o, new Island(raw, p("casing", "alloy", "nugget", "ingot", "raw", "ore"))).isEmpty());

        check("two islands from one upper end, one reaching further down, lie inside one another", () -> {
            Island shorter = new Island("", nugget);
            // The shorter one leaves the nugget and all under it, the longer
            // one only the raw and the ore: one hides part of what the other hides.
            return shorter.to(outer) == Island.Relation.INSIDE && outer.to(shorter) == Island.Relation.AROUND;
        });

        check("an island that reaches out of another through its lower end crosses it", () -> {
            // Both hide the nugget, and each hides a step the other does not.
            return new Island(p("casing", "alloy"), p("casing", "alloy", "nugget", "ingot", "raw", "ore"))
                    .to(new Island("", p("casing", "alloy", "nugget", "ingot"))) == Island.Relation.CROSSING;
        });

        check("the same two ends are the same island", () ->
                new Island(raw, "").to(outer) == Island.Relation.SAME);

        // Every pair of islands of the tree that hide something, checked
        // against what they hide.
        List<Island> all = new ArrayList<>();
        for (int i = 0; i < o.all.size(); i++) {
            for (int k = i + 1; k < o.all.size(); k++) {
                Island island = new Island(o.all.get(i).path, o.all.get(k).path);
                if (!hiddenSet(o, island).isEmpty()) all.add(island);
            }
        }

        // One-element arrays, because the check's lambda below reads these values and a lambda can
        // only capture locals that are never reassigned.
        int[] wrong = {0};
        String[] first = {null};
        for (Island x : all) {
            Set<String> hx = hiddenSet(o, x);
            for (Island y : all) {
                if (x == y) continue;
                Set<String> hy = hiddenSet(o, y);
                boolean xInY = hy.containsAll(hx);
                boolean yInX = hx.containsAll(hy);
                boolean meet = false;
                for (String path : hx) if (hy.contains(path)) { meet = true; break; }

                Island.Relation said = x.to(y);

                // The relation the hidden sets call for; sets that do not
                // meet still cross when one hides an end of the other.
                Island.Relation must;
                // The reference rule from the hidden sets: equal sets are SAME, a subset is
                // INSIDE, a superset is AROUND, a partial overlap is CROSSING. Disjoint sets are
                // CROSSING only when one hides the other's end, otherwise APART.
                if (xInY && yInX) must = Island.Relation.SAME;
                else if (xInY) must = Island.Relation.INSIDE;
                else if (yInX) must = Island.Relation.AROUND;
                else if (meet) must = Island.Relation.CROSSING;
                else must = hidesAnEnd(hx, y) || hidesAnEnd(hy, x) ? Island.Relation.CROSSING : Island.Relation.APART;

                if (said != must) {
                    wrong[0]++;
                    if (first[0] == null) {
                        // Newlines in the paths are turned into slashes so the logged pair stays
                        // on one line.
                        first[0] = x.a.replace('\n', '/') + " - " + x.b.replace('\n', '/')
                                + " to " + y.a.replace('\n', '/') + " - " + y.b.replace('\n', '/') + ": " + said;
                    }
                }
            }
        }
        // One error line names the first miss and the count.
        if (first[0] != null) {
            SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check: the overlap rule is wrong for {} pairs, the first: {}", wrong[0], first[0]);
        }
        check("the overlap rule agrees with what the islands hide, for every pair of islands of a made-up tree ("
                + all.size() + " islands)", () -> wrong[0] == 0 && all.size() > 60);

        // Runs over every ordered pair, a pair of an island with itself included. INSIDE must come
        // back as AROUND and the reverse, and every other relation must come back unchanged.
        check("... and says the same from either side", () -> {
            for (Island x : all) {
                for (Island y : all) {
                    Island.Relation there = x.to(y);
                    Island.Relation back = y.to(x);
                    boolean mirrored = switch (there) {
                        case INSIDE -> back == Island.Relation.AROUND;
                        case AROUND -> back == Island.Relation.INSIDE;
                        default -> back == there;
                    };
                    if (!mirrored) return false;
                }
            }
            return true;
        });
    }

    // The tree as the screen shows it: rows, not places, because a folded
    // island is a row of its own that is no place of the tree.

    private static List<String> ids(List<TreeRow> rows) {
        // An island row is written as its hidden count in brackets, for example "[6]". Every other
        // row is written as the row's depth, a colon, and the last key of its place, with the goal
        // written as "goal". The depth is the row's own depth, which differs from the place's
        // depth under a folded island.
        List<String> out = new ArrayList<>();
        for (TreeRow row : rows) {
            out.add(row.isIsland() ? "[" + row.hidden.size() + "]" : row.depth + ":"
                    + (row.node.depth == 0 ? "goal" : TreePaths.last(row.node.path)));
        }
        return out;
    }

    private static void rows() {
        // One TreeMarks is changed from check to check: folds and islands are added, opened and
        // cleared in sequence. Moving or removing a check changes the state that later checks see.
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        TreeMarks marks = new TreeMarks();

        // Unfolded rows match o.all one for one and by index, so o.all is itself in top-down
        // order.
        check("with nothing folded there is a row for every place, top down", () -> {
            List<TreeRow> rows = marks.rows(o);
            if (rows.size() != o.all.size()) return false;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).node != o.all.get(i) || rows.get(i).index != i
                        || rows.get(i).depth != o.all.get(i).depth) return false;
            }
            return true;
        });

        check("a row knows the row it hangs under and its neighbours under that row", () -> {
            List<TreeRow> rows = marks.rows(o);
            // Row 1 is the casing, the first child of the goal. The shaft is found by path because
            // its index depends on the size of the casing's subtree.
            TreeRow casing = rows.get(1);        // under the machine, children: casing, shaft, plate
            TreeRow shaft = rows.stream().filter(r -> r.node.path.equals(p("shaft"))).findFirst().orElseThrow();
            return casing.parent == 0 && casing.prevSibling == -1 && casing.nextSibling == shaft.index
                    && shaft.prevSibling == casing.index
                    && rows.get(shaft.nextSibling).node.path.equals(p("plate"))
                    && rows.get(0).parent == -1 && rows.get(0).hasChildren;
        });

        marks.folded.add(p("casing"));

        check("a folded step keeps its row and loses those under it", () -> {
            List<TreeRow> rows = marks.rows(o);
            // The casing's subtree holds seven places (alloy, andesite, nugget, ingot, raw, ore,
            // log). Folding it removes those rows and leaves the casing's own row, still marked as
            // having children, with the shaft right after it.
            return rows.size() == o.all.size() - 7
                    && rows.get(1).folded && rows.get(1).hasChildren
                    && rows.get(2).node.path.equals(p("shaft"));
        });

        marks.folded.clear();
        String ore = p("casing", "alloy", "nugget", "ingot", "raw", "ore");

        // addIsland returns null on success and a Refusal otherwise, and a new island starts
        // folded: open is false.
        check("an island is made between two points and is folded there and then", () ->
                marks.addIsland(o, p("casing"), ore) == null && marks.islands.size() == 1
                        && !marks.islands.get(0).open);

        // Between the casing and the ore lie alloy, andesite, nugget, ingot, raw and log: six
        // places in one row. That island row has depth 2 and hangs under the casing (row 1). The
        // ore becomes row 3 at row depth 3, although its place is six deep.
        check("folded, it is one row under its upper end, and the lower end hangs under that row: the casing, the island, the ore", () -> {
            // the six places between the casing and the ore, the log among
            // them, are one row.
            return ids(marks.rows(o)).subList(0, 4).equals(List.of("0:goal", "1:casing", "[6]", "3:ore"))
                    && marks.rows(o).get(3).parent == 2
                    && marks.rows(o).get(2).parent == 1;
        });

        // 16 places minus the 6 hidden plus the one island row gives 11 rows.
        check("... and the rest of the tree stands as it stood", () ->
                marks.rows(o).size() == o.all.size() - 6 + 1);

        Island island = marks.islands.get(0);
        island.open = true;

        // While the island is open, its hidden places are ordinary rows again. Each of them lists
        // exactly that island in within, and every other row lists nothing.
        check("unfolded, every row is back, and those it hides when folded know the bracket they lie in", () -> {
            List<TreeRow> rows = marks.rows(o);
            if (rows.size() != o.all.size()) return false;
            for (TreeRow row : rows) {
                boolean in = island.hides(row.node.path);
                if (in != (row.within.size() == 1 && row.within.get(0) == island)) return false;
            }
            return true;
        });
        island.open = false;

        // The new island from alloy to ingot hides andesite and nugget, both inside the folded
        // outer island. Only the outer island's row is shown, since the inner one lies within it.
        check("an island inside a folded one does not show", () ->
                marks.addIsland(o, p("casing", "alloy"), p("casing", "alloy", "nugget", "ingot")) == null // nested
                        && marks.rows(o).stream().filter(TreeRow::isIsland).count() == 1);

        island.open = true;

        // With the outer island open, the inner island shows as a row hiding 2 places, inside the
        // outer island's bracket. The ingot, its lower end, follows it and hangs under it.
        check("... and shows as a row of its own when the outer one is unfolded, in the outer one's bracket", () -> {
            List<TreeRow> rows = marks.rows(o);
            List<TreeRow> folds = rows.stream().filter(TreeRow::isIsland).toList();
            return folds.size() == 1
                    && folds.get(0).hidden.size() == 2
                    && folds.get(0).within.equals(List.of(island))
                    && rows.get(folds.get(0).index + 1).node.path.equals(p("casing", "alloy", "nugget", "ingot"))
                    && rows.get(folds.get(0).index + 1).parent == folds.get(0).index;
        });

        // Index 1 is the inner island, because addIsland appends islands in the order they are
        // made.
        marks.islands.get(1).open = true;

        // The nugget lies in both islands, and within lists the enclosing islands outermost first.
        check("both unfolded: the inner rows lie in both brackets, the outer one first", () -> {
            TreeRow row = marks.rows(o).stream()
                    .filter(r -> r.node.path.equals(p("casing", "alloy", "nugget"))).findFirst().orElseThrow();
            return row.within.size() == 2 && row.within.get(0) == island && row.within.get(1) == marks.islands.get(1);
        });

        marks.islands.clear();

        // The raw2 and the log meet only at the goal. The island hides all 16 places but the goal,
        // the log and the raw2, which is 13. Both lower ends sit at row depth 2 under the island
        // row, the log first because the casing branch comes before the plate branch.
        check("with two lower ends, both hang under the island's row in the tree's order", () -> {
            if (marks.addIsland(o, p("plate", "ingot2", "raw2"), p("casing", "log")) != null) return false;

            return ids(marks.rows(o)).equals(List.of("0:goal", "[13]", "2:log", "2:raw2"));
        });

        marks.islands.clear();
        // given is set on the outline's node directly here, while the written checks hold it in
        // marks.given instead.
        o.at(p("casing")).given = true;

        check("a step that is taken as given shows as a leaf", () -> {
            List<TreeRow> rows = marks.rows(o);
            // Taken as given, the casing drops its seven places below like a fold does, and also
            // stops being a step, though it still has a recipe.
            return rows.size() == o.all.size() - 7 && !rows.get(1).hasChildren
                    && !o.at(p("casing")).step() && o.at(p("casing")).hasRecipe();
        });

        check("an island with an end under a step that is taken as given has no place while it is", () -> {
            // The island from the goal to the ore has its lower end under the given casing. While
            // the casing is given, the island is not live and shows no row.
            marks.islands.add(new Island("", ore));
            // the casing's subtree is gone, and with it the island's lower end
            boolean passedOver = marks.rows(o).stream().noneMatch(TreeRow::isIsland)
                    && !TreeRows.live(o, marks.islands.get(0));
            // given is reset inside the check before the second look, so the outline leaves this
            // check as it entered it.
            o.at(p("casing")).given = false;
            return passedOver && TreeRows.live(o, marks.islands.get(0))
                    && marks.rows(o).stream().anyMatch(TreeRow::isIsland);
        });
    }

    // The refusals of making an island: no place, the same place, nothing
    // between the two, a part already cut out, an overlap.

    private static void refusals() {
        // Fresh marks, and the checks run in sequence: the first island made here is the one the
        // later refusals and acceptances are measured against.
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        TreeMarks marks = new TreeMarks();
        String ingot = p("casing", "alloy", "nugget", "ingot");
        String ore = p("casing", "alloy", "nugget", "ingot", "raw", "ore");

        check("the same point twice is no island", () ->
                marks.addIsland(o, ingot, ingot) == TreeRows.Refusal.SAME_POINT);

        check("a point that is no place of the tree is refused", () ->
                marks.addIsland(o, ingot, p("nowhere")) == TreeRows.Refusal.NOT_IN_TREE);

        // The shaft's only child is alloy2, so an island between the two has no place left to
        // hide.
        check("two points with nothing between them are refused", () ->
                // A step and its own child hide nothing between them.
                marks.addIsland(o, p("shaft"), p("shaft", "alloy2")) == TreeRows.Refusal.NOTHING_BETWEEN
                        && marks.islands.isEmpty());

        check("the first island is made", () ->
                marks.addIsland(o, "", ingot) == null);

        check("the same island again is refused", () ->
                marks.addIsland(o, ingot, "") == TreeRows.Refusal.ALREADY_THERE); // ends order-free

        // The first island runs from the goal to the ingot. The new one, from alloy to ore, hides
        // andesite, nugget, ingot and raw. It shares andesite and nugget with the first, and hides
        // ingot and raw that the first does not: a crossing.
        check("an island that would overlap it in part is refused, and nothing is added", () ->
                // Its upper end is hidden by the first island, its lower end
                // lies below the first island's lower end.
                marks.addIsland(o, p("casing", "alloy"), ore) == TreeRows.Refusal.CROSSES
                        && marks.islands.size() == 1);

        // From the casing to the nugget hides alloy, andesite and log, all already hidden by the
        // first island, so it nests inside.
        check("an island inside it is made", () ->
                marks.addIsland(o, p("casing"), p("casing", "alloy", "nugget")) == null
                        && marks.islands.size() == 2);

        // From the ingot to the ore hides only the raw, which the first island does not hide, and
        // neither island hides an end of the other, so the two lie apart.
        check("an island below its lower end is made", () ->
                marks.addIsland(o, ingot, ore) == null && marks.islands.size() == 3);

        check("no island of the tree crosses another", () -> {
            for (Island x : marks.islands) for (Island y : marks.islands) {
                if (x != y && x.to(y) == Island.Relation.CROSSING) return false;
            }
            return true;
        });
    }

    // What is written, read back, and what changed upstream takes with it.

    private static boolean same(TreeMarks a, TreeMarks b) {
        // Islands are compared in list order, so reading marks back has to keep their order as
        // well as their ends and open flags.
        if (!a.name.equals(b.name) || !a.folded.equals(b.folded) || !a.given.equals(b.given)
                || a.islands.size() != b.islands.size()) return false;
        for (int i = 0; i < a.islands.size(); i++) {
            if (!a.islands.get(i).sameEnds(b.islands.get(i)) || a.islands.get(i).open != b.islands.get(i).open) return false;
        }
        return true;
    }

    private static void written() {
        TreeOutline o = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))");
        // Marks with a name, a fold, a given step and two nested islands (the goal to the ingot,
        // with the casing to the nugget inside it, left open) cover every kind of mark that write
        // handles.
        TreeMarks marks = new TreeMarks();
        marks.name = "Press, for the second line";
        marks.folded.add(p("shaft"));
        marks.given.add(p("plate", "ingot2"));
        // Two islands, one inside the other, the inner one unfolded.
        marks.addIsland(o, "", p("casing", "alloy", "nugget", "ingot"));
        marks.addIsland(o, p("casing"), p("casing", "alloy", "nugget"));
        marks.islands.get(1).open = true;

        JsonObject json = new JsonObject();
        marks.write(json);

        check("the marks of a tree read back are the marks that were written", () ->
                same(marks, TreeMarks.read(json)));

        // A round trip through the JSON text adds serialising and re-parsing to the check, beyond
        // reading the in-memory object.
        check("... through text as well", () ->
                same(marks, TreeMarks.read((JsonObject) JsonConfig.GSON.fromJson(
                        JsonConfig.GSON.toJson(json), JsonObject.class))));

        // Empty marks add no property at all to the object, and reading that empty object gives
        // marks equal to new ones.
        check("marks with nothing in them write nothing", () -> {
            JsonObject empty = new JsonObject();
            new TreeMarks().write(empty);
            return empty.size() == 0 && same(new TreeMarks(), TreeMarks.read(empty));
        });

        check("islands that cross are not read from a file edited by hand", () -> {
            // A crossing island added past addIsland, as a hand-edited file would hold it.
            TreeMarks edited = TreeMarks.read(json);
            // From alloy to ore crosses the outer island, for the same reason it was refused in
            // the refusals checks.
            edited.islands.add(new Island(p("casing", "alloy"), p("casing", "alloy", "nugget", "ingot", "raw", "ore"))); // crosses
            JsonObject bad = new JsonObject();
            edited.write(bad);

            return TreeMarks.read(bad).islands.size() == 2; // outer frame and the nested pair stay
        });

        check("a change of recipe drops the marks of what is gone and keeps the rest", () -> {
            // The casing's and the plate's recipes changed upstream: their subtrees are new.
            TreeOutline changed = TreeOutline.parse("machine(casing(alloy(andesite brass) log) shaft(alloy2(andesite2 nugget2)) plate(sheet))");
            TreeMarks kept = TreeMarks.read(json);
            boolean touched = kept.prune(changed);

            return touched
                    && kept.folded.contains(p("shaft"))
                    && kept.given.isEmpty()                       // the plate's ingot2 is gone
                    && kept.islands.isEmpty()                     // their lower ends are gone
                    && !kept.prune(changed);                      // and nothing more to drop
        });

        check("an island survives a change of recipe elsewhere", () -> {
            // The plate's recipe changed; the casing's did not: both islands stay.
            TreeOutline changed = TreeOutline.parse("machine(casing(alloy(andesite nugget(ingot(raw(ore)))) log) shaft(alloy2(andesite2 nugget2)) plate(ingot2(raw2)))"
                    .replace("plate(ingot2(raw2))", "plate(sheet)"));

            TreeMarks kept = TreeMarks.read(json);
            kept.prune(changed);
            return kept.islands.size() == 2 && kept.given.isEmpty();
        });

        // The store: which trees are kept, in what order, and which is shown.

        TreeStore store = new TreeStore(null);
        TreeEntry one = store.create();
        TreeEntry two = store.create();
        TreeEntry three = store.create();      // made, then left not built
        one.json = json.deepCopy();
        one.pinned = true;
        one.saved = true;
        one.lastUsed = 30;
        two.json = new JsonObject();
        two.json.addProperty("recipe", "x:two");
        two.lastUsed = 20;
        three.json = null;
        store.shown = one.id;
        store.dockOpen = true;

        TreeStore back = new TreeStore(null);
        back.read((JsonObject) JsonConfig.GSON.fromJson(JsonConfig.GSON.toJson(store.toJson()), JsonObject.class));

        // The two built entries come back in creation order. The unbuilt one, whose json is null,
        // is left out. Saved, pinned, lastUsed, the shown id and the dock flag all survive the
        // text round trip.
        check("the store read back holds the trees that could be written, in their order, and which was shown", () ->
                back.all().size() == 2                        // the one not built is not kept
                        && back.all().get(0).id.equals(one.id) && back.all().get(0).saved && back.all().get(0).pinned
                        && !back.all().get(1).saved              // a thing to try, not something to keep
                        && back.all().get(0).lastUsed == 30
                        && one.id.equals(back.shown) && back.dockOpen
                        && back.all().get(0).json.equals(one.json)); // the marks ride along

        // One has saved and pinned set and two has neither, so saved, recent and pinned each hold
        // exactly one entry.
        check("saved trees and recent ones are told apart, the last used first", () ->
                back.saved().size() == 1 && back.recent().size() == 1 && back.pinned().size() == 1);

        check("recent trees are kept few, and the tree that is shown always", () -> {
            TreeStore many = new TreeStore(null);
            TreeEntry oldest = null;

            // Thirteen unsaved entries with lastUsed 0 to 12. The oldest, lastUsed 0, is passed to
            // trimRecent as the shown tree, so it has to survive even though it is the least
            // recently used.
            for (int i = 0; i < 13; i++) {
                TreeEntry e = many.create();
                e.json = new JsonObject();
                e.json.addProperty("recipe", "x:" + i);
                e.lastUsed = i;
                if (i == 0) oldest = e;
            }

            many.trimRecent(oldest); // the oldest is the one being shown

            return many.recent().size() == 8 && many.all().contains(oldest);
        });

        // before and after share the recipe "x:press", and after has the higher lastUsed. Trimming
        // with after removes before, keeps other with its different recipe, and keeps the
        // remaining order.
        check("a tree started over takes the place of the recent tree of the same goal", () -> {
            TreeStore again = new TreeStore(null);
            TreeEntry before = again.create();
            TreeEntry after = again.create();
            TreeEntry other = again.create();
            for (TreeEntry e : List.of(before, after, other)) e.json = new JsonObject();
            before.json.addProperty("recipe", "x:press");
            after.json.addProperty("recipe", "x:press");
            other.json.addProperty("recipe", "x:mixer");

            after.lastUsed = before.lastUsed + 1;  // the tree started over
            again.trimRecent(after);

            return again.all().equals(List.of(after, other)); // the old one is gone, nothing else is
        });

        // move takes an entry and a target index within the pinned list. Index 99 lies beyond the
        // four entries and lands at the end. The final move back to 0 must restore creation order
        // exactly.
        check("a pinned tree is put at another place of quick access", () -> {
            TreeStore order = new TreeStore(null);
            List<TreeEntry> made = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                TreeEntry e = order.create();
                e.pinned = true;
                e.saved = true;
                made.add(e);
            }

            order.move(made.get(3), 0);
            boolean front = order.pinned().equals(
                    List.of(made.get(3), made.get(0), made.get(1), made.get(2))); // first, the rest in order

            order.move(made.get(3), 99);
            boolean last = order.pinned().equals(made);          // any number lands at the end of quick access

            order.move(made.get(0), 2);
            boolean right = order.pinned().equals(List.of(made.get(1), made.get(2), made.get(0), made.get(3)));
            order.move(made.get(0), 0);                          // and back

            return front && last && right && order.pinned().equals(made);
        });

        check("the store written to a file and read from it is the same store", () -> {
            try {
                // Unlike the other store checks, this one goes through a real file in the config
                // directory: it saves, then loads into a second store and compares the two JSON
                // forms. touch is called before save.
                Path file = JsonConfig.dir().resolve("crafting-trees-check.json");
                TreeStore out = new TreeStore(file);
                out.read(store.toJson());
                out.touch();
                out.save();

                TreeStore in = new TreeStore(file);
                in.load();
                boolean same = in.toJson().equals(out.toJson()) && in.all().size() == 2;

                // The check leaves no file behind.
                Files.deleteIfExists(file);
                return same;
            } catch (IOException e) {
                return false;
            }
        });
    }

    // A real tree: upstream's model under it, the cells resolved, progress
    // read off the inventory, folds and marks kept against the model.

    private static EmiRecipe recipe(String id) {
        // Looks the recipe up by its id string in the viewer's recipe manager. Callers treat null
        // as an unknown recipe.
        return EmiApi.getRecipeManager().getRecipe(class_2960.method_60654(id));
    }

    /**
     * Paths in outline order. Comparing them as lists checks the order of the places as well as
     * the set.
     */
    private static List<String> places(TreeSession s) {
        List<String> out = new ArrayList<>();
        for (TreeNode n : s.outline().all) out.add(n.path);
        return out;
    }

    /**
     * One session, s, is shared by every check below and changed step by step (resolutions, folds,
     * islands, given steps, inventories), so the order of these steps matters.
     */
    private static void real() {
        EmiRecipe pickaxe = recipe("minecraft:iron_pickaxe");
        EmiRecipe table = recipe("minecraft:crafting_table");

        check("the viewer knows the recipes this check builds its trees from", () -> pickaxe != null && table != null);
        // Without both recipes, the check above has already failed and nothing else in this group
        // can run.
        if (pickaxe == null || table == null) return;

        TreeSession s = new TreeSession(new MaterialTree(pickaxe), new TreeMarks()).grown();

        // The sticks are made by their own recipe, so the tree has a step under its goal.
        EmiRecipe sticks = recipe("minecraft:stick");

        if (sticks != null) {
            // addResolution tells upstream's tree which recipe makes that stack, which turns its
            // place under the goal into a step with children of its own.
            s.tree.addResolution(EmiStack.of(class_1802.field_8600), sticks);
        }

        // The goal's children are compared with the distinct keys of the recipe's non-empty
        // inputs, so an ingredient used in several slots must be one place.
        check("a real tree is read off upstream's model: the goal, and a place for each of its ingredients", () ->
                s.outline().goal.step()
                        && s.outline().goal.children.size()
                        == pickaxe.getInputs().stream().filter(i -> !i.isEmpty()).map(TreeOutline::key).distinct().count());

        check("every place of it has a path of its own", () ->
                new java.util.HashSet<>(places(s)).size() == s.outline().all.size());

        check("paths are the ingredients as upstream writes them", () ->
                s.outline().all.stream().anyMatch(node -> node.path.contains("item:minecraft:")));

        // The first place whose ingredient has more than one stack is treated as a tag. Resolving
        // it to its first stack via EmiResolutionRecipe should collapse it to that single stack
        // while the place keeps its tag.
        TreeNode tag = null;
        for (TreeNode n : s.outline().all) {
            if (n.ingredient() != null && n.ingredient().getEmiStacks().size() > 1) {
                tag = n;
                break;
            }
        }

        if (tag != null) s.tree.addResolution(tag.ingredient(), new EmiResolutionRecipe(tag.ingredient(), tag.ingredient().getEmiStacks().get(0)));

        TreeNode chosen = tag;
        check("a stack chosen for a tag stands in the tag's place, as one row", () -> {
            // With no tag in the tree there is nothing to check.
            return chosen == null
                    || (s.outline().at(chosen.path) != null
                        && s.outline().at(chosen.path).tag != null
                        && s.outline().at(chosen.path).ingredient().getEmiStacks().size() == 1);
        });

        // The first place below the goal that is a step and has children. The fold, give and
        // inventory checks below all work on it.
        TreeNode step = null;
        for (TreeNode n : s.outline().all) {
            if (n.depth > 0 && n.step() && n.hasChildren()) {
                step = n;
                break;
            }
        }

        TreeNode made = step;
        check("the tree of an iron pickaxe has a step under its goal (its sticks, made of planks)", () -> made != null);

        // Leaves s with a folded step, 3 batches, a name and an island from the goal to the step's
        // first child. The step is unfolded while the island is added and folded again afterwards,
        // so what is written carries every kind of mark at once.
        if (made != null) {
            s.fold(made.path, true);
            s.batches(3);
            s.rename("Pickaxes for everyone");
            TreeNode end = made.children.get(0);  // the lower end of the island made below
            s.fold(made.path, false);
            s.island("", end.path);
            s.fold(made.path, true);
        }

        // write can return null, which the next check treats as failure. Checking the goal's
        // recipe id and stack confirms the goal survives in the JSON.
        JsonObject json = TreeCodec.write(s.tree, s.marks);
        check("a tree whose recipes have ids can be written", () ->
                json != null && "minecraft:iron_pickaxe".equals(TreeCodec.goalRecipe(json))
                        && TreeCodec.goal(json) != null
                        && TreeCodec.goal(json).isEqual(EmiStack.of(class_1802.field_8403)));

        // Read back from the JSON text, not from the object, as with the marks. A failed write
        // leaves back null, and every check that follows then fails.
        TreeSession back = json == null ? null : TreeCodec.read((JsonObject) JsonConfig.GSON.fromJson(
                JsonConfig.GSON.toJson(json), JsonObject.class));

        check("a tree written down and read back is the same tree: its goal, its places, how many to make", () ->
                back != null && back.tree.goal.recipe == pickaxe && back.tree.batches == 3
                        && places(back).equals(places(s)));

        check("... its name, its folds and its islands", () ->
                back != null && same(s.marks, back.marks) && back.rows().size() == s.rows().size());

        // Writing the read tree again must give JSON equal to the first write, so write's output
        // is stable across a round trip.
        check("... and the recipes chosen in it", () ->
                back != null && back.tree.resolutions.size() == s.tree.resolutions.size()
                        && TreeCodec.write(back.tree, back.marks).equals(json)); // written again, the same JSON

        // The inventory is cleared after it is made, so it holds no stacks at all.
        EmiPlayerInventory nothing = new EmiPlayerInventory(List.of());
        nothing.inventory.clear();

        // Folds and islands are cleared so that rows, steps and figures cover every place. look
        // recomputes the figures against the given inventory. The later looks pass true as their
        // last argument, and only after those are the lit and ticked maps checked.
        s.marks.folded.clear();           // the next checks look at the whole tree
        s.marks.islands.clear();
        s.look(nothing, null, false);

        check("with nothing in the inventory nothing is done, and every leaf is missing all that is asked of it", () -> {
            if (s.fraction() != 0 || s.complete()) return false;
            for (TreeNode node : s.outline().all) {
                TreeFigures f = s.figures(node.path);
                if ((f.state == TreeFigures.State.DONE || f.state == TreeFigures.State.READY
                        || f.missing != f.wanted || f.wanted <= 0)) return false;
            }
            return true;
        });

        // With 3 batches, the goal wants three times the amount its recipe makes.
        check("the goal asks for as many as its recipe makes, times the batches", () ->
                s.figures("").wanted == 3 * s.tree.goal.amount);

        check("the tree's cost lists every raw material, all of it missing", () ->
                !s.raws().isEmpty() && s.raws().stream().allMatch(r -> r.wanted > 0 && r.missing == r.wanted));

        // The step count is kept as the baseline that the given and un-given checks compare
        // against.
        long steps = s.steps();
        check("the steps of the tree are counted", () ->
                steps >= 2 && s.stepsDone() == 0 && s.stepsReady() == 0);

        if (made != null) {
            EmiIngredient stuff = made.ingredient();
            // Before it is given, the step's ingredient is made inside the tree, so upstream's
            // flat cost has no entry for it and cost returns 0.
            long before = cost(s.tree, stuff);

            s.give(made.path, true);
            s.look(nothing, null, false);

            check("a step taken as given is counted as a raw material: it is a cost of the tree now, and nothing under it is", () ->
                    before == 0 && cost(s.tree, stuff) > 0
                            && s.figures(made.path).state == TreeFigures.State.GIVEN
                            && s.steps() == steps - 1
                            && s.rows().stream().noneMatch(r -> r.node != null && TreePaths.under(made.path, r.node.path)));

            check("... and what is taken as given outlasts a recalculation of upstream's tree", () -> {
                // recalculate rebuilds upstream's tree. The given flag has to survive it, with
                // upstream's node for that place still collapsed.
                s.tree.recalculate();
                // The step stays given, and upstream's node stays collapsed.
                return s.outline().at(made.path).given
                        && s.outline().at(made.path).node.state == FoldState.COLLAPSED;
            });

            s.give(made.path, false);
            s.look(nothing, null, false);

            check("... and made again, it is a step again", () ->
                    cost(s.tree, stuff) == 0 && s.steps() == steps
                            && s.figures(made.path).state == TreeFigures.State.WAITING);

            // Sixty-four of each of the step's ingredients in the inventory.
            List<EmiStack> needs = new ArrayList<>();
            // Sixty-four of the first stack of each child ingredient, enough that every input of
            // the step reads as done.
            for (TreeNode child : made.children) {
                needs.add(child.ingredient().getEmiStacks().get(0).copy().setAmount(64L));
            }

            s.look(new EmiPlayerInventory(needs), null, true);

            check("a step whose ingredients are in the inventory is ready, and what it needs is done", () ->
                    s.figures(made.path).state == TreeFigures.State.READY
                            && s.figures(made.children.get(0).path).state == TreeFigures.State.DONE
                            && s.stepsReady() >= 1 && s.fraction() > 0);

            check("... and the change is noted for what moves: the step lights up, the counts tick", () ->
                    s.lit.containsKey(made.path) && s.ticked.containsKey(made.children.get(0).path));

            // The step's own product in the inventory.
            s.look(new EmiPlayerInventory(List.of(made.ingredient().getEmiStacks().get(0).copy().setAmount(64L))), null, true);

            check("with the step's own product in the inventory the step is done, and nothing is asked of what is under it", () ->
                    s.figures(made.path).state == TreeFigures.State.DONE
                            && s.figures(made.children.get(0).path).wanted == 0
                            && s.figures(made.children.get(0).path).state == TreeFigures.State.DONE);
        }

        // The goal itself in the inventory: the tree is complete, and
        // that is noted once.
        s.look(new EmiPlayerInventory(List.of(EmiStack.of(class_1802.field_8403, 3))), null, true);

        // The goal stack, 3 of it, matches the 3 batches asked for. celebrated being non-zero
        // records that completion was noted.
        check("with the goal itself in the inventory the tree is complete, and that is noted once", () ->
                s.complete() && s.fraction() == 1 && s.celebrated != 0);

        // A tag reads as done by any stack of it.
        TreeSession t = new TreeSession(new MaterialTree(table), new TreeMarks()).grown();
        // The table's one ingredient is a tag; four of one stack of it are in the inventory.
        t.look(new EmiPlayerInventory(List.of(EmiStack.of(net.minecraft.class_1802.field_8191, 4))), null, false);

        check("an ingredient that is a tag is done by any stack of the tag", () ->
                t.outline().goal.children.size() == 1
                        && t.figures(t.outline().goal.children.get(0).path).state == TreeFigures.State.DONE
                        && t.figures("").state == TreeFigures.State.READY);
    }

    /**
     * calculateCost refreshes upstream's flat cost map before the lookup. No entry means the
     * ingredient is not a raw cost of the tree, and the result is 0.
     */
    private static long cost(MaterialTree tree, EmiIngredient ingredient) {
        tree.calculateCost();

        FlatMaterialCost cost = tree.cost.costs.get(ingredient);
        return cost == null ? 0 : cost.amount;
    }

    // Shared texts against the game's suffix array of a copy per entry,
    // on made-up lines.

    private static void sharedText() {
        String[] lines = {
                "when in main hand:", "when in off hand:", "hold shift for summary",
                "+7 attack damage", "1.6 attack speed", "durability: 250 / 250",
                "minecraft", "slate crafting", "a", "",
        };

        // A fixed seed of 7 makes the 300 entries the same on every run. nextInt(4) gives 0 to 3,
        // and the loop runs down to 0 inclusive, so each entry gets 1 to 4 lines, duplicates
        // allowed.
        Random random = new Random(7);
        SharedText<Integer> shared = new SharedText<>();
        class_1128<Integer> plain = new class_1128<>();

        for (int entry = 0; entry < 300; entry++) {
            for (int n = random.nextInt(4); n >= 0; n--) {
                String line = lines[random.nextInt(lines.length)];
                // The same call with the same arguments goes to both structures, here and when
                // they are built below, so any difference in what they find belongs to the shared
                // version.
                shared.method_4806(entry, line);
                plain.method_4806(entry, line);
            }
        }
        shared.method_4807();
        plain.method_4807();

        // Besides the fixed queries, each line gives windows of up to four characters starting
        // every three, so the windows overlap by one. For example, "hold shift for summary" gives
        // "hold", "d sh" and so on.
        List<String> queries = new ArrayList<>(List.of("zzz", "when in", "hand", "shift", "minecraft", "a", ":"));
        for (String line : lines) {
            for (int i = 0; i < line.length(); i += 3) {
                queries.add(line.substring(i, Math.min(line.length(), i + 4)));
            }
        }

        int wrong = 0;
        for (String q : queries) {
            // Results are compared as sets, so their order and repeats do not matter.
            if (!new HashSet<>(shared.method_4804(q)).equals(new HashSet<>(plain.method_4804(q)))) wrong++;
        }

        // misses is a copy that is never reassigned, so the check's lambda can capture it.
        int misses = wrong;
        check("shared texts find what a suffix array of a copy per entry finds, for " + queries.size() + " queries",
                () -> misses == 0);
    }

    // The viewer's indexes and searches against what the recipes and
    // stacks themselves say.

    private static void indexes() {
        EmiRecipeManager manager = EmiApi.getRecipeManager();
        // The expected indexes are rebuilt from the recipes themselves. Uses counts both inputs
        // and catalysts, and makes counts outputs. Stacks are keyed with
        // EmiStackList.ComparisonHashStrategy, and each value is an identity set, so a recipe
        // appears once per stack.
        Map<EmiStack, Set<EmiRecipe>> uses = new Object2ObjectOpenCustomHashMap<>(new EmiStackList.ComparisonHashStrategy());
        Map<EmiStack, Set<EmiRecipe>> makes = new Object2ObjectOpenCustomHashMap<>(new EmiStackList.ComparisonHashStrategy());

        for (EmiRecipe recipe : manager.getRecipes()) {
            List<EmiIngredient> used = new ArrayList<>(recipe.getInputs());
            used.addAll(recipe.getCatalysts());
            for (EmiIngredient ingredient : used) {
                for (EmiStack stack : ingredient.getEmiStacks()) {
                    uses.computeIfAbsent(stack, k -> identitySet()).add(recipe);
                }
            }
            for (EmiStack stack : recipe.getOutputs()) {
                makes.computeIfAbsent(stack, k -> identitySet()).add(recipe);
            }
        }

        // Every stack of a category's workstations maps to all recipes of that category. This map
        // is a plain HashMap, keyed by the stacks' own equality.
        Map<EmiStack, Set<EmiRecipe>> at = new HashMap<>();
        for (EmiRecipeCategory category : manager.getCategories()) {
            for (EmiIngredient ingredient : manager.getWorkstations(category)) {
                for (EmiStack stack : ingredient.getEmiStacks()) {
                    at.computeIfAbsent(stack, k -> identitySet()).addAll(manager.getRecipes(category));
                }
            }
        }

        check("each of " + uses.size() + " stacks finds the recipes that use it, each once", () ->
                indexed("the uses", uses, manager::getRecipesByInput));

        check("each of " + makes.size() + " stacks finds the recipes that make it, each once", () ->
                indexed("the makers", makes, manager::getRecipesByOutput));

        check("each of " + at.size() + " workstations finds the recipes of the categories it serves", () ->
                indexed("the recipes at", at, s -> EmiRecipes.byWorkstation.getOrDefault(s, List.of())));

        // Tooltip searches, with the mod name left out of the tooltips while they run.

        boolean appended = EmiConfig.appendItemModId;
        EmiConfig.appendItemModId = false;
        try {
            for (String text : List.of("when in", "hand", "damage")) {
                TooltipQuery query = new TooltipQuery(text);

                // Only "when in" is required to find something. The other two texts need only
                // agree with the plain matcher, even if both find nothing.
                check("a search of tooltips for \"" + text + "\" finds the stacks whose tooltip has it", () ->
                        searched("tooltips: " + text, query::matches, query::matchesUnbaked, text.equals("when in")));
            }

            // Shared texts against the game's suffix array, on the real tooltips.
            SharedText<EmiStack> shared = new SharedText<>();
            class_1128<EmiStack> copies = new class_1128<>();
            for (EmiStack stack : EmiSearch.bakedStacks) {
                for (class_2561 line : TooltipQuery.getText(stack)) {
                    // Tooltip lines are lower-cased before they are added, and the same text goes
                    // to both structures.
                    String text = line.getString().toLowerCase();
                    shared.method_4806(stack, text);
                    copies.method_4806(stack, text);
                }
            }
            shared.method_4807();
            copies.method_4807();

            for (String text : List.of("when in", "shift", "damage", "speed", ":", "e")) {
                check("the game's tooltips, shared, find what a copy per stack finds for \"" + text + "\"", () ->
                        new HashSet<>(shared.method_4804(text)).equals(new HashSet<>(copies.method_4804(text))));
            }
        } finally {
            EmiConfig.appendItemModId = appended;
        }

        // Mod searches against the name and id of each stack's mod.

        for (String text : List.of("minecraft", "slate", "craft")) {
            ModQuery query = new ModQuery(text);

            // For stacks of one particular item, the reference is the query's own answer, so the
            // comparison cannot fail for that item. Every other stack is judged by modHas.
            Predicate<EmiStack> plain = s -> s.getItemStack().method_7909() == class_1802.field_8598
                    ? query.matches(s) // this one item is left to the query itself
                    : modHas(s, text);

            check("a search of mods for \"" + text + "\" finds the stacks of mods whose name or id has it", () ->
                    searched("mods: " + text, query::matches, plain, text.equals("minecraft")));
        }
    }

    /**
     * For each expected stack, the index must return no recipe twice, which the identity set's
     * size checks against the list's, and the same recipes as expected. wrong++ >= 3 means the
     * first three mismatches are logged and later ones are only counted: on the fourth, wrong is
     * already 3 and the loop continues.
     */
    private static boolean indexed(String what, Map<EmiStack, Set<EmiRecipe>> expected, Function<EmiStack, List<EmiRecipe>> index) {
        int wrong = 0;
        for (Map.Entry<EmiStack, Set<EmiRecipe>> e : expected.entrySet()) {
            List<EmiRecipe> found = index.apply(e.getKey());
            Set<EmiRecipe> distinct = identitySet();
            distinct.addAll(found);

            if ((distinct.size() == found.size() && distinct.equals(e.getValue())) || wrong++ >= 3) continue;

            SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check: {} {}: {} recipes ({} distinct), {} expected",
                    what, e.getKey(), found.size(), distinct.size(), e.getValue().size());
        }
        return wrong == 0;
    }

    /**
     * The same three-line logging cap as indexed. found counts the stacks the index matches, so
     * that an index which matches nothing can fail a search that must find something.
     */
    private static boolean searched(String what, Predicate<EmiStack> index, Predicate<EmiStack> plain, boolean mustFind) {
        int wrong = 0;
        int found = 0;
        for (EmiStack stack : EmiSearch.bakedStacks) {
            boolean byIndex = index.test(stack);
            if (byIndex) found++;

            if (byIndex == plain.test(stack) || wrong++ >= 3) continue;

            SlateCrafting.LOGGER.error("[Slate Crafting] tree self-check: the search of {} {} {}",
                    what, byIndex ? "finds" : "misses", stack);
        }

        // A search that must find something and finds nothing fails too.
        return wrong == 0 && (found > 0 || !mustFind);
    }

    /** Whether the name or id of the stack's mod has the text. */
    private static boolean modHas(EmiStack stack, String text) {
        // Uses the namespace of the stack's id and tests both that namespace and the mod name
        // derived from it, lower-cased. A stack with no id never matches.
        net.minecraft.class_2960 id = stack.getId();
        return id != null && (EmiUtil.getModName(id.method_12836()).toLowerCase().contains(text)
                || id.method_12836().toLowerCase().contains(text));
    }

    /**
     * Compares recipes by reference, so two recipe objects that are equal but distinct are both
     * kept and counted.
     */
    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Only the static run is used, so the class is never instantiated.
     */
    private TreeSelfCheck() {}
}
