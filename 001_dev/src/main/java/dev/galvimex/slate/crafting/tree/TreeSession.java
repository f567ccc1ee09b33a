package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.bom.ChanceMaterialCost;
import dev.emi.emi.bom.FlatMaterialCost;
import dev.emi.emi.bom.FoldState;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.registry.EmiStackList;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.galvimex.slate.core.gfx.Clock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;

/**
 * One crafting tree, the marks made on it, and a cached reading of its progress.
 *
 * <p>{@link #grown} recalculates the {@link MaterialTree}; {@link #look} reads it against an
 * inventory. The outline (what exists) and the reading (what is true) are kept apart, so one
 * changing leaves the other standing.
 */
public final class TreeSession {
    public final MaterialTree tree;
    public final TreeMarks marks;

    /** The selected node, by its path, or null. */
    public @Nullable String selected;
    /** Whether islands are being placed, and the first point waiting for its second. */
    public boolean foldMode;
    public @Nullable String firstPoint;

    /* Outline, rebuilt once per tree revision, and the rows cut from it. */
    private TreeOutline outline;
    private int outlineRevision = -1;
    private List<TreeRow> rows;
    private int rowsView = -1;

    /** Bumped whenever the shown rows may change: a new outline, or a change to folds, givens
     * or islands. */
    private int view;
    /** Counts changes to the tree and its marks. */
    private int changes;

    /* Reading, taken once per look. */
    /** Figures per node path; a missing path reads as blank figures. */
    private Map<String, TreeFigures> figures = Map.of();
    /** Fold summaries by {@link TreeRow#id}, computed lazily and cleared with each look or
     * new rows. */
    private final Map<String, TreeFigures.Fold> folds = new HashMap<>();
    private int looks;
    private boolean stale = true;
    private long batchesSeen = -1;
    /** Raw materials, ordered by EMI's stack index. */
    private List<TreeFigures.Raw> raws = List.of();
    private List<TreeFigures.Raw> leftovers = List.of();
    private int places, placesDone, steps, stepsDone, stepsReady;

    public final Map<String, Long> ticked = new HashMap<>();
    public final Map<String, Long> lit = new HashMap<>();
    public long celebrated;

    /**
     * Recipes already found per ingredient, consulted before asking for a suggestion.
     */
    public final Map<EmiIngredient, EmiRecipe> found = new HashMap<>();
    private int asked;

    /**
     * The most fallback lookups per recalculation; the count resets whenever the tree
     * recalculates.
     */
    private static final int ASK_AT_MOST = 4000;

    public TreeSession(final MaterialTree tree, final TreeMarks marks) {
        this.tree = tree;
        this.marks = marks;
        tree.fallback = this::find;
        tree.recalculated = this::recalculated;
    }

    /** Recalculates the tree. */
    public TreeSession grown() {
        this.tree.recalculate();
        return this;
    }

    @Nullable
    private EmiRecipe find(final EmiIngredient ingredient) {
        if (++this.asked > ASK_AT_MOST) {
            return null;
        }
        final var kept = this.found.get(ingredient);
        return kept != null ? kept : TreeSuggest.of(ingredient);
    }

    private void recalculated() {
        this.asked = 0;
        this.outline = null;
        this.stale = true;
        ++this.changes;
        // Each new tree revision drops the outline, so without this rebuild the given nodes would
        // come back expanded until something next asked for the outline.
        if (!this.marks.given.isEmpty()) {
            this.outline(); // re-apply the given marks to the new tree
        }
    }

