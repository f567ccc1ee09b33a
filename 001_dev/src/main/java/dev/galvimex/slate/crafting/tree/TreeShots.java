package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.mixin.MouseHandlerAccessor;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.LinkedHashSet;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Harness shots for the crafting tree, for visual checks.
 * Inert unless {@code slate.autoScreens} or {@code slate.autoWorld} is set.
 *
 * <p>Shots are named, comma-separated, in {@code slate.autoScreens} or
 * {@code slate.autoWorldScreens} as {@code slate_crafting:tree.verb} or
 * {@code slate_crafting:tree.verb=arg}; a {@code #comment} or an {@code @suffix} after a
 * shot is dropped. Each shot runs once EMI has loaded.
 *
 * <h2>The shots</h2>
 *
 * <p><b>Building.</b>
 *
 * <ul>
 *   <li>{@code tree.check}: run the tree self-check</li>
 *   <li>{@code tree.goal=ITEM}: build a tree for an item and log its rows</li>
 *   <li>{@code tree.chain=ITEM|RECIPE|...}: build a tree with chosen recipes</li>
 *   <li>{@code tree.sample}, {@code tree.big}: the blast furnace tree; a very large made-up tree</li>
 *   <li>{@code tree.dock}, {@code tree.close}, {@code tree.planner}: open or close the dock; open the planner</li>
 * </ul>
 *
 * <p><b>Rows.</b> Rows are counted from 0 in the active tree.
 *
 * <ul>
 *   <li>{@code tree.select=I}: select row I</li>
 *   <li>{@code tree.hover=I}: move the pointer onto row I</li>
 *   <li>{@code tree.click=I} / {@code tree.rclick=I}: press and release on row I</li>
 * </ul>
 *
 * <p><b>The tree.</b>
 *
 * <ul>
 *   <li>{@code tree.fold=I}: fold row I, or unfold it</li>
 *   <li>{@code tree.foldmode}: toggle fold mode</li>
 *   <li>{@code tree.island=A-B}, {@code tree.open=I} / {@code tree.shut=I}</li>
 *   <li>{@code tree.given=I}: mark row I given, or unmark it</li>
 *   <li>{@code tree.batches=n}: set the batch count to n</li>
 *   <li>{@code tree.craft=I}: craft row I</li>
 *   <li>{@code tree.craftall=I}: the same with Shift, crafting every time it is needed</li>
 *   <li>{@code tree.foldall}, {@code tree.unfoldall}: timed, with the row count after</li>
 *   <li>{@code tree.perf}: time the view while it scrolls</li>
 * </ul>
 *
 * <p><b>Trees.</b>
 *
 * <ul>
 *   <li>{@code tree.keep}: save the shown tree</li>
 *   <li>{@code tree.name=X}: rename the open tree</li>
 *   <li>{@code tree.rename}, {@code tree.panel}: the planner's rename dialog; toggle its panel</li>
 *   <li>{@code tree.graph}, {@code tree.outline}, {@code tree.fit}, {@code tree.zoom=Z},
 *       {@code tree.pan=XxY}, {@code tree.graphperf}: the planner's graph</li>
 *   <li>{@code tree.all}: open the saved trees popup</li>
 *   <li>{@code tree.end}: scroll to the end</li>
 *   <li>{@code tree.clear}: close popups and toasts and clear the trees</li>
 *   <li>{@code tree.closepopups}: close any open popup</li>
 * </ul>
 *
 * <p><b>Quick access and style.</b>
 *
 * <ul>
 *   <li>{@code tree.drag=A-B}: drag chip A onto slot B</li>
 *   <li>{@code tree.chipmenu=A}: right-click chip A</li>
 *   <li>{@code tree.style=slate|vanilla}, {@code tree.window=WxH}</li>
 * </ul>
 */
final class TreeShots {

    private static final String PREFIX = "slate_crafting:tree.";

    private TreeShots() {}

    static void init() {
        if (System.getProperty("slate.autoScreens") == null
                && !Boolean.getBoolean("slate.autoWorld")) {
            return;
        }
        SlateEvents.CLIENT_TICK_END.register(TreeShots::tick);
        // A LinkedHashSet, so one shot name written twice still runs once.
        for (String id : new LinkedHashSet<>(queued())) {
            // Every id here starts with PREFIX, because queued() keeps no other entries, so this
            // substring is always in range.
            String rest = id.substring(PREFIX.length());
            int eq = rest.indexOf('=');
            // The first '=' splits the verb from its argument; with no '=' the argument is the
            // empty string, never null.
            Runnable action = action(eq < 0 ? rest : rest.substring(0, eq),
                    eq < 0 ? "" : rest.substring(eq + 1));
            if (action == null) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such shot: {}", id);
                continue;
            }
            // The factory only queues the shot and hands back the screen that is already open, so
            // naming a shot does not replace the current screen.
            CoreActions.SCREEN_FACTORIES.put(id, parent -> {
                whenLoaded(id, action);
                // Keeps the screen that is already open.
                return class_310.method_1551().field_1755;
            });
        }
    }

    /** The tree shot ids named in the two auto-screen properties. */
    private static java.util.List<String> queued() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String property : new String[] {"slate.autoScreens", "slate.autoWorldScreens"}) {
            for (String entry : System.getProperty(property, "").split(",")) {
                // A "#" comment and an "@" suffix are dropped.
                String id = entry.trim();
                // The '#' is cut before the '@', so an '@' inside a comment never shortens the id.
                int hash = id.indexOf('#');
                if (hash >= 0) id = id.substring(0, hash);
                // The last '@' is used, and only when it is past the first character, so an id
                // that starts with '@' is kept whole.
                int at = id.lastIndexOf('@');
                if (at > 0) id = id.substring(0, at);
                // Entries without the tree prefix belong to other harnesses and are skipped here.
                if (id.startsWith(PREFIX)) ids.add(id);
            }
        }
        return ids;
    }

    /** The named shot, or {@code null} for a name this class has none. */
    @Nullable
    private static Runnable action(String verb, String arg) {
        return switch (verb) {
            case "check" -> TreeSelfCheck::run;
            case "goal" -> () -> goal(arg);
            case "sample" -> TreeShots::sample;
            case "chain" -> () -> chain(arg);
            case "big" -> TreeShots::big;
            case "dock" -> () -> TreeDock.INSTANCE.open();
            case "close" -> () -> TreeDock.INSTANCE.close();
            case "planner" -> TreeActions::openPlanner;
            case "select" -> () -> with(arg, (s, row) -> { if (row.node != null) s.selected = row.node.path; });
            case "click" -> () -> press(number(arg), 0);
            case "rclick" -> () -> press(number(arg), 1);
            case "hover" -> () -> point(number(arg));
            case "fold" -> () -> with(arg, (s, row) -> {
                if (row.node != null) s.fold(row.node.path, !s.folded(row.node.path));
            });
            case "foldmode" -> () -> {
                TreeSession s = Trees.active();
                if (s != null) TreeView.foldMode(s, !s.foldMode);
            };
            case "island" -> () -> island(arg);
            case "open" -> () -> open(number(arg), true);
            case "shut" -> () -> open(number(arg), false);
            case "given" -> () -> with(arg, (s, row) -> { if (row.node != null) s.give(row.node.path, !row.node.given); });
            case "batches" -> () -> { TreeSession s = Trees.active(); if (s != null) s.batches(number(arg)); };
            case "craft", "craftall" -> () -> with(arg, (s, row) -> {
                // A row without a node is an island row; its fold's next node is crafted instead.
                TreeNode node = row.node != null ? row.node : s.fold(row).next;
                // Both verbs share this body; only "craftall" passes true, which is the Shift
                // behaviour.
                boolean all = "craftall".equals(verb);
                SlateCrafting.LOGGER.info("[Slate Crafting] harness: craft row {}{}: {}", arg,
                        all ? " (Shift: every time it is needed)" : "",
                        node != null && TreeActions.craft(s, node, all) ? "made" : "not possible here");
            });
            case "keep" -> () -> { var e = Trees.shown(); if (e != null) Trees.save(e, true); };
            case "name" -> () -> { var s = Trees.active(); if (s != null) s.rename(arg); };
            // Opens the planner's rename dialog.
            case "rename" -> () -> {
                var screen = class_310.method_1551().field_1755;
                if (screen instanceof PlannerScreen planner) planner.rename();
            };
            case "panel" -> () -> {
                var screen = class_310.method_1551().field_1755;
                if (screen instanceof PlannerScreen planner) planner.panel(!planner.panelOpen());
            };
            // The planner's outline and its graph, chosen by the same preference.
            case "graph" -> () -> graphView(true);
            case "outline" -> () -> graphView(false);
            case "fit" -> () -> { PlannerScreen planner = planner(); if (planner != null) planner.graph().fit(); };
            // Zoom and pan take decimals.
            case "zoom" -> () -> { PlannerScreen planner = planner(); if (planner != null) planner.graph().zoomTo(decimal(arg)); };
            case "pan" -> () -> {
                // "1.5x-20" splits into two parts; anything else with more or fewer parts does
                // nothing.
                PlannerScreen planner = planner(); var d = arg.toLowerCase(java.util.Locale.ROOT).split("x");
                if (planner != null && d.length == 2) planner.graph().panBy(decimal(d[0]), decimal(d[1]));
            };
            // Times the graph while it pans.
            case "graphperf" -> TreeShots::graphPerf;
            case "all" -> () -> {
                // The slot after the shown chips, at most the fourth.
                int[] at = TreeDock.INSTANCE.quick().placeOf(Math.min(4,
                        Trees.quick().size() + (Trees.recent() != null ? 1 : 0)));
                // The popup is placed relative to that slot, 11 to the left and 14 below it.
                SavedTreesPopup.open(at[0] - 11, at[1] + 14);
            };
            case "end" -> () -> view().scrollToEnd();
            case "clear" -> () -> { Popups.closeAll(); SlateToasts.clear(); Trees.clear(); };
            case "closepopups" -> Popups::closeAll;
            case "drag" -> () -> drag(arg);
            case "chipmenu" -> () -> chipMenu(number(arg));
            case "foldall" -> () -> timed("fold all", TreeSession::foldAll);
            case "unfoldall" -> () -> timed("unfold all", TreeSession::unfoldAll);
            case "perf" -> TreeShots::perf;
            case "style" -> () -> style(arg);
            case "window" -> () -> window(arg);
            default -> null;
        };
    }

    /** Times a whole-tree operation on the active tree and logs the row count after it. */
    private static void timed(String what, java.util.function.Consumer<TreeSession> action) {
        TreeSession s = Trees.active();
        if (s == null) return;
        long began = System.nanoTime();
        action.accept(s);
        int rows = s.rows().size();
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: {} took {} ms; {} rows now", what,
                String.format(java.util.Locale.ROOT, "%.2f", (System.nanoTime() - began) / 1e6), rows);
    }

    /**
     * Scrolls the view by 7 each frame for 180 frames, timing every draw, then logs the
     * average and the worst frame.
     */
    private static void perf() {
        TreeView view = view();
        int frames = 180;
        // One-element arrays, so the lambda can update these counts across frames.
        long[] sum = {0}, worst = {0};
        int[] count = {0};
        // The probe gets each frame's draw time; scrolling after each draw means the next frame
        // shows new rows.
        TreeView.probe = nanos -> {
            sum[0] += nanos;
            worst[0] = Math.max(worst[0], nanos);
            view.scrollBy(7);
            // After the 180th frame the probe clears itself, so it stops timing and scrolling.
            if (++count[0] < frames) return;
            TreeView.probe = null;
            SlateCrafting.LOGGER.info("[Slate Crafting] harness: a tree of {} rows drew in {} ms a frame on average, {} ms at worst, over {} frames of scrolling",
                    view.rowCount(),
                    String.format(java.util.Locale.ROOT, "%.3f", sum[0] / 1e6 / count[0]),
                    String.format(java.util.Locale.ROOT, "%.3f", worst[0] / 1e6), count[0]);
        };
    }

    private static void style(String name) {
        Slate.config().setStyle("VANILLA".equalsIgnoreCase(name.trim()) ? Style.VANILLA : Style.SLATE);
        MenuSlots.refresh();
        Reskin.invalidate();
    }

    /** Resizes the game window to {@code WxH}; anything else is ignored. */
    private static void window(String size) {
        String[] wh = size.toLowerCase(java.util.Locale.ROOT).split("x");
        // Both sides must parse to a positive size; "0x600" or "800" leaves the window alone.
        if (wh.length != 2 || number(wh[0]) <= 0 || number(wh[1]) <= 0) return;
        GLFW.glfwSetWindowSize(class_310.method_1551().method_22683().method_4490(),
                number(wh[0]), number(wh[1]));
    }

    /**
     * An unreadable number becomes 0, so a bad row index still names row 0 and a bad window size
     * is caught by the check above.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * An unreadable decimal becomes 1, which leaves a zoom at 100%.
     */
    private static float decimal(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private interface OnRow {
        void run(TreeSession session, TreeRow row);
    }

    /** Runs {@code then} on the row at the argument's index, if the active tree has one there. */
    private static void with(String index, OnRow then) {
        TreeSession s = Trees.active();
        if (s == null) return;
        java.util.List<TreeRow> rows = s.rows();
        // The index is checked against the rows of the active tree at the moment the shot runs,
        // not when it was queued.
        int i = number(index);
        if (i >= 0 && i < rows.size()) then.run(s, rows.get(i));
        else SlateCrafting.LOGGER.warn("[Slate Crafting] harness: the tree has no row {} (it has {})", i, rows.size());
    }

    private static dev.galvimex.slate.crafting.tree.TreeView view() {
        return class_310.method_1551().field_1755 instanceof PlannerScreen planner
                ? planner.view() : TreeDock.INSTANCE.view();
    }

    /** The open planner, or null when another screen is shown. */
    @Nullable
    private static PlannerScreen planner() {
        return class_310.method_1551().field_1755 instanceof PlannerScreen planner ? planner : null;
    }

    /**
     * Where the active tree's row {@code index} is drawn: in the planner's graph when that is
     * shown, else in the outline. {@code null} when there is no such row.
     */
    @Nullable
    private static int[] placeOf(int index) {
        TreeSession s = Trees.active();
        if (s == null || index < 0 || index >= s.rows().size()) return null;
        PlannerScreen planner = planner();
        String id = s.rows().get(index).id;
        // Graph places are used only when the planner is open and in graph mode; otherwise the
        // outline view gives the place.
        return planner != null && PlannerScreen.graphMode()
                ? planner.graph().placeOf(id) : view().placeOf(id);
    }

    /**
     * Switches the open planner between its graph and its outline. With no planner open the
     * choice is saved in the config instead.
     */
    private static void graphView(boolean on) {
        PlannerScreen planner = planner();
        if (planner != null) planner.graph(on);
        else if (TreeConfig.get().plannerGraph != on) {
            TreeConfig.get().plannerGraph = on;
            TreeConfig.save();
        }
    }

    /**
     * Pans the open graph for 180 frames, timing every draw, then logs the average and the
     * worst frame.
     */
    private static void graphPerf() {
        PlannerScreen planner = planner();
        if (planner == null || !PlannerScreen.graphMode()) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: graphperf needs the planner's graph open");
            return;
        }
        TreeGraph graph = planner.graph();
        int frames = 180;
        long[] sum = {0}, worst = {0};
        int[] count = {0};
        // This uses the same TreeView probe as perf, so running both at once would have the second
        // replace the first.
        TreeView.probe = nanos -> {
            sum[0] += nanos;
            worst[0] = Math.max(worst[0], nanos);
            // The graph moves a bit between frames, so every timed frame draws a changed view.
            graph.sweep(9f);
            if (++count[0] < frames) return;
            TreeView.probe = null;
            SlateCrafting.LOGGER.info("[Slate Crafting] harness: the graph of {} nodes drew in {} ms a frame on average, {} ms at worst, over {} frames of panning at {}%",
                    graph.nodeCount(),
                    String.format(java.util.Locale.ROOT, "%.3f", sum[0] / 1e6 / count[0]),
                    String.format(java.util.Locale.ROOT, "%.3f", worst[0] / 1e6), count[0],
                    Math.round(graph.zoom() * 100f));
        };
    }

    /** Presses and releases a mouse button on the active tree's row {@code index}, in the planner or the dock. */
    private static void press(int index, int button) {
        int[] at = placeOf(index);
        class_310 mc = class_310.method_1551();
        if (at == null || mc.field_1755 == null) return;
        // The planner gets the events as a screen; otherwise the row is in the dock, which takes
        // them itself.
        if (mc.field_1755 instanceof PlannerScreen) {
            mc.field_1755.method_25402(at[0], at[1], button);
            // The press may have closed the screen.
            if (mc.field_1755 != null) mc.field_1755.method_25406(at[0], at[1], button);
        } else {
            TreeDock.INSTANCE.mouseClicked(at[0], at[1], button);
            TreeDock.INSTANCE.mouseReleased(at[0], at[1], button);
        }
    }

    /** Moves the pointer onto the active tree's row {@code index}. */
    private static void point(int index) {
        int[] at = placeOf(index);
        if (at != null) pointAt(at);
    }

    /** Moves the pointer to a GUI-scaled place, converted to window pixels. */
    private static void pointAt(int[] at) {
        class_310 mc = class_310.method_1551();
        // The ratio of window pixels to GUI-scaled size; at a GUI scale of 2, a place of (100, 50)
        // becomes (200, 100) pixels.
        double scale = (double) mc.method_22683().method_4480() / mc.method_22683().method_4486();
        ((MouseHandlerAccessor) mc.field_1729).slate$setXpos(at[0] * scale);
        ((MouseHandlerAccessor) mc.field_1729).slate$setYpos(at[1] * scale);
    }

    /**
     * Drags the quick-access chip at slot {@code a} onto slot {@code b}, spread over
     * several ticks.
     */
    private static void drag(String ends) {
        String[] ab = ends.split("-");
        if (ab.length != 2) return;
        QuickAccess dock = TreeDock.INSTANCE.quick();
        // The chip places are read once, before the drag starts, so the steps that follow use them
        // even if the chips move.
        int[] from = dock.placeOf(number(ab[0])), to = dock.placeOf(number(ab[1]));
        pointAt(from);
        // The press waits two ticks after the pointer moves, so the dock can see the pointer over
        // the chip first.
        later(2, () -> {
            TreeDock.INSTANCE.mouseClicked(from[0], from[1], 0);
            // Moving 8 to the right before moving to the target gives the dock a drag that starts
            // away from the press point.
            TreeDock.INSTANCE.mouseDragged(from[0] + 8, from[1], 0, 8, 0);
            TreeDock.INSTANCE.mouseDragged(to[0], to[1], 0, to[0] - from[0] - 8, 0);
            pointAt(to);
        });
        // The release comes three ticks after the press, so the drag is drawn for a few ticks
        // before it ends.
        later(5, () -> {
            TreeDock.INSTANCE.mouseReleased(to[0], to[1], 0);
            SlateCrafting.LOGGER.info("[Slate Crafting] harness: chip {} dragged to place {}; quick access now {}",
                    ab[0], ab[1], Trees.quick().stream().map(e -> e.name().getString()).toList());
        });
    }

    /** Moves the pointer onto chip {@code slot} and right-clicks it two ticks later. */
    private static void chipMenu(int slot) {
        int[] at = TreeDock.INSTANCE.quick().placeOf(slot);
        pointAt(at);
        // The right-click waits two ticks after the pointer moves, as with a drag.
        later(2, () -> TreeDock.INSTANCE.mouseClicked(at[0], at[1], 1));
    }

    /** Deferred steps, each as the ticks left and its action. */
    private static final java.util.List<Object[]> LATER = new java.util.ArrayList<>();

    private static void later(int ticks, Runnable action) {
        LATER.add(new Object[] {ticks, action});
    }

    /** Islands the rows at the two indices and reports what the tree does about it. */
    private static void island(String ends) {
        TreeSession s = Trees.active();
        String[] ab = ends.split("-");
        if (s == null || ab.length != 2) return;
        java.util.List<TreeRow> rows = s.rows();
        int a = number(ab[0]), b = number(ab[1]);
        // Both rows must exist and hold nodes; an island row cannot be the end of another island.
        if (a < 0 || b < 0 || a >= rows.size() || b >= rows.size()
                || rows.get(a).node == null || rows.get(b).node == null) return;
        var refusal = s.island(rows.get(a).node.path, rows.get(b).node.path);
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: island between rows {} and {}: {}", a, b,
                refusal == null ? "made" : "refused, " + refusal);
    }

    /** Opens, or closes, the {@code index}th island of the active tree, if it has that many. */
    private static void open(int index, boolean open) {
        TreeSession s = Trees.active();
        // Island indices count from 0 in the marks' island list; any index out of range does
        // nothing.
        if (s == null || index < 0 || index >= s.marks.islands.size()) return;
        s.open(s.marks.islands.get(index), open);
    }

    // ----- Building, opening and reporting a tree ----------------------------------------

    /** The stack of the item with this id, or null when there is no such item. */
    @Nullable
    private static dev.emi.emi.api.stack.EmiStack stack(String item) {
        // A malformed id gives null here, and it is reported below as no such item.
        var id = class_2960.method_12829(item.trim());
        class_1792 found = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
        if (found == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such item: {}", item);
            return null;
        }
        return dev.emi.emi.api.stack.EmiStack.of(found);
    }

    @Nullable
    private static dev.emi.emi.api.recipe.EmiRecipe recipeOf(dev.emi.emi.api.stack.EmiStack stack) {
        // BoM's own pick first, then a crafting recipe, then the first other one.
        dev.emi.emi.api.recipe.EmiRecipe preferred = dev.emi.emi.bom.BoM.getRecipe(stack);
        if (preferred != null) return preferred;
        dev.emi.emi.api.recipe.EmiRecipe first = null;
        for (dev.emi.emi.api.recipe.EmiRecipe recipe : dev.emi.emi.api.EmiApi.getRecipeManager().getRecipesByOutput(stack)) {
            // Only recipes that can go in a recipe tree and whose first output is this very stack
            // count as candidates.
            if (!recipe.supportsRecipeTree() || recipe.getOutputs().isEmpty()
                    || !recipe.getOutputs().get(0).isEqual(stack)) continue;
            // A crafting recipe wins at once; otherwise the first candidate that was met is used.
            if (recipe.getCategory() == dev.emi.emi.api.recipe.VanillaEmiRecipeCategories.CRAFTING) return recipe;
            if (first == null) first = recipe;
        }
        return first;
    }

    /** Builds a tree for {@code item} and reports its shape. */
    private static void goal(String item) {
        var stack = stack(item);
        var recipe = stack == null ? null : recipeOf(stack);
        if (recipe == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: nothing makes {}", item);
            return;
        }
        Tree.start(recipe, false);
        TreeSession s = Trees.active();
        if (s == null) return;
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: tree of {}: {} places, {} steps", item,
                s.outline().all.size(), s.outline().all.stream().filter(TreeNode::step).count());
        // One line per row, indented by its depth.
        java.util.List<TreeRow> rows = s.rows();
        for (int i = 0; i < rows.size(); i++) {
            TreeRow r = rows.get(i);
            String what = r.node != null
                    ? TreeActions.name(r.node.ingredient()).getString()
                            + (r.node.step() ? "" : " (raw)")
                    : "island of " + r.hidden.size();
            SlateCrafting.LOGGER.info("[Slate Crafting] harness:   row {}: {}{}", i, "  ".repeat(r.depth), what);
        }
    }

    /**
     * Builds a tree for {@code item_id|recipe_id|recipe_id|...}: the goal, then a chosen
     * recipe for each further place, so a branch's sub-steps can be walked one by one.
     */
    private static void chain(String arg) {
        String[] parts = arg.split("\\|");
        var stack = stack(parts[0]);
        var recipe = stack == null ? null : recipeOf(stack);
        if (recipe == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: nothing makes {}", parts[0]);
            return;
        }
        // Each later part is a recipe id; a bare name gets the default namespace, and one with ':'
        // is used as written.
        TreeSession s = Trees.start(recipe);
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i].trim();
            var id = name.contains(":") ? class_2960.method_12829(name)
                    : class_2960.method_60656(name);
            var step = id == null ? null : dev.emi.emi.api.EmiApi.getRecipeManager().getRecipe(id);
            // The recipe is filed under the item of its first output; a recipe with no output or
            // an unknown item is skipped and logged.
            class_1792 made = step == null || step.getOutputs().isEmpty() ? null
                    : class_7923.field_41178
                            .method_17966(step.getOutputs().get(0).getId()).orElse(null);
            if (made == null) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] harness: the viewer does not know the recipe {}", name);
                continue;
            }
            // Resolutions are added one by one, in the order given, on the tree this call just
            // started.
            s.tree.addResolution(dev.emi.emi.api.stack.EmiStack.of(made), step);
        }
        TreeDock.INSTANCE.open();
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: chain of {}: {} places, {} steps", parts[0],
                s.outline().all.size(), s.outline().all.stream().filter(TreeNode::step).count());
    }

    /** Picks {@code item}'s recipe for the open tree, by the id the viewer knows it under. */
    private static void resolve(TreeSession s, class_1792 item, String recipeId) {
        var recipe = dev.emi.emi.api.EmiApi.getRecipeManager().getRecipe(
                class_2960.method_60656(recipeId));
        if (recipe != null) s.tree.addResolution(dev.emi.emi.api.stack.EmiStack.of(item), recipe);
        else SlateCrafting.LOGGER.warn("[Slate Crafting] harness: the viewer does not know the recipe {}", recipeId);
    }

    // ----- A very large tree ---------------------------------------------------------------------

    /**
     * Builds a tree of up to 500 made-up crafting steps over the first items of the registry,
     * each step making one item from two of the next and one of the one after, and shows it.
     */
    private static void big() {
        java.util.List<class_1792> items = new java.util.ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            // Air is skipped, so no made-up recipe uses or makes it.
            if (item != class_1802.field_8162) items.add(item);
            if (items.size() >= 1001) break;
        }
        // At most 500 steps, fewer when the registry has fewer items.
        int steps = Math.min(500, (items.size() - 1) / 2);
        java.util.List<dev.emi.emi.api.recipe.EmiRecipe> recipes = new java.util.ArrayList<>();
        for (int i = 0; i < steps; i++) {
            java.util.List<dev.emi.emi.api.stack.EmiIngredient> inputs = java.util.List.of(
                    dev.emi.emi.api.stack.EmiStack.of(items.get(2 * i + 1), 2),
                    dev.emi.emi.api.stack.EmiStack.of(items.get(2 * i + 2)));
            // Ids are in this mod's namespace; each recipe is also put in TreeCodec.EXTRA under
            // its id.
            var id = class_2960.method_60655("slate_crafting", "/tree/big/" + i);
            var recipe = new dev.emi.emi.api.recipe.EmiCraftingRecipe(inputs,
                    dev.emi.emi.api.stack.EmiStack.of(items.get(i)), id);
            recipes.add(recipe);
            dev.galvimex.slate.crafting.tree.TreeCodec.EXTRA.put(id, recipe);
        }
        TreeSession s = Trees.start(recipes.get(0));
        // Items below "steps" use their made-up recipe; the items from "steps" to 2*"steps" are leaves.
        for (int i = 1; i < steps; i++) s.tree.resolutions.put(dev.emi.emi.api.stack.EmiStack.of(items.get(i)), recipes.get(i));
        // Mapping an item to null marks it as raw, so these inputs end their branches.
        for (int i = steps; i <= 2 * steps; i++) s.tree.resolutions.put(dev.emi.emi.api.stack.EmiStack.of(items.get(i)), null);
        // The resolutions are written straight into the map, so the tree is recalculated once when
        // all are in.
        s.tree.recalculate();
        s.rename(class_2561.method_43471("slate_crafting.tree.dev.big").getString());
        TreeDock.INSTANCE.open();
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: the big tree has {} places, {} of them steps",
                s.outline().all.size(), s.outline().all.stream().filter(TreeNode::step).count());
    }

    private static void sample() {
        var furnace = dev.emi.emi.api.EmiApi.getRecipeManager().getRecipe(
                class_2960.method_60656("blast_furnace"));
        if (furnace == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: the viewer does not know the blast furnace's recipe");
            return;
        }
        TreeSession s = Trees.start(furnace);
        // A few steps deep: the furnace, smooth stone, stone and iron.
        resolve(s, class_1802.field_8732, "furnace");
        resolve(s, class_1802.field_20389, "smooth_stone");
        resolve(s, class_1802.field_20391, "stone");
        resolve(s, class_1802.field_8620, "iron_ingot_from_smelting_raw_iron");
        TreeDock.INSTANCE.open();
    }

    // ----- When the harness calls, and when the viewer is ready to be asked ----------------------

    /** Shots waiting for EMI to load. */
    private static final java.util.List<Runnable> PENDING = new java.util.ArrayList<>();

    /** Queues {@code action} to run once EMI has loaded, logging a failure. */
    private static void whenLoaded(String id, Runnable action) {
        // Each shot is wrapped, so one failing shot is logged with its id and the shots after it
        // still run.
        PENDING.add(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                SlateCrafting.LOGGER.error("[Slate Crafting] harness: {} failed", id, e);
            }
        });
    }

    private static void tick() {
        // Deferred steps run every tick, even while EMI is still loading.
        if (!LATER.isEmpty()) {
            // Due actions run only after the countdown loop ends, so a failure in one is logged
            // without leaving the other entries half counted.
            java.util.List<Runnable> now = new java.util.ArrayList<>();
            java.util.Iterator<Object[]> it = LATER.iterator();
            while (it.hasNext()) {
                Object[] entry = it.next();
                // Each deferred step counts down once per tick; a step added with 2 ticks runs on
                // the second tick after it was queued, and one added with 0 or 1 runs on the next
                // tick.
                int left = (int) entry[0] - 1;
                // Due steps are removed here and collected first, so an action that queues another
                // later step does not change LATER while it is being iterated.
                if (left <= 0) {
                    it.remove();
                    now.add((Runnable) entry[1]);
                } else {
                    entry[0] = left;
                }
            }
            for (Runnable action : now) {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    SlateCrafting.LOGGER.error("[Slate Crafting] harness: a later step failed", e);
                }
            }
        }
        // Shots wait until EMI reports it has loaded, because they ask EMI for recipes and stacks;
        // deferred steps above do not wait.
        if (!dev.emi.emi.runtime.EmiReloadManager.isLoaded()) return;
        if (PENDING.isEmpty()) return;
        // The pending shots are copied and the list is cleared before any of them runs, so a shot
        // that queues another shot leaves it for the next tick instead of changing the list
        // mid-loop.
        java.util.List<Runnable> due = new java.util.ArrayList<>(PENDING);
        PENDING.clear();
        for (Runnable action : due) action.run();
    }
}
