/*
 * Hosts the planner for the active tree session, with a list or graph view of the tree, a
 * total-cost strip below it and an optional side panel on the right. Each render pass clears the
 * hover results, syncs the session through prepare, and then renderContent draws the pinned-recipe
 * strip, the active view, the panel and the cost cells. While drawing, each of these records the
 * tooltip and hovered stack that the input handlers read afterwards. Mouse and key events go
 * through a fixed order: header widgets, pinned recipes, title rename, active view, panel,
 * hovered-stack EMI actions, then the back binding. The view mode and panel flags are kept in
 * TreeConfig and saved whenever they change.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.EmiRenderHelper;
import dev.emi.emi.EmiUtil;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.input.EmiBind;
import dev.emi.emi.input.EmiInput;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiHistory;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.screen.RecipeScreen;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.team.client.TeamPinsClient;
import dev.galvimex.slate.crafting.team.client.TeamTrees;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/**
 * Crafting-plan planner: the tree on the left, the total-cost strip along the bottom, and a collapsible
 * side panel on the right.
 */
public abstract class PlannerScreen extends SlateScreen implements TreeView.Host {
    /**
     * Screen handed to method_1507 by back(); it may be null.
     */
    public class_465<?> old;

    /**
     * Pixel gap between the tree, the cost strip and the panel.
     */
    private static final int GAP = 6;
    /**
     * Side of a square header button and height of one cost-strip row.
     */
    private static final int CELL = 20;
    /**
     * flowCost sizes the strip as CELL + 4 + rows * CELL, so this is the one-row height (44) and
     * COST_MAX is the two-row height (64).
     */
    private static final int COST_MIN = CELL * 2 + 4;
    private static final int COST_MAX = CELL * 3 + 4;
    /**
     * Bounds for the panel width, which is otherwise 28% of the content width.
     */
    private static final int PANEL_MIN = 156;
    private static final int PANEL_MAX = 250;

    /**
     * Both views exist at all times, but only the one matching graphMode() is laid out and gets
     * input.
     */
    private final TreeView view = new TreeView(this);
    private final TreeGraph graph = new TreeGraph(this);
    /**
     * Assigned in build; graph(boolean) checks for null because it can run before that.
     */
    private PlannerViewSwitch viewSwitch;
    // Pinned recipes, drawn above the tree.
    private final QuickAccess quick = new QuickAccess();
    // Eases 0→1 on open so the plates fade in instead of snapping.
    private final Anim entrance = new Anim(0, 240, Ease.OUT_CUBIC);
    /**
     * Created in build, and its widgets are registered on this screen.
     */
    private PlannerPanel panel;

    private SlateIconButton lessButton;
    private SlateIconButton moreButton;
    private SlateIconButton keepButton;
    private SlateIconButton foldButton;
    private SlateIconButton unfoldAllButton;
    private SlateIconButton foldAllButton;
    private SlateIconButton panelButton;
    private SlateIconButton menuButton;
    /**
     * Null unless TeamPinsClient.active() held when build ran, so prepare checks for null before
     * syncing it.
     */
    private @Nullable SlateIconButton teamButton;
    private SlateButton countButton;
    private SlateTextField nameField;
    /**
     * True while the rename field replaces the title; the key, click and title paths all branch on
     * it.
     */
    private boolean naming;

    /**
     * Every rect starts empty until build fills area and splits it; a zero width is what marks the
     * panel as collapsed.
     */
    private Rect area = Rect.of(0, 0, 0, 0);
    private Rect treeRect = area;
    private Rect costRect = area;
    private Rect panelRect = area;
    /**
     * Width shared by the tree and the cost strip, which is the content width minus the panel and
     * one GAP.
     */
    private int leftW;
    /**
     * Right limit for the title hover zone and the rename field, recomputed in prepare as 10 px
     * left of the header actions.
     */
    private int titleRight;

    /**
     * Pixel offset into the cost cells; the scroll handler can push it out of range, and cost()
     * clamps it back when it next draws.
     */
    private int costScroll;
    /**
     * Rebuilt by flowCost on every prepare, with y measured from the top of the cell area before
     * scrolling.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Total height of the flowed cells, one CELL per row, used for strip height, scroll range and
     * scrollbar size.
     */
    private int costContent;

    /**
     * Hover results from the latest draw; clicks and key presses act on them until the next frame
     * clears them.
     */
    private @Nullable EmiStackInteraction hoveredStack;
    private @Nullable List<class_5684> tooltip;

    /** One cost cell: an ingredient with its amount, or the leftovers caption. */
    private record Cell(TreeFigures.Raw raw, boolean leftover, int x, int y, int w,
                        @Nullable String text, @Nullable class_2561 caption) {
    }