    /** One outline per tree revision; rebuilding it prunes stale marks and re-applies givens. */
    public TreeOutline outline() {
        // The outline is rebuilt when it was dropped or when the tree's revision moved on, and
        // only then are marks pruned, givens re-applied and the selection checked.
        if (this.outline == null || this.outlineRevision != this.tree.revision) {
            this.outline = TreeOutline.of(this.tree);
            this.outlineRevision = this.tree.revision;
            if (EmiReloadManager.isLoaded() && this.marks.prune(this.outline)) {
                ++this.changes;
            }
            // A given node that no longer has a recipe cannot be given, so its mark is dropped; a
            // path missing from the outline is kept here and skipped by give.
            this.marks.given.removeIf(path -> {
                final var kept = this.outline.at(path);
                return kept != null && !kept.hasRecipe();
            });
            for (final var path : this.marks.given) {
                give(this.outline.at(path), true);
            }
            // The selection and a pending first island point must name nodes that still exist, or
            // later lookups by path would find nothing.
            if (this.selected != null && !this.outline.has(this.selected)) {
                this.selected = null;
            }
            if (this.firstPoint != null && !this.outline.has(this.firstPoint)) {
                this.firstPoint = null;
            }
            ++this.view;
            this.stale = true; // the figures were read against the old outline
        }
        return this.outline;
    }

    /** Marks a node as given, collapsing it in the tree, or undoes that. */
    private static void give(@Nullable TreeNode leaf, final boolean given) {
        // Nodes missing from the outline, or without a material node behind them, are ignored.
        if (leaf == null || leaf.node == null) {
            return;
        }
        leaf.given = given;
        leaf.node.state = given ? FoldState.COLLAPSED : FoldState.EXPANDED;
    }

    /** The list you see, cut from the outline at your folding. */
    public List<TreeRow> rows() {
        final var outline = this.outline();
        // Rows are recut only when the view counter moved, so every fold, give or island change
        // has to go through changed() to be seen.
        if (this.rows == null || this.rowsView != this.view) {
            this.rows = this.marks.rows(outline);
            this.rowsView = this.view;
            this.folds.clear(); // the rows changed under them
        }
        return this.rows;
    }

    /** Changes whenever the rows do; refreshes the outline first. */
    public int rowsVersion() {
        this.outline();
        return this.view;
    }

    /** Changes whenever the tree or its marks do. */
    public int changes() {
        return this.changes;
    }

    /** Counts the looks taken. */
    public int looks() {
        return this.looks;
    }

    /** What the tree is called: yours, or what it asks for. */
    public class_2561 displayName() {
        if (!this.marks.name.isBlank()) {
            return class_2561.method_43470(this.marks.name);
        }
        return this.tree.goal.ingredient.getEmiStacks().get(0).getName();
    }

    /** Whether the reading is behind: the outline or the batches changed, or no look has been
     * taken since. */
    public boolean stale() {
        // The cached reading is also behind when the batches or the revision changed outside this
        // class, even if stale was cleared.
        return this.stale || this.batchesSeen != this.tree.batches || this.outlineRevision != this.tree.revision;
    }

    /** Reads every node of the outline against the inventory, and, when {@code moved}, notes
     * what changed since the last look. */
    public void look(final EmiPlayerInventory inventory, @Nullable final class_465<?> container, final boolean moved) {
        final var outline = this.outline();
        // Keep the previous figures to compare against.
        final var before = this.figures;
        // The capacity is twice the node count so the map can take every path without growing.
        final var now = new HashMap<String, TreeFigures>(outline.all.size() * 2);

        // Progress is calculated before the walk, because read takes its wanted, missing and held
        // figures from the tree's nodes.
        this.tree.calculateProgress(inventory);
        final var look = new TreeCraft.Look(inventory, container);
        // The counters start again at zero on every look, because read only adds to them.
        this.stepsReady = this.stepsDone = this.steps = this.placesDone = this.places = 0;
        this.read(outline.goal, look, now);

        // Costs as left by calculateProgress, kept before calculateCost recomputes them.
        final var startRaw = new HashMap<>(this.tree.cost.costs);
        final var startChance = new HashMap<>(this.tree.cost.chanceCosts);
        this.tree.calculateCost();
        this.raws = costs(startRaw, startChance);
        this.leftovers = this.leftOver();

        this.figures = now;
        this.folds.clear();

        ++this.looks;
        this.stale = false;
        this.batchesSeen = this.tree.batches;

        final long at = Clock.nowMs();
        // Highlights older than 4000 ms are dropped, whether or not this look notes anything new.
        this.ticked.values().removeIf(t -> at - t > 4000);
        this.lit.values().removeIf(t -> at - t > 4000);
        // With no earlier reading there is nothing to compare, so the first look never marks
        // changes or celebrates.
        if (moved && !before.isEmpty()) {
            this.note(before, now, at);
        }
    }