    /**
     * Keeps old both in the superclass call and in this class's own field for back().
     */
    protected PlannerScreen(@Nullable class_465<?> old) {
        super(class_2561.method_43471("slate_crafting.planner.title"), old);
        this.old = old;
        // Pinning the value to 0 and then targeting 1 makes method_25420 scale the plate alpha up
        // from transparent.
        entrance.snap(0);
        entrance.set(1);
    }

    /** The list view of the tree. */
    TreeView view() {
        return view;
    }

    /** The graph view of the tree. */
    TreeGraph graph() {
        return graph;
    }

    /** Whether the tree is shown as a graph rather than a list. */
    static boolean graphMode() {
        return TreeConfig.get().plannerGraph;
    }

    /** Switches between graph and list view, syncing the switch and persisting the choice in the config. */
    void graph(boolean on) {
        // Leaving early when nothing changes skips the save and the click sound.
        if (graphMode() == on) {
            return;
        }
        TreeConfig.get().plannerGraph = on;
        TreeConfig.save();
        if (viewSwitch != null) {
            viewSwitch.show(on);
        }
        SlateSounds.click();
        // Centre on the selection in whichever view is coming into force.
        TreeSession s = Trees.active();
        if (s != null && s.selected != null) {
            if (on) {
                graph.reveal(s.selected);
            } else {
                view.reveal(s.selected);
            }
        }
    }

    /** Opens the rename field — the clickable plan title does the same. */
    void rename() {
        // With no active plan there is nothing to rename, so the field stays hidden.
        if (Trees.active() != null) {
            naming(true, false);
        }
    }

    /** Shows or collapses the right panel — it spends about 28% of the canvas while shown. */
    void panel(boolean open) {
        // An unchanged flag leaves the layout alone and avoids a config save.
        if (TreeConfig.get().plannerPanel == open) {
            return;
        }
        TreeConfig.get().plannerPanel = open;
        TreeConfig.save();
        // panelRect is only computed in build, so the saved flag changes the layout only once
        // build runs again.
        method_41843();
    }