    private void read(final TreeNode node, final TreeCraft.Look look, final Map<String, TreeFigures> into) {
        final var m = node.node;
        final var f = new TreeFigures();
        f.wanted = m.wanted;
        f.missing = m.missing;
        f.held = m.held;
        f.chance = m.wantedChance;
        final var recipe = node.recipe();
        f.recipe = recipe;
        ++this.places;

        if (node.step()) {
            ++this.steps;
        }
        // Missing at or below zero with something still not held counts as covered, and covered
        // places do not count towards placesDone.
        if (m.missing <= 0 && f.wanted > 0 && f.held < f.wanted) {
            // Nothing is missing, though not all of it is held.
            f.state = TreeFigures.State.COVERED;
        } else if (m.missing <= 0) {
            f.state = TreeFigures.State.DONE;
            ++this.placesDone;
            if (node.step()) {
                ++this.stepsDone;
            }
        } else if (node.step()) {
            // A step that is short always asks for at least one craft, even when neededBatches
            // reads zero.
            f.crafts = Math.max(1, m.neededBatches);
            if (look.ready(recipe)) {
                f.state = TreeFigures.State.READY;
                f.readyForAll = look.ready(recipe, f.crafts);
                f.here = look.here(recipe);
                ++this.stepsReady;
            } else {
                f.state = TreeFigures.State.WAITING;
            }
        } else {
            // Not a step: given by hand, or missing.
            f.state = node.given ? TreeFigures.State.GIVEN : TreeFigures.State.MISSING;
        }

        into.put(node.path, f);
        if (node.hasChildren()) {
            for (final var child : node.children) {
                read(child, look, into);
            }
        }
    }

    private List<TreeFigures.Raw> costs(
        final Map<EmiIngredient, FlatMaterialCost> start,
        final Map<EmiIngredient, ChanceMaterialCost> startChance
    ) {
        final var out = new ArrayList<TreeFigures.Raw>();
        for (final var r : this.tree.cost.costs.values()) {
            final var raw = new TreeFigures.Raw(r.ingredient);
            raw.wanted = r.amount;
            final var now = start.get(r.ingredient);
            // Missing is capped at the full amount; an ingredient with no entry before
            // calculateCost counts as nothing missing.
            raw.missing = now == null ? 0 : Math.min(raw.wanted, now.amount);
            out.add(raw);
        }
        for (final var r : this.tree.cost.chanceCosts.values()) {
            final var raw = new TreeFigures.Raw(r.ingredient);
            raw.estimated = true;
            raw.wanted = r.getEffectiveAmount();
            // Chance costs are averages, so progress is measured on the expected amounts.
            final var begin = startChance.get(r.ingredient);
            // With no starting chance cost the whole expected amount counts as filled. For
            // example, amount 10 at chance 0.5 against a start of 4 at 0.5 fills ceil(5 - 2) = 3.
            final long filled = begin == null
                ? raw.wanted
                : (long) Math.ceil(r.amount * r.chance - begin.amount * begin.chance);
            // Missing is held between zero and the wanted amount, whatever rounding gave.
            raw.missing = Math.max(0, Math.min(raw.wanted, raw.wanted - filled));
            out.add(raw);
        }
        out.sort(BY_INDEX);
        return out;
    }

    private List<TreeFigures.Raw> leftOver() {
        final var out = new ArrayList<TreeFigures.Raw>();
        for (final var r : this.tree.cost.remainders.values()) {
            // Remainders of zero or less are not leftovers and are skipped.
            if (r.getEffectiveAmount() <= 0) {
                continue;
            }
            final var raw = new TreeFigures.Raw(r.ingredient);
            raw.wanted = r.getEffectiveAmount();
            out.add(raw);
        }
        for (final var r : this.tree.cost.chanceRemainders.values()) {
            if (r.getEffectiveAmount() <= 0) {
                continue;
            }
            final var raw = new TreeFigures.Raw(r.ingredient);
            raw.estimated = true;
            raw.wanted = r.getEffectiveAmount();
            out.add(raw);
        }
        out.sort(BY_INDEX);
        return out;
    }

    /**
     * Orders raws by {@link EmiStackList}'s index, the order EMI lists stacks in, instead of
     * hash order.
     */
    private static final Comparator<TreeFigures.Raw> BY_INDEX =
        Comparator.comparingInt(raw -> EmiStackList.getIndex(raw.ingredient));

    /**
     * Marks the nodes whose numbers changed, the ones that just became ready, and the goal
     * just being done.
     */
    private void note(final Map<String, TreeFigures> before, final Map<String, TreeFigures> now, final long at) {
        for (final var entry : now.entrySet()) {
            final var was = before.get(entry.getKey());
            final var is = entry.getValue();
            // Paths that are new since the last look are not marked, because there is nothing to
            // compare them with.
            if (was == null) {
                continue;
            }
            if (was.wanted != is.wanted || was.missing != is.missing || was.held != is.held) {
                this.ticked.put(entry.getKey(), at);
            }
            if (is.state == TreeFigures.State.READY && was.state != TreeFigures.State.READY) {
                this.lit.put(entry.getKey(), at);
            }
        }
        // The goal sits at the empty path; the celebration fires only when the goal goes into
        // DONE, not while it stays there.
        final var was = before.get("");
        final var is = now.get("");
        if (was != null && is != null && is.state == TreeFigures.State.DONE && was.state != TreeFigures.State.DONE) {
            this.celebrated = at;
        }
    }

    public TreeFigures figures(final String path) {
        final var f = this.figures.get(path);
        return f != null ? f : BLANK;
    }

    private static final TreeFigures BLANK = new TreeFigures();

    /** A fold's hidden nodes, summed; computed once until the next look or new rows. */
    public TreeFigures.Fold fold(final TreeRow row) {
        // The cached summary is keyed by row id and cleared on each look and each recut of the
        // rows, so it never mixes readings.
        return this.folds.computeIfAbsent(row.id, id -> {
            final var fold = new TreeFigures.Fold();
            final var sum = new LinkedHashMap<EmiIngredient, TreeFigures.Raw>();
            int nearest = -1;
            for (final var node : row.hidden) {
                final var f = this.figures(node.path);
                if (node.step()) {
                    ++fold.steps;
                    // At most eight steps are listed; the step count still covers all of them.
                    if (fold.first.size() < 8) {
                        fold.first.add(node);
                    }
                    if (f.state == TreeFigures.State.DONE) ++fold.done;
                    if (f.state == TreeFigures.State.READY) {
                        fold.ready = true;
                        // the deepest ready step that can be made here is the next one
                        if (f.here && node.depth > nearest) {
                            nearest = node.depth;
                            fold.next = node;
                        }
                    }
                } else if (node.ingredient() != null) {
                    final var raw = sum.computeIfAbsent(node.ingredient(), TreeFigures.Raw::new);
                    raw.wanted += f.wanted;
                    raw.missing += f.missing;
                    raw.estimated |= f.estimated();
                }
            }
            for (final var r : sum.values()) {
                // Ingredients that sum to no wanted amount are left out of the fold's raws.
                if (r.wanted > 0) {
                    fold.raws.add(r);
                }
            }
            return fold;
        });
    }

    public List<TreeFigures.Raw> raws() {
        return this.raws;
    }