    protected void build() {
        // Everything below is rebuilt from scratch, which is why naming and the panel are
        // re-created rather than kept.
        RecipeScreen.resolve = null;

        // Header actions; prepare() hides the plan ones while no plan is open.
        menuButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.DOTS, class_2561.method_43471("slate_crafting.tree.more"), () -> {
            TreeSession s = Trees.active();
            if (s != null) {
                TreeMenus.tree(s, menuButton.method_46426(), menuButton.method_46427() + 21, true);
            }
        }));
        panelButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.PANEL, class_2561.method_43473(),
                () -> panel(!TreeConfig.get().plannerPanel)));
        foldAllButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.WINDOWED, class_2561.method_43471("slate_crafting.tree.menu.fold_all"), () -> {
            TreeSession s = Trees.active();
            if (s != null) {
                s.foldAll();
            }
        }));
        unfoldAllButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.FULLSCREEN, class_2561.method_43471("slate_crafting.tree.menu.unfold_all"), () -> {
            TreeSession s = Trees.active();
            if (s != null) {
                s.unfoldAll();
            }
        }));
        foldButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.SELECTION, class_2561.method_43473(), () -> {
            TreeSession s = Trees.active();
            if (s != null) {
                TreeView.foldMode(s, !s.foldMode);
            }
        }));
        keepButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.BOOKMARK, class_2561.method_43473(), () -> {
            TreeEntry e = Trees.shown();
            if (e != null) {
                Trees.save(e, !e.saved);
            }
        }));
        // The team action exists only when TeamPinsClient.active() holds at build time; turning it
        // on later needs another build.
        teamButton = TeamPinsClient.active() ? addHeaderAction(TeamTrees.button(CELL)) : null;
        moreButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.PLUS, class_2561.method_43471("slate_crafting.tree.batches.more"), () -> batches(1)));
        // The label starts at "x1" and prepare rewrites and widens it to the real batch count; a
        // click sets the ideal batch.
        countButton = addHeaderAction(new SlateButton(0, 0, CELL + 10, CELL, class_2561.method_43470("x1"), this::ideal).variant(SlateButton.Variant.GHOST));
        lessButton = addHeaderAction(new SlateIconButton(0, 0, CELL, Icon.MINUS, class_2561.method_43471("slate_crafting.tree.batches.less"), () -> batches(-1)));
        // The list/graph toggle; {@link #prepare} keeps it in sync with the config.
        viewSwitch = addHeaderAction(new PlannerViewSwitch(graphMode(), field_22789 >= 600, () -> graph(!graphMode())));

        // The title doubles as a rename field, opened by clicking the title or via {@link #rename}.
        nameField = add(new SlateTextField(headerTitleX() - 4, 7, 160, CELL - 2, class_2561.method_43471("slate_crafting.tree.rename.title")));
        // Hidden until naming(true, …) shows it, and naming is reset because any earlier edit
        // belonged to a field that no longer exists.
        nameField.maxLength(48);
        nameField.onEnter(() -> naming(false, true));
        nameField.onEscape(() -> naming(false, false));
        nameField.field_22764 = false;
        naming = false;

        // The side panel; its widgets join this screen.
        panel = new PlannerPanel(child -> add(child));

        // Worked split for an open panel at 600 px width: 0.28 × 600 = 168, which lies inside
        // 156–250, leaving leftW = 600 − 168 − 6 = 426. At 400 px, 112 is raised to 156.
        area = contentRect();
        boolean open = TreeConfig.get().plannerPanel;
        int panelW = open ? class_3532.method_15340(Math.round(area.w() * 0.28f), PANEL_MIN, PANEL_MAX) : 0;
        leftW = open ? area.w() - panelW - GAP : area.w();
        // A provisional one-row strip; flowCost resizes it to the cost content on the first
        // prepare.
        placeCost(COST_MIN);
        // Empty while collapsed; the input and render paths test its width.
        panelRect = open ? Rect.of(area.right() - panelW, area.y(), panelW, area.h()) : Rect.of(0, 0, 0, 0);
        // A collapsed panel still gets the empty rect, so its contains() tests should not match
        // any point.
        panel.setRect(panelRect);
    }

    /** Splits the left canvas between tree and cost strip. */
    private void placeCost(int costH) {
        // The tree takes everything above the strip except one GAP; the strip hangs from the
        // bottom of area.
        treeRect = Rect.of(area.x(), area.y(), leftW, area.h() - costH - GAP);
        costRect = Rect.of(area.x(), area.bottom() - costH, leftW, costH);
    }

    private void batches(int by) {
        TreeSession s = Trees.active();
        if (s != null) {
            // The cast to long makes the multiplication happen in long arithmetic; with Shift
            // held, 5 batches and the plus button gives 5 + 16 = 21.
            s.batches(s.tree.batches + (long)by * (EmiInput.isShiftDown() ? 16 : 1));
        }
    }

    /** Sets the batch count to EMI's ideal batch for the goal. */
    private void ideal() {
        TreeSession s = Trees.active();
        if (s != null) {
            // Passes EMI's suggested batch straight to the session, which replaces the current
            // count.
            s.batches(s.tree.cost.getIdealBatch(s.tree.goal, 1L, 1L));
        }
    }

    private void naming(boolean on, boolean keep) {
        TreeSession s = Trees.active();
        // Opening seeds the field with the current display name and gives it focus, so typing goes
        // to it at once.
        if (on && s != null) {
            nameField.method_1852(s.displayName().getString());
            nameField.field_22764 = true;
            nameField.method_1872(false);
            nameField.method_1884(0);
            method_25395(nameField);
            nameField.method_25365(true);
            naming = true;
            return;
        }
        // Only an edit that is open and confirmed renames the plan; Escape passes keep=false, so
        // the edit is dropped.
        if (naming && keep && s != null) {
            s.rename(nameField.method_1882());
        }
        naming = false;
        nameField.field_22764 = false;
        nameField.method_25365(false);
        // Focus is only cleared when the field holds it, so another widget's focus is left alone.
        if (method_25399() == nameField) {
            method_25395(null);
        }
    }

    @Override
    public class_2561 method_25440() {
        // While editing, an empty title stops the old name from being drawn under the field.
        if (naming) {
            return class_2561.method_43473();          // the rename field stands in for the title
        }
        TreeSession s = Trees.active();
        return s == null ? super.method_25440() : s.displayName();
    }

    /** Syncs the header widgets, the cost strip and the panel with the active session. */
    private void prepare(@Nullable TreeSession s) {
        boolean tree = s != null;
        // Plan-only actions are shown exactly when a session exists; panelButton and teamButton
        // stay visible either way.
        for (SlateIconButton b : List.of(lessButton, moreButton, keepButton, foldButton, unfoldAllButton, foldAllButton, menuButton)) {
            b.field_22764 = tree;
        }
        countButton.field_22764 = tree;
        viewSwitch.field_22764 = tree;
        viewSwitch.show(graphMode());
        TreeChrome.panel(panelButton, TreeConfig.get().plannerPanel);
        // With no plan, the panel is hidden and any open rename is dropped without saving, since
        // there is no session to rename.
        if (!tree) {
            panel.hidden();
            if (naming) {
                naming(false, false);
            }
            return;
        }

        // A button that resizes changes what's beside it; re-seat the header only when it actually did.
        String count = "x" + s.tree.batches;
        // Comparing against the shown label means the resize and header reflow happen only on
        // frames where the count changed.
        if (!count.equals(countButton.method_25369().getString())) {
            countButton.method_25355(class_2561.method_43470(count));
            // Width is at least 26 px, else text width plus 12 px of padding.
            countButton.method_25358(Math.max(CELL + 6, SlateDraw.width(count) + 12));
            countButton.tip(List.of(class_2561.method_43469("slate_crafting.tree.batches", s.tree.batches),
                    class_2561.method_43471("slate_crafting.tree.batches.tip").method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF))));
            reflowHeaderActions();
        }
        // The minus button is disabled at one batch; scrolling and Shift can still pass other
        // values to s.batches.
        lessButton.field_22763 = s.tree.batches > 1;
        TreeChrome.foldMode(foldButton, s);
        TreeEntry entry = Trees.shown();
        if (entry != null) {
            keepButton.field_22763 = entry.writable();
            TreeChrome.keep(keepButton, entry);
        }
        if (teamButton != null) {
            TeamTrees.sync(teamButton);
        }
        // Computed after any reflow above, so it matches the header as it now stands.
        titleRight = headerActionsLeft() - 10;

        if (naming) {
            // Text width + 40, clamped to at least 120 and at most the room left of titleRight,
            // with 120 as the upper bound when that room is smaller.
            nameField.method_25358(class_3532.method_15340(SlateDraw.width(nameField.method_1882()) + 40, 120, Math.max(120, titleRight - nameField.method_46426())));
        }

        // Flowing the cells also resizes the strip and the tree, so the rects change from frame to
        // frame with the content.
        flowCost(s);
        if (TreeConfig.get().plannerPanel) {
            panel.prepare(s);
        } else {
            panel.hidden();
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25420(g, mouseX, mouseY, partialTick);
        // The animation value is clamped so the eased value never gives an alpha outside 0–1.
        float a = class_3532.method_15363(entrance.get(), 0, 1);
        // The cost strip and the panel only show with a plan.
        plate(g, treeRect, a);
        if (Trees.active() != null) {
            plate(g, costRect, a);
            if (panelRect.w() > 0) {
                plate(g, panelRect, a);
            }
        }
    }

    private static void plate(class_332 g, Rect r, float alpha) {
        // Zero width covers the collapsed panel and any rect that has not been laid out yet.
        if (r.w() <= 0) {
            return;
        }
        Theme t = Theme.current();
        // The vanilla theme draws a translucent fill with a black outer outline and a faint white
        // inner one; other themes use their palette.
        if (t.isVanilla()) {
            g.method_25294(r.x(), r.y(), r.right(), r.bottom(), Colors.scaleAlpha(0xA8000000, alpha));
            SlateDraw.outline(g, r.x(), r.y(), r.w(), r.h(), Colors.scaleAlpha(0xFF000000, alpha), 0);
            SlateDraw.outline(g, r.x() + 1, r.y() + 1, r.w() - 2, r.h() - 2, Colors.scaleAlpha(0x38FFFFFF, alpha), 0);
        } else {
            SlateDraw.plate(g, r.x(), r.y(), r.w(), r.h(), t.palette().bg2(), t.palette().border(), 0.40f, alpha);
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Cleared at the start of every pass, so a stale hover from a frame where nothing is under
        // the mouse cannot reach the tooltip or input handlers.
        tooltip = null;
        hoveredStack = null;
        // No session is synced while EMI is reloading; prepare(null) then hides the plan controls.
        TreeSession s = EmiReloadManager.isLoaded() ? Trees.sync() : null;
        // Runs before the superclass draw so that titleRight, the cost cells and the rects are
        // current for the rest of the pass.
        prepare(s);
        super.method_25394(g, mouseX, mouseY, partialTick);
        // Drawn last so it sits above everything; an open popup suppresses it.
        if (tooltip != null && !tooltip.isEmpty() && !Popups.any()) {
            EmiRenderHelper.drawTooltip(this, EmiDrawContext.wrap(g), tooltip, mouseX, mouseY);
        }
    }

    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        TreeSession s = EmiReloadManager.isLoaded() ? Trees.active() : null;
        // Any open popup blocks hovering everywhere in this screen, so tooltips and hovered stacks
        // stay unset under it.
        boolean free = !Popups.any();
        // The finally block pairs exitPanel with this call, even on the early return for an empty
        // tree.
        Theme.enterPanel();
        try {
            // Pinned recipes sit above the tree, which fills the space beneath them.
            int top = treeRect.y() + 3;
            // The pinned strip takes 28 px from the top of the tree area when there are pins.
            if (QuickAccess.any()) {
                quick.setBounds(treeRect.x() + 5, top, treeRect.w() - 10);
                quick.render(g, mouseX, mouseY, partialTick);
                top += 28;
                // A faint rule holds the strip off the tree so the two don't run together.
                g.method_25294(treeRect.x() + 5, top - 1, treeRect.right() - 5, top, Theme.current().isVanilla() ? 0x40FFFFFF : Theme.current().palette().border());
            } else {
                quick.hidden();
            }

            // Both views get a null session before the empty-state message is drawn in the middle
            // of the tree area.
            if (s == null) {
                view.render(g, null, mouseX, mouseY, partialTick);
                graph.render(g, null, mouseX, mouseY, partialTick);
                empty(g);
                return;
            }

            // Only the active view is laid out and drawn.
            if (graphMode()) {
                // The graph is inset 1 px on every side, while the list takes 2 px more off the
                // top and bottom.
                graph.setBounds(treeRect.x() + 1, top + 1, treeRect.w() - 2, treeRect.bottom() - top - 2);
                graph.render(g, s, mouseX, mouseY, partialTick);
                if (free && graph.contains(mouseX, mouseY)) {
                    tooltip = graph.tooltip();
                    EmiStackInteraction node = graph.hoveredStack();
                    if (!node.isEmpty()) {
                        hoveredStack = node;
                    }
                }
            } else {
                view.setBounds(treeRect.x() + 1, top + 2, treeRect.w() - 2, treeRect.bottom() - top - 4);
                view.render(g, s, mouseX, mouseY, partialTick);
                if (free && view.contains(mouseX, mouseY)) {
                    tooltip = view.tooltip();
                    EmiStackInteraction row = view.hoveredStack();
                    if (!row.isEmpty()) {
                        hoveredStack = row;
                    }
                }
            }
            // The pencil sits 4 px after the title, or at titleRight when the title is wider than
            // the room it has.
            if (!naming && free && overTitle(mouseX, mouseY)) {
                int tx = headerTitleX() + Math.min(SlateDraw.width(Fonts.heading(method_25440())), titleRight - headerTitleX()) + 4;
                Icons.draw(g, Icon.EDIT, tx, 12, 8, TreePaint.muted());
            }

            // Panel hover values only replace the view's when they are non-null, so an empty panel
            // area keeps nothing stale, since both were cleared this frame.
            if (panelRect.w() > 0) {
                panel.render(g, s, mouseX, mouseY, partialTick, free);
                if (panel.contains(mouseX, mouseY)) {
                    if (panel.tooltip() != null) {
                        tooltip = panel.tooltip();
                    }
                    if (panel.hoveredStack() != null) {
                        hoveredStack = panel.hoveredStack();
                    }
                }
            }
            // Drawn last, so a hovered cost cell's tooltip and stack replace any set earlier in
            // the pass.
            cost(g, s, mouseX, mouseY, partialTick, free);
        } finally {
            Theme.exitPanel();
        }
    }

    private boolean overTitle(double mx, double my) {
        int tx = headerTitleX();
        // The hit zone is the header band from y 4 to 28, from 2 px left of the title to 16 px
        // past its end, cut off at titleRight.
        return Trees.active() != null && my >= 4.0 && my < 28.0
                && mx >= tx - 2 && mx < Math.min(titleRight, tx + SlateDraw.width(Fonts.heading(method_25440())) + 16);
    }

    private void empty(class_332 g) {
        boolean van = Theme.current().isVanilla();
        int width = treeRect.w() - 40;
        List<class_5481> lines = field_22793.method_1728(
                class_2561.method_43471(EmiReloadManager.isLoaded() ? "slate_crafting.planner.empty" : "emi.reloading"),
                Math.min(300, width));
        List<class_5481> how = field_22793.method_1728(
                class_2561.method_43471(QuickAccess.any() ? "slate_crafting.tree.empty" : "slate_crafting.tree.empty.none"),
                Math.min(300, width));
        int cx = treeRect.x() + treeRect.w() / 2;
        // Centres the icon and both text blocks vertically, taking about 5 px per wrapped line
        // above the middle.
        int y = treeRect.y() + treeRect.h() / 2 - 24 - (lines.size() + how.size()) * 5;
        Icons.draw(g, Icon.LAN, cx - 12, y, 24, TreePaint.dim());
        y += 32;
        for (class_5481 line : lines) {
            g.method_51430(field_22793, line, cx - field_22793.method_30880(line) / 2, y, TreePaint.muted(), van);
            y += 11;
        }
        y += 6;
        for (class_5481 line : how) {
            g.method_51430(field_22793, line, cx - field_22793.method_30880(line) / 2, y, TreePaint.dim(), van);
            y += 10;
        }
    }

    /** Flows the raw cost and the leftovers into cells and sizes the strip to its content. */
    private void flowCost(TreeSession s) {
        // The 7 px inset matches cost(), so positions worked out here line up with costRect when
        // drawn.
        int x = area.x() + 7;
        int right = area.x() + leftW - 7;
        cells.clear();
        int cx = x;
        int cy = 0;
        for (TreeFigures.Raw raw : s.raws()) {
            // Cells show "have/wanted" while something is missing and only "wanted" once covered,
            // with "~" in front when the figure is estimated.
            String text = (raw.estimated ? "~" : "") + (raw.missing <= 0
                    ? TreeTips.amount(raw.ingredient, raw.wanted, 1.0f)
                    : TreeTips.amount(raw.ingredient, raw.have(), 1.0f) + "/" + TreeTips.amount(raw.ingredient, raw.wanted, 1.0f));
            // A cell is the 20 px icon, the text and 8 px of padding.
            int w = CELL + field_22793.method_1727(text) + 8;
            // The cx > x test always lets the first cell of a row in, even if it is wider than the
            // row.
            if (cx + w > right && cx > x) {
                cx = x;
                cy += CELL;
            }
            cells.add(new Cell(raw, false, cx, cy, w, text, null));
            cx += w;
        }
        if (!s.leftovers().isEmpty()) {
            class_2561 caption = class_2561.method_43471("emi.leftovers");
            int cw = field_22793.method_27525(caption) + 8;
            // The caption breaks to a new row when it would not fit with its 12 px gap and room
            // for two more cells; otherwise only the gap is added.
            if (cx > x && cx + 12 + cw + CELL * 2 > right) {
                cx = x;
                cy += CELL;
            } else if (cx > x) {
                cx += 12;
            }
            // The caption cell has no raw and no text; cost() skips it before touching either.
            cells.add(new Cell(null, true, cx, cy, cw, null, caption));
            cx += cw;
            for (TreeFigures.Raw raw : s.leftovers()) {
                String text = (raw.estimated ? "~" : "") + TreeTips.amount(raw.ingredient, raw.wanted, 1.0f);
                int w = CELL + field_22793.method_1727(text) + 8;
                if (cx + w > right && cx > x) {
                    cx = x;
                    cy += CELL;
                }
                cells.add(new Cell(raw, true, cx, cy, w, text, null));
                cx += w;
            }
        }
        // Content is one row taller than the last row's top, so a single row gives 20.
        costContent = cy + CELL;
        // Taller screens (area height 230 or more) allow two visible rows, and others one. For
        // example, 60 px of content gives min(2, 3) = 2 rows, a strip of 20 + 4 + 40 = 64.
        int rows = Math.max(1, Math.min(area.h() >= 230 ? 2 : 1, costContent / CELL));
        placeCost(class_3532.method_15340(CELL + 4 + rows * CELL, COST_MIN, COST_MAX));
    }

    private void cost(class_332 g, TreeSession s, int mouseX, int mouseY, float partialTick, boolean free) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        int x = costRect.x() + 7;
        int right = costRect.right() - 7;
        int top = costRect.y() + 5;
        g.method_51439(field_22793, Fonts.heading(class_2561.method_43471("emi.total_cost")), x, top, van ? 0xFFFFFFFF : p.textMuted(), van);
        class_2561 far = s.complete() ? class_2561.method_43471("slate_crafting.tree.state.done")
                : TreeTips.counted("slate_crafting.planner.cost.progress", s.steps(), Math.round(s.fraction() * 100), s.stepsDone(), s.steps());
        g.method_51439(field_22793, far, right - field_22793.method_27525(far), top,
                s.complete() ? TreePaint.success() : TreePaint.dim(), van);
        TreePaint.bar(g, x, top + 11, right - x, van ? 1 : 2, s.fraction(),
                van ? 0x60FFFFFF : p.border(), s.complete() ? TreePaint.success() : TreePaint.accent());

        int areaTop = top + 16;
        int areaBottom = costRect.bottom() - 3;
        // The visible height is costH − 24, one row at 44 and two at 64, so 80 px of content at
        // height 64 scrolls to at most 40.
        costScroll = class_3532.method_15340(costScroll, 0, Math.max(0, costContent - (areaBottom - areaTop)));
        // Cells are clipped to the area under the header and progress bar until the matching call
        // below.
        g.method_44379(costRect.x() + 1, areaTop, costRect.right() - 1, areaBottom);
        for (Cell cell : cells) {
            int y = areaTop + cell.y - costScroll;
            // Cells fully above or below the visible area are skipped without being drawn.
            if (y + CELL <= areaTop || y >= areaBottom) {
                continue;
            }
            if (cell.caption != null) {
                g.method_51439(field_22793, cell.caption, cell.x, y + 6, TreePaint.dim(), van);
                continue;
            }
            // The last 4 px of a cell and any clipped part do not count as hovered, so hovering
            // matches what is visible.
            boolean over = free && mouseX >= cell.x && mouseX < cell.x + cell.w - 4 && mouseY >= Math.max(y, areaTop) && mouseY < Math.min(y + CELL, areaBottom);
            // Leftovers are never "have"; other cells are "have" once nothing is missing, which
            // turns them green.
            boolean have = !cell.leftover && cell.raw.missing <= 0;
            TreePaint.plate(g, cell.x, y + 1, over ? 1.0f : 0.0f, have, 0, false, 1.0f);
            cell.raw.ingredient.render(g, cell.x + 1, y + 2, partialTick, -3);
            g.method_51433(field_22793, cell.text, cell.x + CELL + 1, y + 6,
                    cell.leftover ? TreePaint.muted() : have ? TreePaint.success() : TreePaint.warning(), van);
            if (over) {
                // Recorded here so a click or a key bound in EMI can act on the ingredient under
                // the mouse.
                hoveredStack = new EmiStackInteraction(cell.raw.ingredient, null, true);
                List<class_5684> tip = new ArrayList<>(cell.raw.ingredient.getTooltip());
                tip.add(class_5684.method_32662(class_2561.method_43469(
                        cell.leftover ? "slate_crafting.planner.cost.leftover" : have ? "slate_crafting.planner.cost.have" : "slate_crafting.planner.cost.missing",
                        TreeTips.amount(cell.raw.ingredient, cell.leftover ? cell.raw.wanted : cell.raw.missing, 1.0f),
                        TreeTips.amount(cell.raw.ingredient, cell.raw.have(), 1.0f),
                        TreeTips.amount(cell.raw.ingredient, cell.raw.wanted, 1.0f)
                ).method_27694(st -> st.method_36139((cell.leftover ? TreePaint.muted() : have ? TreePaint.success() : TreePaint.warning()) & 0xFFFFFF)).method_30937()));
                tooltip = tip;
            }
        }
        g.method_44380();
        // Worked example: a 40 px view over 80 px of content gives a bar of 40 × 40 / 80 = 20 px;
        // at costScroll 20 it sits 20 × 20 / 40 = 10 px down.
        if (costContent > areaBottom - areaTop) {
            int view = areaBottom - areaTop;
            int barH = Math.max(8, view * view / costContent);
            int by = areaTop + (view - barH) * costScroll / Math.max(1, costContent - view);
            SlateDraw.rect(g, costRect.right() - 4, by, 2, barH, van ? 0xFF808080 : p.borderStrong());
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A click outside the open field saves the edit first, then the click is still handled
        // below.
        if (naming && !nameField.method_25405(mouseX, mouseY)) {
            naming(false, true);
        }
        // Header widgets and the field get the click before any of the tree areas.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        TreeSession s = Trees.active();
        // Pinned recipes take clicks even with no plan, so a tree can be started from them.
        if (QuickAccess.any() && quick.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (s == null) {
            return false;
        }
        if (button == 0 && overTitle(mouseX, mouseY)) {
            naming(true, false);
            SlateSounds.tick();
            return true;
        }
        // Only the view on screen gets the click, matching what renderContent drew.
        if (graphMode() ? graph.mouseClicked(mouseX, mouseY, button) : view.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (panelRect.w() > 0 && panel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // hoveredStack is from the last draw, so this acts on what the mouse was over at that
        // time.
        if (hoveredStack != null && EmiScreenManager.stackInteraction(hoveredStack, b -> b.matchesMouse(button))) {
            return true;
        }
        Function<EmiBind, Boolean> bind = b -> b.matchesMouse(button);
        if (bind.apply(EmiConfig.back)) {
            EmiHistory.pop();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Every receiver gets the release, because |= evaluates each call, and a drag that left
        // one area still ends there.
        boolean taken = quick.mouseReleased(mouseX, mouseY, button);
        // The tree is a drag source: a press is owned by it from grab to release.
        taken |= graphMode() ? graph.mouseReleased(mouseX, mouseY, button) : view.mouseReleased(mouseX, mouseY, button);
        if (panelRect.w() > 0) {
            taken |= panel.mouseReleased(mouseX, mouseY, button);
        }
        return taken || super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Pinned recipes get the drag first, then the active view.
        if (quick.mouseDragged(mouseX, mouseY)) {
            return true;
        }
        if (graphMode() ? graph.mouseDragged(mouseX, mouseY, button, dragX, dragY)
                        : view.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        TreeSession s = Trees.active();
        if (s != null) {
            // Scrolling over the batch controls always consumes the event, even when scrollY has
            // no sign.
            if (countButton.method_25405(mouseX, mouseY) || lessButton.method_25405(mouseX, mouseY) || moreButton.method_25405(mouseX, mouseY)) {
                long by = (long)Math.signum(scrollY);
                if (by != 0) {
                    // Shift steps by 16; Ctrl doubles going up and halves going down, so 10
                    // becomes 20 or 10 − 5 = 5.
                    long step = EmiInput.isShiftDown() ? by * 16
                            : EmiInput.isControlDown() ? (by > 0 ? s.tree.batches : -s.tree.batches / 2) : by;
                    // Going up from one batch sets the step itself, so Shift gives 16 rather than
                    // 17, while Ctrl's step of 1 gives 2.
                    s.batches(s.tree.batches == 1 && step > 1 ? step : s.tree.batches + step);
                }
                return true;
            }
            if (graphMode() ? graph.mouseScrolled(mouseX, mouseY, scrollY) : view.mouseScrolled(mouseX, mouseY, scrollY)) {
                return true;
            }
            if (panelRect.w() > 0 && panel.mouseScrolled(mouseX, mouseY, scrollY)) {
                return true;
            }
            if (costRect.contains(mouseX, mouseY)) {
                // 20 px per notch, one row; cost() clamps the offset when it next draws.
                costScroll -= (int)Math.signum(scrollY) * 20;
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (naming) {
            // With the field open, it sees keys before any shortcut.
            if (nameField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Keys other than Escape stay with the field, off the recipe shortcuts.
            return keyCode != 256 || super.method_25404(keyCode, scanCode, modifiers);
        }
        // Keys reach the active view only while a plan is open, and before Escape, so the view can
        // use Escape itself.
        TreeSession s = Trees.active();
        if (s != null && (graphMode() ? graph.keyPressed(keyCode, scanCode, modifiers) : view.keyPressed(keyCode, scanCode, modifiers))) {
            return true;
        }
        if (keyCode == 256) {
            // Escape closes the planner.
            method_25419();
            return true;
        }
        // The inventory key closes the planner too.
        if (field_22787.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        // The same matcher serves the back binding and the hovered-stack EMI actions below.
        Function<EmiBind, Boolean> bind = b -> b.matchesKey(keyCode, scanCode);
        if (bind.apply(EmiConfig.back)) {
            EmiHistory.pop();
            return true;
        }
        if (panelRect.w() > 0 && panel.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // This acts on whatever was hovered in the last draw, as with clicks.
        if (hoveredStack != null && EmiScreenManager.stackInteraction(hoveredStack, bind)) {
            return true;
        }
        // Ctrl+R starts a tree for a randomly picked recipe.
        if (EmiInput.isControlDown() && keyCode == 82) {
            List<EmiRecipe> recipes = EmiApi.getRecipeManager().getRecipes();
            // Draws with replacement, up to 100000 tries, and stops at once on an empty list; if
            // no drawn recipe supports a tree, the key goes on to super.
            for (int i = 0; i < 100000 && !recipes.isEmpty(); i++) {
                EmiRecipe recipe = recipes.get(EmiUtil.RANDOM.nextInt(recipes.size()));
                if (recipe.supportsRecipeTree()) {
                    Trees.start(recipe);
                    return true;
                }
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void chosen(TreeSession session, TreeNode node) {
        // The planner has no editor to open — the tree is the tree.
    }

    public void back() {
        // A rename still open when leaving is saved, not dropped.
        if (naming) {
            naming(false, true);
        }
        // Pending tree state is flushed and popups closed before method_1507 is given old.
        Trees.flush();
        Popups.closeAll();
        field_22787.method_1507(old);
    }

    public boolean method_25421() {
        return false;
    }

    /** Whether EMI's current recipe tree has {@code recipe} as its goal. */
    static boolean shows(EmiRecipe recipe) {
        // Compares recipe identity, and is false while EMI has no tree.
        return BoM.tree != null && BoM.tree.goal.recipe == recipe;
    }

    /** Whether the side panel currently takes space. */
    boolean panelOpen() {
        // Follows the layout from the last build rather than the config flag, so it stays false
        // until build runs after the panel is opened.
        return panelRect.w() > 0;
    }
}