    public List<TreeFigures.Raw> leftovers() {
        return this.leftovers;
    }

    /** The share of nodes that are done. */
    public float fraction() {
        // Covered nodes count as places but not as done, so the share can stay below one while
        // nothing is missing.
        return this.places <= 0 ? 0F : (float) this.placesDone / this.places;
    }

    public int steps() {
        return this.steps;
    }

    public int stepsDone() {
        return this.stepsDone;
    }

    public int stepsReady() {
        return this.stepsReady;
    }

    public boolean complete() {
        // Before any look the blank figures would be read for the goal, so an empty reading never
        // counts as complete.
        return this.figures("").state == TreeFigures.State.DONE && !this.figures.isEmpty();
    }

    public void fold(final String path, final boolean folded) {
        // changed() runs only when the set of folds really changed, so repeated calls do not bump
        // the view.
        if (folded ? this.marks.folded.add(path) : this.marks.folded.remove(path)) {
            this.changed();
        }
    }

    public boolean folded(final String path) {
        return this.marks.folded.contains(path);
    }

    public void foldAll() {
        for (final var node : this.outline().all) {
            // The goal at depth zero and nodes without children are never folded.
            if (node.depth > 0 && node.hasChildren()) {
                this.marks.folded.add(node.path);
            }
        }
        for (final var island : this.marks.islands) {
            island.open = false;
        }
        this.changed();
    }

    public void unfoldAll() {
        this.marks.folded.clear();
        for (final var island : this.marks.islands) {
            island.open = true;
        }
        this.changed();
    }

    /** Marks a node as given by hand, or undoes that; the goal and nodes without a recipe
     * are left alone. */
    public void give(final String path, final boolean given) {
        final var leaf = this.outline().at(path);
        // The goal, nodes that are not in the outline and nodes without a recipe cannot be given.
        if (leaf == null || leaf.depth == 0 || !leaf.hasRecipe()) {
            return;
        }
        // Nothing happens when the mark was already in the state asked for.
        if (given ? !this.marks.given.add(path) : !this.marks.given.remove(path)) {
            return;
        }
        give(leaf, given);
        // Giving a node changes what the tree reads as missing, so the reading has to be taken
        // again.
        this.stale = true;
        this.changed();
    }

    @Nullable
    public TreeRows.Refusal island(final String first, final String second) {
        final var refused = this.marks.addIsland(this.outline(), first, second);
        if (refused == null) {
            this.changed();
        }
        return refused;
    }

    public void open(final Island island, final boolean open) {
        if (island.open == open) {
            return;
        }
        island.open = open;
        this.changed();
    }

    public void remove(final Island island) {
        if (this.marks.islands.remove(island)) {
            this.changed();
        }
    }

    /** Sets how many batches of the goal to make, at least one. */
    public void batches(final long batches) {
        // Zero or a negative count becomes one batch.
        final long to = Math.max(1L, batches);
        if (to == this.tree.batches) {
            return;
        }
        this.tree.batches = to;
        // Only changes is bumped, because the rows stay the same; stale() notices the batch change
        // by itself.
        ++this.changes;
    }

    /** Chooses the recipe for the node's ingredient. */
    public void choose(final TreeNode node, @Nullable final EmiRecipe recipe) {
        final var asked = node.asked();
        if (asked != null) {
            this.tree.addResolution(asked, recipe);
        }
    }

    /** Renames the tree; a blank name or the goal's own name clears it. */
    public void rename(final String name) {
        var to = name == null ? "" : name.trim();
        // A name equal to the goal's own name is stored as blank, so the shown name keeps
        // following the goal.
        if (to.equals(this.tree.goal.ingredient.getEmiStacks().get(0).getName().getString())) {
            to = "";
        }
        if (to.equals(this.marks.name)) {
            return;
        }
        this.marks.name = to;
        ++this.changes;
    }

    private void changed() {
        ++this.view;
        ++this.changes;
    }
}
