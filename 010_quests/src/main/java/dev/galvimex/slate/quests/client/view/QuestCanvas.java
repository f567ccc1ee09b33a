package dev.galvimex.slate.quests.client.view;

import com.mojang.math.Axis;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The map of one chapter: a pannable, zoomable field of quests joined by the lines
 * between them. Drawing is left to a {@link QuestPainter}.
 *
 * The view left on each chapter is remembered and put back on return. Moving between
 * chapters through a gateway quest plays as a journey: the camera flies into the gateway
 * and the tree beyond grows out of it, or the tree folds back and the camera flies out.
 */
public class QuestCanvas extends SlateWidget implements TreeView {

    public static final float MIN_ZOOM = 0.12f;
    public static final float MAX_ZOOM = 2.5f;

    /**
     * Where the view was left in each chapter, for the life of the process:
     * x, y, zoom, and the fit kind that was held when it was saved (0 for none).
     */
    private static final Map<String, float[]> LEFT_AT = new HashMap<>();

    /** How long the highlight of a newly opened quest plays. */
    public static final int OPENED_MS = 1100;
    /** How long the completion celebration of an ordinary quest plays. */
    public static final int DONE_MS = 1200;
    /** The completion celebration for a goal quest. */
    public static final int DONE_GOAL_MS = 1700;
    /** The completion celebration for a challenge quest. */
    public static final int DONE_CHALLENGE_MS = 2300;

    /** How long the camera flies to or from the gateway on a journey. */
    private static final int FLY_MS = 330;
    /** The spread on arrival: each depth level starts this much later, and rises over GROW_RISE_MS. */
    private static final int GROW_STEP_MS = 60;
    private static final int GROW_RISE_MS = 300;
    /** The fold on the way out: deeper levels fold first, each this much earlier, falling over FOLD_FALL_MS. */
    private static final int FOLD_STEP_MS = 28;
    private static final int FOLD_FALL_MS = 190;
    /** How long the gateway quest takes to shrink away or grow back on a journey. */
    private static final int GATE_MS = 200;

    /** Size of the zoom buttons and the gap between them. */
    private static final int CONTROL = 14;
    private static final int CONTROL_GAP = 2;
    /** Inset of the zoom buttons and the overview from the corner of the free area. */
    private static final int CORNER = 6;
    /** Size of the overview inset. */
    private static final int OVERVIEW_W = 88;
    private static final int OVERVIEW_H = 58;

    // What kind of view is held, so it can be redone when the room changes.
    private static final int OWN = 0;        // placed by the player

    private static final int FIRST_LOOK = 1; // framed as a first look at the tree

    private static final int FITTED = 2;     // the whole tree fitted

    private static final int AT_PLATE = 3;   // a fit kind that no longer fits readably; heldBefore keeps which one

    private GraphModel graph;
    private QuestPainter painter;

    // The camera as drawn, and the target it glides towards.
    private float camX, camY;
    private float zoom = 1f;
    private float toX, toY, toZoom = 1f;
    private long lastFrameMs;

    // The room other surfaces cover, in pixels from each edge of the widget.
    private int coverL, coverT, coverR, coverB;
    private int held = OWN;
    /** The fit kind to go back to once the tree fits readably again. */
    private int heldBefore = FIRST_LOOK;
    private boolean coverChanged;
    /** The target before a side cover came, put back when it leaves; null while uncovered. */
    @Nullable
    private float[] before;
    /** The held kind at the time {@link #before} was taken. */
    private int beforeHeld;
    /** Whether the view was moved while covered, in which case {@link #before} is not put back. */
    private boolean movedUnder;

    // Interaction
    private boolean pressed, dragged, toolPressed;
    private int pressButton;
    private double pressX, pressY;
    @Nullable
    private NodeView pressedNode, hovered;
    private long hoveredSinceMs;
    @Nullable
    private String selected;
    /** The subtree preview of the hovered gateway, if the config shows one. */
    @Nullable
    private SubtreePreview preview;
    private long lastClickMs;
    @Nullable
    private String lastClickKey;

    @Nullable
    private Consumer<String> onOpen;
    @Nullable
    private Consumer<String> onEnter;
    @Nullable
    private TreeView.ContextHandler onContext;

    /** Editing interaction. Null = plain pan. */
    @Nullable
    private CanvasTool tool;
    private TreeFilter filter = TreeFilter.ALL;
    private boolean showHidden;

    /** A move between chapters in progress. */
    @Nullable
    private Journey journey;

    private final Anim[] controlHover = {
            new Anim(0f, 120, Ease.OUT_CUBIC),
            new Anim(0f, 120, Ease.OUT_CUBIC),
            new Anim(0f, 120, Ease.OUT_CUBIC)};
    private int hoveredControl = -1;
    private long controlSinceMs;
    /** Whether the overview inset is drawn, eased. */
    private final Anim overviewShown = new Anim(0f, 200, Ease.OUT_CUBIC);
    private boolean overviewDrag;
    @Nullable
    private QuestPainter.Overview overview;

    /** When the zoom was last changed, so the zoom readout can be shown for a while. */
    private long zoomedAtMs;

    /** Frame-scoped handoff to the batched paint passes, so no lambda is allocated per frame. */
    private GuiGraphics frameG;
    private int frameMouseX, frameMouseY;
    private QuestPainter.View frameView;
    private final Runnable paintFrame = this::paint;
    private final Runnable paintCard = this::paintCard;

    public QuestCanvas(int x, int y, int width, int height, QuestPainter painter) {
        super(x, y, width, height, Component.translatable("slate_quests.canvas"));
        this.painter = painter;
        this.graph = GraphModel.of(new Chapter());
        silent();
    }

    @Override
    public void onOpen(@Nullable Consumer<String> listener) {
        this.onOpen = listener;
    }

    @Override
    public void onEnter(@Nullable Consumer<String> listener) {
        this.onEnter = listener;
    }

    @Override
    public void onContext(@Nullable TreeView.ContextHandler handler) {
        this.onContext = handler;
    }

    public QuestCanvas painter(QuestPainter p) {
        this.painter = p;
        return this;
    }

    public QuestPainter painter() {
        return painter;
    }

    /** Sets the editing tool. With a tool, inline trees stay folded and a turned tree stands upright. */
    public QuestCanvas tool(@Nullable CanvasTool t) {
        boolean inline = opensInline();
        // Editing works on the tree as laid out, never turned.
        boolean wasTurned = graph.turned();
        if (t != null && wasTurned) {
            graph.turn(false);
        }
        this.tool = t;
        if (t == null) {
            // Back to reading: a tall tree may be turned again.
            turnIfTall(graph);
        }
        // A turn moves every position, so the camera jumps rather than glides. Otherwise it would
        // sweep across the reshaped tree.
        if (wasTurned != graph.turned()) {
            // Every position changed, so drop what left the graph and jump to the new fit.
            gone();
            fitTarget();
            this.camX = toX;
            this.camY = toY;
            this.zoom = toZoom;
        }
        // Folding is redone only when the inline mode actually flipped. The empty placeholder
        // chapter is left alone.
        if (inline != opensInline() && !graph.chapter.id.isEmpty()) {
            // Folding follows the mode: closing folds everything, reopening restores the kept open trees.
            graph.folding(opensInline());
            if (opensInline()) {
                graph.unfoldAll(QuestsConfig.get().openTrees);
            }
            gone();
            clampTarget();
            return this;
        }
        return this;
    }

    /** Forget whatever the graph no longer shows: selection, hover, a press, a preview. */
    private void gone() {
        if (selected != null && graph.shown(selected) == null) {
            selected = null;
        }
        if (hovered != null && graph.shown(hovered.key) != hovered) {
            hovered.hover.set(false);
            hovered = null;
        }
        if (pressedNode != null && graph.shown(pressedNode.key) != pressedNode) {
            pressedNode = null;
        }
        if (preview != null && graph.shown(preview.owner.key) != preview.owner) {
            preview = null;
        }
    }

    @Nullable
    public CanvasTool tool() {
        return tool;
    }

    public GraphModel graph() {
        return graph;
    }

    @Override
    public AbstractWidget widget() {
        return this;
    }

    @Override
    public void place(int x, int y, int width, int height) {
        if (width != getWidth() || height != getHeight()) {
            // Re-fit on the next frame.
            coverChanged = true;
        }
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void cover(int left, int top, int right, int bottom) {
        int l = Math.max(0, left), t = Math.max(0, top), r = Math.max(0, right), b = Math.max(0, bottom);
        if (l == coverL && t == coverT && r == coverR && b == coverB) {
            return; // nothing moved
        }
        // The view is taken only when the first side cover arrives. Later changes to an existing
        // side cover keep the original, and top or bottom covers alone never take it.
        if ((l > 0 || r > 0) && coverL == 0 && coverR == 0) {
            // The first side cover: remember the view so it can be put back when the cover leaves.
            before = new float[]{toX, toY, toZoom};
            beforeHeld = held;
            movedUnder = false;
        }
        coverL = l;
        coverT = t;
        coverR = r;
        coverB = b;
        coverChanged = true;
    }

    /** Adjusts the target to a changed cover or size, redoing the held fit kind. */
    private void covered() {
        // Cover changes during a journey are left pending in coverChanged, so the next frame after
        // it ends applies them.
        if (journey != null) {
            return;
        }
        coverChanged = false;
        if (graph.isEmpty()) {
            return;
        }
        boolean side = coverL > 0 || coverR > 0;
        // A side cover leaving puts the saved view back only if the player did not move it
        // meanwhile. Either way the saved view is dropped.
        if (!side && before != null) {
            // The side cover left: put the old view back unless it was moved meanwhile.
            if (!movedUnder) {
                toX = before[0];
                toY = before[1];
                toZoom = before[2];
                held = beforeHeld;
            }
            before = null;
        }
        // While the side cover stays, the held fit is not redone, so the view under the cover is
        // only clamped. The fit is redone when the cover leaves.
        boolean chosen = before == null;
        // AT_PLATE returns to the earlier fit kind only once the whole tree fits readably again.
        if (chosen && held == AT_PLATE && wholeReadable()) {
            // The tree fits readably again: go back to the fit kind held before.
            held = heldBefore;
        }
        if (chosen && held == FIRST_LOOK) {
            firstLook();
        } else if (chosen && held == FITTED) {
            fitTarget();
        } else {
            clampTarget();
        }
    }

    /** The player moved the view: it is theirs now, and a covered view is not put back. */
    private void own() {
        held = OWN;
        movedUnder = true;
    }

    @Override
    @Nullable
    public Chapter chapter() {
        return graph.chapter.id.isEmpty() ? null : graph.chapter;
    }

    @Override
    public void show(Chapter chapter, TreeView.Travel how, @Nullable String through) {
        boolean motion = Theme.current().motion() > 0f;
        GraphModel next = model(chapter);

        // Flying in needs the gateway shown on this page and something to grow into. Otherwise the
        // change falls through to a plain switch.
        if (motion && how == TreeView.Travel.INTO && graph.shown(through) != null && !next.isEmpty()) {
            // Fly into the gateway quest on this page.
            remember();
            drop();
            journey = new Journey(TreeView.Travel.INTO, next, through);
            whoosh(1.25f);
            return;
        }

        if (motion && how == TreeView.Travel.OUT && next.shown(through) != null && !graph.isEmpty()) {
            // Fold this tree back into the gateway quest it came from.
            remember();
            drop();
            // The current tree is settled before the fold, so it folds from its resting places.
            graph.settle();
            journey = new Journey(TreeView.Travel.OUT, next, through);
            whoosh(0.95f);
            return;
        }

        // A plain switch, or a journey that cannot play, jumps straight to the remembered view. A
        // travel still plays the entrance when motion is on.
        remember();
        take(next);
        restoreView();
        if (how != TreeView.Travel.NONE && motion) {
            entrance();
        }
    }

    /** Plays the entrance of the quests in view, and a little around it. */
    private void entrance() {
        final float margin = 1.5f;
        graph.playEntrance(
                tx(getX()) - margin, ty(getY()) - margin,
                tx(getX() + getWidth()) + margin, ty(getY() + getHeight()) + margin);
    }

    /** Shows a graph that was already built elsewhere. */
    public void show(GraphModel model, boolean entrance) {
        remember();
        model.showHidden(showHidden);
        model.filter(filter, QuestsConfig.get().dimCompleted);
        take(model);
        restoreView();
        if (entrance && Theme.current().motion() > 0f) {
            entrance();
        }
    }

    @Override
    public void rebuild(Chapter chapter) {
        String chosen = selected;
        // The journey is cancelled because its graphs belong to the chapter as it was before the
        // rebuild.
        take(model(chapter));
        if (journey != null) {
            journey = null;
        }
        clampTarget(); // the view stays; only the new extents may move it
        // The selection survives a rebuild only if the key is still shown in the new graph.
        if (graph.shown(chosen) != null) {
            select(chosen);
        }
    }

    private GraphModel model(Chapter chapter) {
        GraphModel m = GraphModel.of(chapter);
        m.showHidden(showHidden);
        m.filter(filter, QuestsConfig.get().dimCompleted);
        if (opensInline()) {
            m.folding(true);
            m.unfoldAll(QuestsConfig.get().openTrees);
        }
        turnIfTall(m);
        return m;
    }

    /**
     * Turns a tree that is much taller than wide, when it would not fit readably upright
     * and turning makes it sufficiently larger. Never while a tool is set.
     */
    private void turnIfTall(GraphModel m) {
        if (tool != null || !QuestsConfig.get().turnTallTrees || m.isEmpty() || !m.canTurn()) {
            return;
        }
        // Only a tree at least 1.3 times taller than wide is considered for turning, and only once
        // the widget has a size to fit into.
        if (m.height() < m.width() * TALL || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float upright = fitZoom(m);
        if (upright >= READABLE) {
            return; // readable upright already
        }
        m.turn(true);
        // The tree stays turned only if it then fits at least 25 percent larger. An upright fit of
        // 0.4 must turn to at least 0.5.
        if (fitZoom(m) < upright * TURN_GAIN) {
            m.turn(false); // not enough gained by turning
        }
    }

    /**
     * An upright and a turned tree keep separate remembered views, since their positions differ.
     */
    private static String viewKey(GraphModel m) {
        // The upright and the turned tree keep separate views.
        return m.turned() ? m.chapter.id + "|turned" : m.chapter.id;
    }

    private void take(GraphModel model) {
        drop();
        graph = model;
        selected = null;
    }

    /** Drops all interaction state tied to the current graph. */
    private void drop() {
        if (hovered != null) {
            hovered.hover.set(false);
        }
        hovered = null;
        preview = null;
        pressed = false;
        toolPressed = false;
        pressedNode = null;
        overviewDrag = false;
        journey = null;
    }

    /** Puts the camera where this graph was left, or frames it as a first look. */
    private void restoreView() {
        // A remembered covered view belongs to the previous graph.
        coverChanged = false;
        before = null;
        if (!toLeft()) {
            firstLook();
        }
        camX = toX;
        camY = toY;
        zoom = toZoom;
    }

    /** Aims at where this graph was left, if it ever was. */
    private boolean toLeft() {
        float[] left = LEFT_AT.get(viewKey(graph));
        if (left == null) {
            return false;
        }
        toX = left[0];
        toY = left[1];
        toZoom = left[2];
        held = OWN;
        // Older entries may have only three values. A fourth value of 2 means FITTED, and any
        // other positive value means FIRST_LOOK.
        if (left.length > 3 && left[3] > 0) {
            // It was left holding a fit that did not fit readably: redo that fit if it does now.
            heldBefore = left[3] == 2f ? FITTED : FIRST_LOOK;
            held = AT_PLATE;
            if (wholeReadable()) {
                held = heldBefore;
                if (held == FIRST_LOOK) {
                    firstLook();
                } else {
                    fitTarget();
                }
                return true;
            }
        }
        clampTarget();
        return true;
    }

    /** Forgets where this graph was left and frames it anew. */
    public void lookAfresh() {
        LEFT_AT.remove(viewKey(graph));
        before = null;
        firstLook();
        camX = toX;
        camY = toY;
        zoom = toZoom;
    }

    /**
     * Fits the whole tree if that is readable; otherwise zooms close on the chapter's
     * focus quest, or on the middle of the open quests.
     */
    private void firstLook() {
        held = FIRST_LOOK;
        fitTarget();
        // An empty graph gets the neutral fit from fitTarget and stops here; the code below
        // assumes at least one node.
        if (toZoom >= READABLE || graph.isEmpty()) {
            return;
        }
        // A bottom cover alone does not make the tree unreadable.
        if (coverB > 0) {
            int foot = coverB;
            coverB = 0;
            fitTarget();
            coverB = foot;
            if (toZoom >= READABLE) {
                return;
            }
        }
        float x = 0, y = 0;
        int n = 0;
        for (NodeView v : graph.nodes) {
            // The close view aims at the mean position of the open and claimable quests. With
            // none, it aims at the first node.
            if (v.status.open() || v.status == Rules.Status.CLAIMABLE) {
                x += graph.restX(v);
                y += graph.restY(v);
                n++;
            }
        }
        NodeView first = graph.nodes.get(0);
        toZoom = CLOSE;
        String focus = graph.chapter.focus;
        NodeView asked = focus.isEmpty() ? null : graph.node(Ids.key(graph.chapter.id, focus));
        // A focus quest is used only if it exists and is visible; otherwise the mean is used.
        if (asked != null && asked.visible) {
            aim(graph.restX(asked), graph.restY(asked), toZoom);
            clampTarget();
            return;
        }
        aim(n > 0 ? x / n : graph.restX(first), n > 0 ? y / n : graph.restY(first), toZoom);
        clampTarget();
    }

    /** Whether the whole tree fits readably, ignoring side covers that will be put back and, if needed, the bottom cover. */
    private boolean wholeReadable() {
        // The covers are changed only for the test and are restored before returning, so no caller
        // sees them altered.
        int l = coverL, r = coverR, foot = coverB;
        if (before != null) {
            coverL = 0;
            coverR = 0;
        }
        boolean readable = fitZoom(graph) >= READABLE;
        if (!readable && foot > 0) {
            coverB = 0;
            readable = fitZoom(graph) >= READABLE;
        }
        coverL = l;
        coverR = r;
        coverB = foot;
        return readable;
    }

    /** The zoom a first look at {@code m} would pick, without moving the camera. */
    private float firstLookZoom(GraphModel m) {
        float fit = fitZoom(m);
        if (fit >= READABLE || m.isEmpty()) {
            return fit;
        }
        if (coverB > 0) {
            int foot = coverB;
            coverB = 0;
            fit = fitZoom(m);
            coverB = foot;
            if (fit >= READABLE) {
                return fit;
            }
        }
        return CLOSE;
    }

    /** Records where the view stands on this graph, for the next time it is shown. */
    @Override
    public void remember() {
        // During a journey the camera is mid-flight, so nothing is recorded. The placeholder
        // chapter with an empty id is never recorded either.
        if (journey != null) {
            return;
        }
        if (graph == null || graph.chapter.id.isEmpty()) {
            return;
        }
        // A covered view that was not moved is remembered as it was before the cover.
        float[] was = before != null && !movedUnder ? before : null;
        int whose = was != null ? beforeHeld : held;
        // A first look is redone on return, so its entry is dropped rather than stored.
        if (whose == FIRST_LOOK) {
            LEFT_AT.remove(viewKey(graph)); // a first look is redone anyway
            return;
        }
        // The fit kind waiting to come back, or 0.
        float plate = whose == AT_PLATE ? heldBefore : 0;
        LEFT_AT.put(viewKey(graph), was != null
                ? new float[]{was[0], was[1], was[2], plate}
                : new float[]{toX, toY, toZoom, plate});
    }

    @Override
    public void refresh() {
        graph.refresh(true);
        if (journey != null) {
            journey.next.refresh(false);
        }
        if (preview != null) {
            preview.graph.refresh(true);
        }
        gone();
    }

    // ---- Folding ----
    //
    // Gateways open their subtree inline in the tree, unless a tool is set.

    @Override
    public boolean opensInline() {
        return tool == null;
    }

    @Override
    public boolean unfolded(@Nullable String questKey) {
        Inlay in = graph.inlay(questKey);
        return in != null && !in.closing();
    }

    @Override
    public void unfold(String questKey, boolean open) {
        if (journey != null) {
            return;
        }
        // A hidden quest is reached by first opening the gateways that lead to it.
        if (open && graph.shown(questKey) == null) {
            expandTo(questKey); // open the gateways leading to it first
        }
        setUnfolded(questKey, open);
    }

    /** Folds or unfolds one gateway in place, keeping the open ones in the config. */
    private boolean setUnfolded(String key, boolean open) {
        if (!opensInline() || unfolded(key) == open) {
            return false;
        }
        List<String> kept = QuestsConfig.get().openTrees;
        if (open) {
            Inlay in = graph.unfold(key, false);
            if (in == null) {
                return false;
            }
            if (!kept.contains(key)) {
                kept.add(key);
            }
            // Nested gateways kept open in the config reopen with their parent.
            graph.unfoldAll(kept); // the open gateways inside it open again too
            roomChanged(graph.inlay(key));
        } else {
            if (!graph.fold(key, false)) {
                return false;
            }
            kept.remove(key);
            roomChanged(null);
        }
        return true;
    }

    /**
     * Opens every inline gateway between this tree and the quest asked for, top to bottom.
     * Returns whether the quest is shown afterwards.
     */
    private boolean expandTo(@Nullable String key) {
        BookIndex index = QuestsState.index();
        BookIndex.Entry e = QuestsState.entry(key);
        if (!opensInline() || index == null || e == null || journey != null) {
            return false;
        }
        // Walk up from the quest's chapter to ours, through at most 8 inline gateways.
        List<String> ways = new ArrayList<>();
        Chapter c = e.chapter();
        // The walk is capped at 8 steps so that a cycle of gateways cannot loop forever. Only the
        // first inline gateway of each chapter is followed.
        for (int guard = 0; !c.id.equals(graph.chapter.id) && guard < 8; guard++) {
            BookIndex.Entry way = null;
            for (String g : index.gateways(c.id)) {
                BookIndex.Entry ge = index.get(g);
                if (ge != null && ge.quest().isInline()) {
                    way = ge;
                    break;
                }
            }
            if (way == null) {
                return false;
            }
            // Gateways are added at the front, so they open from the outermost inward.
            ways.add(0, way.key());
            c = way.chapter();
        }
        if (!c.id.equals(graph.chapter.id)) {
            return false;
        }
        for (String wayKey : ways) {
            setUnfolded(wayKey, true);
        }
        return graph.shown(key) != null;
    }

    /**
     * The tree changed size: redo the held fit, or hold the view where it is if the
     * whole no longer fits readably. A just opened plate is brought into view.
     */
    private void roomChanged(@Nullable Inlay opened) {
        // A view parked at AT_PLATE still tracks its earlier fit, so the test below uses that
        // kind.
        int whose = held == AT_PLATE ? heldBefore : held;
        if ((whose == FITTED || whose == FIRST_LOOK) && !wholeReadable()) {
            heldBefore = whose;
            whose = AT_PLATE;
        }
        held = whose;
        // While a side cover stands, only the saved kind is updated and the view is clamped. A
        // plate opened at AT_PLATE counts as a move, so the old view is not put back.
        if (before != null) {
            if (!movedUnder) {
                beforeHeld = whose;
            }
            if (opened != null && whose == AT_PLATE) {
                movedUnder = true;
            }
        } else if (whose == FITTED) {
            fitTarget();
            return;
        } else if (whose == FIRST_LOOK) {
            firstLook();
            return;
        }
        clampTarget();
        if (opened != null) {
            revealPlate(opened);
        }
    }

    /**
     * Brings a plate that just opened into view: zooms out as far as needed to fit it with
     * its owner (never below readable), then pans without pushing the owner out of view.
     */
    private void revealPlate(Inlay in) {
        // A zero unit or zoom would divide by zero below.
        if (painter.unit() * toZoom <= 0) {
            return;
        }
        Rect f = free();
        float cx = getX() + getWidth() / 2f, cy = getY() + getHeight() / 2f;
        final float margin = 10f;
        float edge = controlsShown() ? CONTROL + 10f : margin;
        // The owner quest is part of what has to fit.
        NodeView o = in.owner;
        float rx = graph.restX(o), ry = graph.restY(o), reach = 0.5f * o.size + 0.3f;
        // The box to fit spans the plate and the owner quest, using half its size plus 0.3 units
        // of reach.
        float wide = Math.max(in.restX + in.restW, rx + reach) - Math.min(in.restX, rx - reach);
        float high = in.restY + in.restH - (ry - reach);
        float fits = Math.min(
                (f.w() - margin - edge) / (wide * painter.unit()),
                (f.h() - 2 * margin) / (high * painter.unit()));
        // The zoom-out never goes below READABLE, and it happens only if it is more than 5 percent
        // below the current zoom, so small changes do not twitch the view.
        float back = Math.max(fits, READABLE);
        if (back < toZoom * 0.95f) {
            // Zoom out about the owner quest, and show the readout.
            float was = painter.unit() * toZoom;
            // This keeps the owner quest at the same screen spot while zooming out.
            float px = cx + (rx - toX) * was, py = cy + (ry - toY) * was;
            toZoom = back;
            zoomedAtMs = Clock.nowMs();
            float now = painter.unit() * toZoom;
            toX = rx - (px - cx) / now;
            toY = ry - (py - cy) / now;
            clampTarget();
        }
        float u = painter.unit() * toZoom;
        float ox = cx + (rx - toX) * u, oy = cy + (ry - toY) * u;
        float or = painter.radius() * toZoom * o.size + 8;
        float l = cx + (in.restX - toX) * u, t = cy + (in.restY - toY) * u;
        float r = l + in.restW * u, b = t + in.restH * u;
        float dx = 0, dy = 0;
        if (b > f.bottom() - margin) {
            // Up, but no further than keeps the owner in view.
            dy = Math.min(b - (f.bottom() - margin), Math.max(0, oy - or - (f.y() + margin)));
        }
        if (r > f.right() - edge) {
            dx = Math.min(r - (f.right() - edge), Math.max(0, ox - or - (f.x() + margin)));
        } else if (l < f.x() + margin) {
            // Panning right to show a plate's left edge stops before the owner meets the controls
            // edge.
            dx = -Math.min(f.x() + margin - l, Math.max(0, f.right() - edge - (ox + or)));
        }
        if (dx != 0 || dy != 0) {
            toX += dx / u;
            toY += dy / u;
            clampTarget();
        }
    }

    @Override
    public boolean travelling() {
        return journey != null;
    }

    @Override
    public void filter(TreeFilter filter) {
        this.filter = filter;
        graph.filter(filter, QuestsConfig.get().dimCompleted);
    }

    @Override
    public TreeFilter filter() {
        return filter;
    }

    @Override
    public void showHidden(boolean on) {
        this.showHidden = on;
        graph.showHidden(on);
    }

    // ---- View helpers ----

    public float zoom() {
        return zoom;
    }

    public float unit() {
        return painter.unit() * zoom;
    }

    public float sx(float treeX) {
        return getX() + getWidth() / 2f + (treeX - camX) * unit();
    }

    public float sy(float treeY) {
        return getY() + getHeight() / 2f + (treeY - camY) * unit();
    }

    public float tx(double screenX) {
        return camX + (float) (screenX - getX() - getWidth() / 2.0) / unit();
    }

    public float ty(double screenY) {
        return camY + (float) (screenY - getY() - getHeight() / 2.0) / unit();
    }

    public float radiusOf(NodeView node) {
        return painter.radius() * zoom * node.size;
    }

    /** The part of the widget that no other surface covers. */
    public Rect free() {
        return new Rect(getX() + coverL, getY() + coverT,
                Math.max(1, getWidth() - coverL - coverR), Math.max(1, getHeight() - coverT - coverB));
    }

    /** How far the middle of the free part lies from the middle of the widget. */
    private float freeDx() {
        return (coverL - coverR) / 2f;
    }

    private float freeDy() {
        return (coverT - coverB) / 2f;
    }

    /** Aims the view so that a tree point lands in the middle of the free part. */
    private void aim(float treeX, float treeY, float atZoom) {
        float u = painter.unit() * atZoom;
        // A positive freeDx means the free part's middle lies right of the widget's middle, so the
        // camera moves left by that many screen pixels, converted to tree units. With coverL 200,
        // coverR 0 and u 40, the camera stands 2.5 units left of the point.
        toX = treeX - freeDx() / u;
        toY = treeY - freeDy() / u;
        toZoom = atZoom;
    }

    /** Frames the whole tree, and keeps it framed when the tree or the room changes. */
    @Override
    public void fit() {
        held = FITTED;
        movedUnder = true;
        fitTarget();
    }

    private void fitTarget() {
        if (graph.isEmpty() || getWidth() - coverL - coverR <= 0 || getHeight() - coverT - coverB <= 0) {
            toX = 0;
            toY = 0;
            toZoom = 1f;
            return;
        }
        aim((graph.minX + graph.maxX) / 2f, (graph.minY + graph.maxY) / 2f, fitZoom(graph));
    }

    /** The zoom that frames {@code m} in the free part, capped at 100% so a small tree is not inflated. */
    private float fitZoom(GraphModel m) {
        // Covers shrink the room to fit in. A widget fully covered fits at 1 rather than dividing
        // by zero or a negative width.
        int w = getWidth() - coverL - coverR, h = getHeight() - coverT - coverB;
        if (m.isEmpty() || w <= 0 || h <= 0) {
            return 1f;
        }
        // The margin is 0.9 tree units on each side of the tree's extents.
        final float margin = 0.9f;
        float tw = (m.width() + 2 * margin) * painter.unit();
        float th = (m.height() + 2 * margin) * painter.unit();
        // The fit is capped at 1, so a small tree is not inflated, and floored at MIN_ZOOM. A tree
        // too large for even that is framed at MIN_ZOOM and overflows the free part.
        return Mth.clamp(Math.min(w / tw, h / th), MIN_ZOOM, 1f);
    }

    /** Fit asked for by the player, so the zoom readout shows. */
    private void fitNow() {
        fit();
        zoomedAtMs = Clock.nowMs();
    }

    @Override
    public boolean focus(@Nullable String key) {
        NodeView n = graph.shown(key);
        if (n == null && expandTo(key)) {
            n = graph.shown(key);
        }
        if (n == null) {
            return false;
        }
        own();
        aim(graph.restX(n), graph.restY(n), toZoom < CLOSE ? 1f : toZoom);
        clampTarget();
        select(key);
        return true;
    }

    @Override
    public void reveal(@Nullable String key) {
        NodeView n = graph.shown(key);
        if (n == null) {
            return;
        }
        Rect f = free();
        float u = painter.unit() * toZoom;
        float r = painter.radius() * toZoom * n.size + 14f;
        float x = getX() + getWidth() / 2f + (graph.restX(n) - toX) * u;
        float y = getY() + getHeight() / 2f + (graph.restY(n) - toY) * u;
        float dx = 0, dy = 0;
        // Only the overflow past an edge is panned, keeping a 14 pixel ring around the quest. No
        // clamping follows.
        if (x - r < f.x()) dx = x - r - f.x();
        else if (x + r > f.right()) dx = x + r - f.right();
        if (y - r < f.y()) dy = y - r - f.y();
        else if (y + r > f.bottom()) dy = y + r - f.bottom();
        toX += dx / u;
        toY += dy / u;
    }

    /** Pans by an amount in tree units. */
    public void pan(float unitsX, float unitsY) {
        own();
        toX += unitsX;
        toY += unitsY;
        clampTarget();
    }

    public void zoomAbout(float factor, double screenX, double screenY) {
        float before = toZoom;
        // Zoom is kept within MIN_ZOOM and MAX_ZOOM. A factor that would cross 100% stops at
        // exactly 100% first; from 0.9 times 1.25 the zoom lands on 1, not 1.125.
        toZoom = Mth.clamp(toZoom * factor, MIN_ZOOM, MAX_ZOOM);
        // Stop at 100% when passing through it.
        if (before < 1f && toZoom > 1f || before > 1f && toZoom < 1f) {
            toZoom = 1f;
        }
        // A zoom that did not change, whether clamped at a bound or a factor of 1, leaves the view
        // held and the readout hidden.
        if (toZoom == before) {
            return;
        }
        own();
        zoomedAtMs = Clock.nowMs();
        // The tree point under the given screen point stays put.
        float px = (float) (screenX - getX() - getWidth() / 2.0);
        float py = (float) (screenY - getY() - getHeight() / 2.0);
        // The tree point under the screen point is found at the old zoom, and the camera is then
        // moved so that the same point sits under it at the new zoom.
        float ax = toX + px / (painter.unit() * before);
        float ay = toY + py / (painter.unit() * before);
        toX = ax - px / (painter.unit() * toZoom);
        toY = ay - py / (painter.unit() * toZoom);
        clampTarget();
    }

    private void clampTarget() {
        float u = painter.unit() * toZoom;
        if (u <= 0) {
            return;
        }
        Rect f = free();
        float offX = freeDx() / u, offY = freeDy() / u;
        // The clamp works on the middle of the free part, not the middle of the widget, so the
        // offset is added before clamping and taken off after. Without it a side cover would let
        // the tree slide under that cover.
        toX = within(toX + offX, graph.minX - GROUND, graph.maxX + GROUND, f.w() / 2f / u) - offX;
        toY = within(toY + offY, graph.minY - GROUND, graph.maxY + GROUND, f.h() / 2f / u) - offY;
    }

    /**
     * Clamps the middle of a view of half-size {@code half} against the range [min, max]:
     * when the range fits in the view, the view must keep all of it; otherwise the view
     * must stay inside it.
     */
    private static float within(float middle, float min, float max, float half) {
        // When the range fits, the clamp bounds are given as (max - half, min + half), which is
        // low-to-high in that case, so the view may slide only as far as keeps both ends of the
        // range inside it. With min 0, max 4 and half 5, the middle stays within [-1, 5].
        return (max - min) <= 2f * half
                ? Mth.clamp(middle, max - half, min + half)
                : Mth.clamp(middle, min + half, max - half);
    }

    @Override
    public void select(@Nullable String key) {
        if (Objects.equals(key, selected)) {
            return;
        }
        NodeView was = graph.node(selected), now = graph.node(key);
        if (was != null) {
            was.selected.set(false);
        }
        if (now != null) {
            now.selected.set(true);
        }
        selected = key;
    }

    @Override
    @Nullable
    public String selected() {
        return selected;
    }

    @Override
    @Nullable
    public String hovered() {
        return hovered == null ? null : hovered.key;
    }

    @Nullable
    public NodeView hoveredNode() {
        return hovered;
    }

    public void pointAt(@Nullable String key) {
        pointedAt = key;
    }

    @Nullable
    public SubtreePreview preview() {
        return preview;
    }

    // ---- Hit testing ----

    @Nullable
    public NodeView nodeAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return null;
        }
        float u = unit();
        float cx = getX() + getWidth() / 2f, cy = getY() + getHeight() / 2f;
        float r0 = painter.radius() * zoom;
        float mx = camX + ((float) mouseX - cx) / u, my = camY + ((float) mouseY - cy) / u;
        // Two screen pixels of slack make small quests easier to hit.
        float slack = 2f / u;
        // Last drawn is on top, so test back to front. Quests in a plate that is mostly
        // folded away do not count.
        for (int i = graph.nodes.size() - 1; i >= 0; i--) {
            NodeView n = graph.nodes.get(i);
            float dx = mx - n.x, dy = my - n.y;
            float r = r0 * n.size / u + slack;
            if (dx * dx + dy * dy > r * r) {
                continue;
            }
            // This test comes after the distance test, so a half-closed plate does not block
            // clicks on quests under it.
            if (n.inlay != null && n.inlay.presence(n) < 0.5f) {
                continue;
            }
            return n;
        }
        return null;
    }

    /** Steps the selection through the open and claimable quests, by depth, then y, then x. */
    @Override
    public boolean step(int direction) {
        List<NodeView> todo = new ArrayList<>();
        for (NodeView n : graph.nodes) {
            if (n.status.open() || n.status == Rules.Status.CLAIMABLE) {
                todo.add(n);
            }
        }
        if (todo.isEmpty()) {
            return false;
        }
        todo.sort(Comparator.comparingInt((NodeView n) -> n.depth).thenComparingDouble(n -> n.y)
                .thenComparingDouble(n -> n.x));
        int at = -1;
        for (int i = 0; i < todo.size(); i++) {
            if (todo.get(i).key.equals(selected)) {
                at = i;
                break;
            }
        }
        // With no selection the step starts at the first or last quest. Otherwise it wraps around
        // with floorMod, so -1 becomes the last index.
        int next = at < 0 ? (direction >= 0 ? 0 : todo.size() - 1)
                : Math.floorMod(at + (direction >= 0 ? 1 : -1), todo.size());
        SlateSounds.tick();
        return focus(todo.get(next).key);
    }

    private QuestPainter.View view(int mouseX, int mouseY) {
        Chapter c = graph.chapter;
        // The clock wraps each hour, so the float seconds keep their precision; with motion off it
        // stays at 0.
        float seconds = Theme.current().motion() > 0f ? Clock.nowMs() % 3600000L / 1000f : 0f;
        return new QuestPainter.View(new Rect(getX(), getY(), getWidth(), getHeight()), zoom, camX, camY, seconds,
                mouseX, mouseY, c, QuestPainter.accentOf(c));
    }

    /**
     * A move between chapters in two stretches. INTO: the camera flies to the gateway,
     * then the next tree grows out of the middle. OUT: this tree folds into the middle,
     * then the camera flies back out of the gateway on the next page.
     */
    private final class Journey {
        final TreeView.Travel kind;
        final GraphModel next;
        final String through;
        /** 0 on the page being left, 1 on the page arrived at. */
        int stretch;
        long startMs = Clock.nowMs();
        /**
         * The starting camera is captured when the journey is made.
         */
        float fromX = camX;
        float fromY = camY;
        float fromZoom = zoom;
        float aimX, aimY, aimZoom;
        @Nullable
        final NodeView gate;
        final float gateZoom;

        Journey(TreeView.Travel kind, GraphModel next, String through) {
            this.kind = kind;
            this.next = next;
            this.through = through;
            gate = kind == TreeView.Travel.INTO ? graph.shown(through) : next.shown(through);
            if (kind == TreeView.Travel.INTO) {
                flyTo(graph.shown(through), zoom);
            }
            float[] left = LEFT_AT.get(viewKey(next));
            float back = left != null ? left[2] : firstLookZoom(next);
            // On the way out, the gateway grows back to a zoom derived from the view the next page
            // will return to. With a remembered zoom of 0.8 it gets max(1.92, 2) = 2, which clamps
            // to 2; with 1.5 it gets 3.6, which clamps to 3.4.
            gateZoom = kind == TreeView.Travel.INTO ? aimZoom : Mth.clamp(Math.max(back * 2.4f, 2f), back, 3.4f);
        }

        /** Draws the gateway quest over the veil: shrinking away on arrival, growing back on the way out. */
        void gate(GuiGraphics g, QuestPainter.View view, float originX, float originY, float alpha) {
            NodeView n = gate;
            if (n == null) {
                return;
            }
            QuestPainter.View own = view.of(n.chapter);
            if (kind == TreeView.Travel.INTO) {
                if (stretch == 0) {
                    if (veil() > 0.01f) {
                        painter.node(g, own, n, sx(n.x), sy(n.y), zoom * n.size, alpha);
                    }
                } else {
                    // The gateway shrinks away over the first GATE_MS of the grow stretch, so t is
                    // the elapsed milliseconds over GATE_MS, not the stretch's own progress. With
                    // a grow time of 600 ms it is gone after a third of the stretch.
                    float t = Mth.clamp(t(growMs()) * growMs() / GATE_MS, 0f, 1f);
                    if (t < 1f) {
                        painter.node(g, own, n, originX, originY,
                                aimZoom * n.size * (1f - Ease.IN_OUT_CUBIC.apply(t)), alpha);
                    }
                }
            } else if (stretch == 0) {
                // The gateway grows back only during the last GATE_MS of the fold, so t stays 0
                // until foldMs - GATE_MS has passed. With a fold time of 470 ms it starts growing
                // at 270 ms.
                float t = Mth.clamp((t(foldMs()) * foldMs() - (foldMs() - GATE_MS)) / GATE_MS, 0f, 1f);
                if (t > 0f) {
                    painter.node(g, own, n, originX, originY, gateZoom * n.size * Ease.OUT_CUBIC.apply(t), alpha);
                }
            } else if (veil() > 0.01f) {
                painter.node(g, own, n, sx(n.x), sy(n.y), zoom * n.size, alpha);
            }
        }

        /** Aims the camera close in on a quest, centred in the free part. */
        private void flyTo(@Nullable NodeView n, float fromZoom) {
            // This flies in at least 2.4 times closer, never below 2 and never above 3.4, but
            // never closer than the start if that is already past 3.4. From 1.0 the aim zoom is
            // 2.4; from 0.5 it is 2; from 3.0 it is 3.4.
            aimZoom = Mth.clamp(Math.max(fromZoom * 2.4f, 2f), fromZoom, 3.4f);
            float u = painter.unit() * aimZoom;
            aimX = (n == null ? camX : n.x) - freeDx() / u;
            aimY = (n == null ? camY : n.y) - freeDy() / u;
        }

        /** Progress of the current stretch over {@code ms}, scaled by the theme's motion. */
        float t(int ms) {
            // Motion scales the duration, and it is floored at 0.05 so a tiny motion value cannot
            // divide by zero or make the stretch instant. Motion 0 never reaches this, because
            // show() starts no journey then.
            return Mth.clamp((Clock.nowMs() - startMs) / (ms * Math.max(0.05f, Theme.current().motion())), 0f, 1f);
        }

        int growMs() {
            // Depths past 10 share the last step, so a deep tree spreads in no more than
            // GROW_RISE_MS + 600 ms, that is 900 ms.
            return GROW_RISE_MS + Math.min(next.deepest, 10) * GROW_STEP_MS;
        }

        int foldMs() {
            return FOLD_FALL_MS + Math.min(graph.deepest, 10) * FOLD_STEP_MS;
        }

        /** Moves the camera for this frame; true once the journey is over. */
        boolean advance() {
            if (kind == TreeView.Travel.INTO) {
                if (stretch == 0) {
                    float t = t(FLY_MS);
                    float e = Ease.IN_OUT_CUBIC.apply(t);
                    camX = Mth.lerp(e, fromX, aimX);
                    camY = Mth.lerp(e, fromY, aimY);
                    zoom = Mth.lerp(e, fromZoom, aimZoom);
                    // The first stretch ends by switching graphs; the grow stretch follows on the
                    // next frames.
                    if (t >= 1f) {
                        arrive();
                    }
                    return false;
                }
                return t(growMs()) >= 1f;
            }
            if (stretch == 0) {
                if (t(foldMs()) >= 1f) {
                    arrive();
                }
                return false;
            }
            float t = t(FLY_MS);
            float e = Ease.OUT_CUBIC.apply(t);
            camX = Mth.lerp(e, aimX, toX);
            camY = Mth.lerp(e, aimY, toY);
            zoom = Mth.lerp(e, aimZoom, toZoom);
            if (t < 1f) {
                return false;
            }
            NodeView n = graph.shown(through);
            if (n != null) {
                // Arriving back marks the gateway as just opened, so its highlight plays.
                n.openedAtMs = Clock.nowMs();
            }
            return true;
        }

        /** Switches to the next graph and starts the second stretch. */
        private void arrive() {
            graph = next;
            selected = null;
            stretch = 1;
            startMs = Clock.nowMs();
            // The target is set from the remembered or first-look view of the new graph. INTO
            // jumps the camera there, and OUT starts at the gateway close-up and flies out towards
            // the target.
            restoreTarget();
            if (kind == TreeView.Travel.INTO) {
                camX = toX;
                camY = toY;
                zoom = toZoom;
            } else {
                flyTo(graph.shown(through), toZoom);
                camX = aimX;
                camY = aimY;
                zoom = aimZoom;
            }
        }

        private void restoreTarget() {
            coverChanged = false;
            before = null;
            if (!toLeft()) {
                firstLook();
            }
        }

        /** How much of the veil over the page is drawn. */
        float veil() {
            if (kind == TreeView.Travel.INTO) {
                // On the way in the veil rises over the second half of the flight, from 45 percent
                // to 95 percent of FLY_MS, and then lifts as the gateway shrinks.
                return stretch == 0 ? Mth.clamp((t(FLY_MS) - 0.45f) / 0.5f, 0f, 1f)
                        : 1f - Mth.clamp(t(growMs()) * growMs() / GATE_MS, 0f, 1f);
            }
            return stretch == 0 ? Mth.clamp((t(foldMs()) - 0.55f) / 0.45f, 0f, 1f)
                    : 1f - Mth.clamp(t(FLY_MS) / 0.55f, 0f, 1f);
        }

        /** The chapter the veil belongs to. */
        Chapter beyond() {
            return stretch == 0 ? next.chapter : graph.chapter;
        }

        /** Whether the quests are spreading out or folding in right now. */
        boolean moving() {
            return kind == TreeView.Travel.INTO ? stretch == 1 : stretch == 0;
        }

        /** How far a quest stands from the middle towards its place, 0 to 1. */
        float spread(NodeView n) {
            if (kind == TreeView.Travel.INTO && stretch == 1) {
                float ms = t(growMs()) * growMs();
                // Each depth waits its turn of GROW_STEP_MS and then rises over GROW_RISE_MS.
                // Depth 2 starts at 120 ms and is fully in place at 420 ms.
                return Ease.OUT_CUBIC.apply(
                        Mth.clamp((ms - Math.min(n.depth, 10) * GROW_STEP_MS) / GROW_RISE_MS, 0f, 1f));
            }
            if (kind == TreeView.Travel.OUT && stretch == 0) {
                float ms = t(foldMs()) * foldMs();
                // Deeper levels start folding first: a quest's wait is how many levels it sits
                // above the deepest one. With deepest 3, depth-3 quests begin at 0 ms and depth-0
                // quests at 84 ms.
                int turn = Math.min(graph.deepest, 10) - Math.min(n.depth, 10);
                return 1f - Ease.IN_OUT_CUBIC.apply(Mth.clamp((ms - turn * FOLD_STEP_MS) / FOLD_FALL_MS, 0f, 1f));
            }
            return 1f;
        }

        /** How visible a quest is; the gateway stays while the others fade. */
        float presence(NodeView n) {
            if (kind == TreeView.Travel.INTO && stretch == 0) {
                return n.key.equals(through) ? 1f : 1f - Mth.clamp(t(FLY_MS) / 0.7f, 0f, 1f);
            }
            if (kind == TreeView.Travel.OUT && stretch == 1) {
                return n.key.equals(through) ? 1f : Mth.clamp((t(FLY_MS) - 0.15f) / 0.6f, 0f, 1f);
            }
            // Outside the flying stretches, presence follows the spread but reaches full at 62.5
            // percent of it, so quests are solid before they reach their places.
            return Mth.clamp(spread(n) * 1.6f, 0f, 1f);
        }

        /** How visible the open plates are. */
        float plates() {
            if (kind == TreeView.Travel.INTO) {
                return stretch == 0 ? 1f - Mth.clamp(t(FLY_MS) / 0.7f, 0f, 1f)
                        : Mth.clamp((t(growMs()) - 0.8f) / 0.2f, 0f, 1f);
            }
            return stretch == 0 ? 1f - Mth.clamp(t(foldMs()) / 0.2f, 0f, 1f)
                    : Mth.clamp((t(FLY_MS) - 0.15f) / 0.6f, 0f, 1f);
        }
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY) {
        if (coverChanged) {
            covered();
        }
        // Quests that leave the graph during its tick are forgotten, so no stale hover or press
        // remains.
        if (graph.tick()) {
            gone();
        }
        if (journey != null) {
            if (journey.advance()) {
                journey = null;
                lastFrameMs = Clock.nowMs();
            }
        } else {
            glide();
        }

        // A quiet tool or a journey holds back the subtree preview.
        boolean quiet = tool != null && tool.quiet();
        boolean busy = journey != null;
        boolean inside = !busy && isHovered() && g.containsPointInScissor(mouseX, mouseY);

        int control = inside && !pressed ? controlAt(mouseX, mouseY) : -1;
        if (control != hoveredControl) {
            hoveredControl = control;
            controlSinceMs = Clock.nowMs();
        }
        for (int i = 0; i < controlHover.length; i++) {
            controlHover[i].set(i == control);
        }
        boolean over = inside && control < 0 && (!pressed || !dragged)
                && !overviewDrag && !overOverview(mouseX, mouseY);
        // A quest pointed at from outside takes the place of the one under the mouse.
        NodeView now = pointedAt != null ? graph.shown(pointedAt) : (over ? nodeAt(mouseX, mouseY) : null);
        if (now != hovered) {
            if (hovered != null) {
                hovered.hover.set(false);
            }
            hovered = now;
            hoveredSinceMs = Clock.nowMs();
            if (hovered != null) {
                hovered.hover.set(true);
            }
        }
        unfold(quiet || busy);

        if (control >= 0 && Clock.nowMs() - controlSinceMs > 350) {
            SlateTooltips.request(Component.translatable(control == 0
                    ? "slate_quests.canvas.zoom_in"
                    : control == 1 ? "slate_quests.canvas.zoom_out" : "slate_quests.canvas.fit"), this);
        }

        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        frameView = view(mouseX, mouseY);
        // The decorations pass sets this again if the pointer is over one.
        pointedDecoration = null; // set again by this frame's decorations pass
        final long began = TIMED ? System.nanoTime() : 0;
        CanvasDraw.batch(g, paintFrame);
        if (TIMED) timed(System.nanoTime() - began);
        frameG = null;

        if (inside && control < 0 && !pressed) {
            decorationTip();
        } else {
            pointedDecoration = null;
        }
    }

    /** Logs frame times of the map when the system property is set. */
    private static final boolean TIMED = Boolean.getBoolean("slate.quests.frameTimes");
    private long timedNs;
    private long timedWorstNs;
    private int timedFrames;

    // Frame-scoped cull bounds and journey origin, shared by the paint helpers.
    private float frameLeft, frameRight, frameTop, frameBottom;
    private float frameOriginX, frameOriginY;

    private void timed(long ns) {
        timedNs += ns;
        timedWorstNs = Math.max(timedWorstNs, ns);
        if (++timedFrames < 100) {
            return;
        }
        SlateQuests.LOGGER.info("[Slate Quests] tree of {} quests and {} lines at zoom {}: {} ms a frame on average, {} ms at worst, over {} frames ({} fps)",
                graph.nodes.size(), graph.links.size(), String.format(Locale.ROOT, "%.2f", zoom),
                String.format(Locale.ROOT, "%.3f", timedNs / 1e6 / timedFrames),
                String.format(Locale.ROOT, "%.3f", timedWorstNs / 1e6), timedFrames,
                Minecraft.getInstance().getFps());
        timedNs = 0;
        timedWorstNs = 0;
        timedFrames = 0;
    }

    private void paint() {
        GuiGraphics g = frameG;
        QuestPainter.View view = frameView;
        int mouseX = frameMouseX, mouseY = frameMouseY;
        float alpha = effectiveAlpha();
        Journey way = journey;
        Rect f = free();
        float centreX = f.x() + f.w() / 2f;
        float centreY = f.y() + f.h() / 2f;
        g.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        try {
            painter.backdrop(g, view);
            if (tool != null) {
                tool.renderUnder(g, this, mouseX, mouseY);
            }
            // The margin of 44 units at zoom, plus 10 pixels, keeps quests, lines and glows that
            // stick into the view from being culled.
            float margin = 44f * zoom + 10f;
            float left = getX() - margin, right = getX() + getWidth() + margin;
            float top = getY() - margin, bottom = getY() + getHeight() + margin;
            frameLeft = left;
            frameRight = right;
            frameTop = top;
            frameBottom = bottom;
            frameOriginX = centreX;
            frameOriginY = centreY;
            // Decorations are left out while the quests spread or fold.
            if (way == null || !way.moving()) {
                decorations(g, view, graph, 1f);
            }
            for (LinkView l : graph.links) {
                link(g, view, l, alpha);
            }
            if (!graph.inlays.isEmpty()) {
                inlays(g, view, graph.inlays, alpha * (way == null ? 1f : way.plates()));
            }
            long now = Clock.nowMs();
            boolean party = QuestsConfig.get().celebrations && Theme.current().motion() > 0f;
            NodeView front = null;
            boolean celebrating = false;
            painter.beginNodes(g, view);
            for (NodeView n : graph.nodes) {
                // The hovered quest is skipped here and drawn last, over its neighbours.
                if (n == hovered) {
                    front = n; // the hovered quest is drawn last, over its neighbours
                    continue;
                }
                celebrating |= drawNode(g, view, n, way, centreX, centreY, left, right, top, bottom, alpha, now, party);
            }
            if (front != null) {
                celebrating |= drawNode(g, view, front, way, centreX, centreY, left, right, top, bottom, alpha, now, party);
            }
            painter.endNodes(g, view);
            if (celebrating || preview != null) {
                CanvasDraw.layer(g);
            }
            if (celebrating) {
                // Drawn after all quests, so every celebration lands above the whole tree.
                for (NodeView n : graph.nodes) {
                    // A doneAtMs of 0 means no celebration is pending. A celebration is cleared
                    // once it has run or when celebrations are turned off.
                    if (n.doneAtMs == 0) {
                        continue;
                    }
                    float t = (now - n.doneAtMs) / (float) doneMs(n);
                    if (t >= 1f || !party) {
                        n.doneAtMs = 0; // over, or celebrations are off
                        continue;
                    }
                    float x = sx(n.x), y = sy(n.y);
                    // Celebrations reach 120 pixels past the cull bounds, since they spread beyond
                    // their quest.
                    if (x < left - 120 || x > right + 120 || y < top - 120 || y > bottom + 120) {
                        continue;
                    }
                    painter.celebrated(g, viewOf(n, view), n, x, y, zoom * n.size, Math.max(0f, t));
                }
            }
            if (preview != null) {
                // Veil the tree, redraw the owner above it, then the preview.
                NodeView o = preview.owner;
                // The preview veils the tree at up to 42 percent.
                float back = preview.plate() * 0.42f;
                if (back > 0.01f) {
                    painter.veil(g, view, back * alpha);
                    painter.node(g, viewOf(o, view), o, sx(o.x), sy(o.y), zoom * o.size,
                            alpha * (0.22f + 0.78f * o.lit.get()));
                }
                preview.render(g, painter, view, sx(o.x), sy(o.y), radiusOf(o), f.x(), f.right());
            }
            CanvasDraw.layer(g);
            if (tool != null) {
                tool.renderOver(g, this, mouseX, mouseY);
            }
            if (way != null) {
                painter.veil(g, view.of(way.beyond()), way.veil() * alpha);
                way.gate(g, view, centreX, centreY, alpha);
                CanvasDraw.layer(g);
            }
            painter.frame(g, view);
            if (graph.isEmpty() && way == null) {
                painter.empty(g, view, Component.translatable(QuestsState.available()
                        ? "slate_quests.canvas.empty" : "slate_quests.canvas.no_book"));
            }
            corner(g, view, f, alpha);
        } finally {
            g.disableScissor();
        }
    }

    /** How long a quest's completion celebration runs, by its frame. */
    private static int doneMs(NodeView n) {
        return n.quest.frame == Quest.Frame.CHALLENGE
                ? DONE_CHALLENGE_MS
                : n.quest.frame == Quest.Frame.GOAL ? DONE_GOAL_MS : DONE_MS;
    }

    /** Scratch for a stem's corner points. */
    private final float[] stemX = new float[5];
    private final float[] stemY = new float[5];

    /** Scratch copy of a decoration drawn faded. */
    private final Chapter.Decoration fading = new Chapter.Decoration();

    /** The decoration under the pointer this frame, for its tooltip and click. */
    @Nullable
    private Chapter.Decoration pointedDecoration;

    /** The view a quest is drawn in: its plate's, if it stands in one. */
    private static QuestPainter.View viewOf(NodeView n, QuestPainter.View view) {
        Inlay in = n.inlay;
        return in != null && in.view != null ? in.view : view;
    }

    /** Draws a tree's decorations, in their authored order if any is set. */
    private void decorations(GuiGraphics g, QuestPainter.View view, GraphModel tree, float shown) {
        List<Chapter.Decoration> all = tree.chapter.decorations;
        // Sort only when some decoration sets an order.
        boolean ordered = false;
        // The index sort runs only if some decoration sets a non-zero order, so the common case
        // allocates nothing.
        for (int i = 0; i < all.size() && !ordered; i++) {
            ordered = all.get(i).order != 0;
        }
        Integer[] turn = null;
        if (ordered) {
            turn = new Integer[all.size()];
            for (int k = 0; k < turn.length; k++) {
                turn[k] = k;
            }
            Arrays.sort(turn, Comparator.comparingInt(i -> all.get(i).order));
        }
        boolean editing = tool != null;
        for (int at = 0; at < all.size(); at++) {
            int index = turn == null ? at : turn[at];
            Chapter.Decoration d = all.get(index);
            if (!editing && (d.editorOnly
                    || !d.requires.isEmpty() && !QuestsState.progress().everDone(d.requires))) {
                // Editor-only and not yet unlocked decorations are shown only while editing.
                continue;
            }
            float dx = sx(tree.decorationX(index));
            float dy = sy(tree.decorationY(index));
            // Decorations have a wider cull margin, since they may be larger than quests.
            if (dx < frameLeft - 200 || dx > frameRight + 200 || dy < frameTop - 100 || dy > frameBottom + 100) {
                continue;
            }
            // Hover targets are found only on the main, fully shown tree, and only when no quest
            // is hovered.
            if (shown >= 0.999f && !editing && hovered == null && (!d.hover.isEmpty() || !d.link.isEmpty())) {
                float hw = tree.decorationHalfW(index) * painter.unit() * zoom;
                float hh = tree.decorationHalfH(index) * painter.unit() * zoom;
                if (hw > 0 && Math.abs(frameMouseX - dx) <= hw && Math.abs(frameMouseY - dy) <= hh && isHovered()) {
                    pointedDecoration = d;
                }
            }
            if (d.rotation != 0) {
                g.pose().pushPose();
                g.pose().rotateAround(Axis.ZP.rotationDegrees(d.rotation), dx, dy, 0);
            }
            boolean turned = d.rotation != 0;
            // A faded copy is drawn so that the shared decoration's alpha is never changed.
            if (shown < 0.999f) {
                // Draw a faded copy rather than touching the decoration itself.
                fading.type = d.type;
                fading.text = d.text;
                fading.image = d.image;
                fading.w = d.w;
                fading.h = d.h;
                fading.scale = d.scale;
                fading.color = d.color;
                fading.heading = d.heading;
                fading.alpha = d.alpha * shown;
                d = fading;
            }
            painter.decoration(g, view, d, dx, dy, zoom);
            if (turned) {
                g.pose().popPose();
            }
        }
    }

    /** The tooltip of the decoration under the pointer: its hover lines, and a hint if it links somewhere. */
    private void decorationTip() {
        Chapter.Decoration d = pointedDecoration;
        if (d == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        for (String line : d.hover) {
            lines.add(QuestText.text(line));
        }
        if (!d.link.isEmpty()) {
            lines.add(Component.translatable(d.link.startsWith("http")
                            ? "slate_quests.decoration.link.web" : "slate_quests.decoration.link")
                    .withStyle(s -> s.withColor(0xA19F97)));
        }
        if (!lines.isEmpty()) {
            SlateTooltips.request(lines, this);
        }
    }

    /**
     * Follows a decoration's link: web addresses through the confirm screen,
     * "chapter:" links to that chapter, anything else as a quest key.
     */
    private boolean follow(Chapter.Decoration d) {
        String link = d.link.trim();
        if (link.isEmpty()) {
            return false;
        }
        // Only http and https links go through the confirm screen. A malformed address returns
        // false.
        if (link.startsWith("http://") || link.startsWith("https://")) {
            try {
                ConfirmLinkScreen.confirmLinkNow(Minecraft.getInstance().screen, new URI(link), false);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        if (link.startsWith("chapter:")) {
            QuestsClient.open(link.substring("chapter:".length()), null);
            return true;
        }
        if (QuestsState.entry(link) != null && onOpen != null) {
            onOpen.accept(link);
            return true;
        }
        return false;
    }

    private void link(GuiGraphics g, QuestPainter.View view, LinkView l, float alpha) {
        Journey way = journey;
        NodeView a = l.from(), b = l.to();
        float x1 = sx(a.x), y1 = sy(a.y), x2 = sx(b.x), y2 = sy(b.y);
        float in = Math.min(a.appear(), b.appear());
        float there = 1f;          // visibility from the plates the ends stand in
        float drawn = 1f;          // how much of the line has grown in its plate
        if (a.inlay != null) {
            there = a.inlay.presence(a);
        }
        if (b.inlay != null) {
            // The end inside a plate takes the plate's outer presence and how far lines at its
            // depth have grown.
            there = Math.min(there, b.inlay.outer());
            drawn = b.inlay.drawn(b.inlay.depthOf(b));
        }
        if (way != null) {
            // The line follows its ends as they spread or fold.
            float ka = way.spread(a), kb = way.spread(b);
            x1 = Mth.lerp(ka, frameOriginX, x1);
            y1 = Mth.lerp(ka, frameOriginY, y1);
            x2 = Mth.lerp(kb, frameOriginX, x2);
            y2 = Mth.lerp(kb, frameOriginY, y2);
            there = Math.min(there, Math.min(way.presence(a), way.presence(b)));
            in = Math.min(in, Math.min(ka, kb));
        }
        // Cull by the segment's bounds, so a line crossing the view is kept even with both ends outside.
        if (Math.max(x1, x2) < frameLeft || Math.min(x1, x2) > frameRight
                || Math.max(y1, y2) < frameTop || Math.min(y1, y2) > frameBottom) {
            return;
        }
        if (in <= 0.01f || there <= 0.01f || drawn <= 0.01f) {
            return;
        }
        float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        // Lines shorter than a pixel are skipped, which also keeps the trim below from dividing by
        // zero.
        if (len < 1f) {
            return;
        }
        // Trim the line to the edges of the quest icons.
        float r0 = painter.radius() * zoom;
        // Each end is trimmed by the icon radius, but by no more than 45 percent of the line, so
        // the two trims never cross.
        float ta = Math.min(0.45f, r0 * a.size / len);
        float tb = Math.min(0.45f, r0 * b.size / len);
        float grown = Math.min(drawn, Ease.OUT_CUBIC.apply(Math.min(1f, in * 1.3f)));
        painter.link(g, view, l,
                Mth.lerp(ta, x1, x2), Mth.lerp(ta, y1, y2),
                Mth.lerp(1f - tb, x1, x2), Mth.lerp(1f - tb, y1, y2),
                zoom, alpha * there * (0.18f + 0.82f * l.lit()) * Math.min(1f, in * 2f), grown);
    }

    /** Draws the open plates under their owner quests, with their decorations, stems and lines, nested plates included. */
    private void inlays(GuiGraphics g, QuestPainter.View view, List<Inlay> rooms, float alpha) {
        for (Inlay in : rooms) {
            QuestPainter.View own = view.of(in.chapter);
            in.view = own;
            NodeView o = in.owner;
            float appear = o.appear();
            float shown = in.shown() * alpha * (appear >= 1f ? 1f : Ease.OUT_CUBIC.apply(appear));
            if (shown <= 0.01f) {
                continue;
            }
            // The plate widens out from its anchor and grows down as it opens.
            float p = in.plate();
            float x0 = sx(Mth.lerp(p, in.anchorX, in.x)), x1 = sx(Mth.lerp(p, in.anchorX, in.x + in.w));
            float y0 = sy(in.y), y1 = sy(in.y + in.h * p);
            // A plate counts as in view by its horizontal span and its vertical range from the
            // owner quest down.
            boolean inView = x1 >= frameLeft && x0 <= frameRight && y1 >= frameTop && sy(o.y) <= frameBottom;
            int px = Math.round(x0), py = Math.round(y0);
            float words = in.words();
            if (inView) {
                painter.inlayPlate(g, own, in, px, py, Math.round(x1) - px, Math.round(y1) - py,
                        sx(in.anchorX), sy(o.y) + radiusOf(o) + 2f, zoom, p, words, shown);
            }

            // Its own decorations, left out while a journey moves the quests.
            boolean still = inView && (journey == null || !journey.moving());
            if (still && words > 0.02f) {
                decorations(g, own, in.graph, words * shown);
            }

            // The stems from under the owner to the first quests of the plate.
            float grown = in.drawn(0);
            if (still && grown > 0.01f) {
                float tx = sx(in.anchorX), ty = sy(in.y + 0.75f);
                float over = sy(in.y + 0.75f + 0.25f);
                for (int i = 0; i < in.stems.size(); i++) {
                    LinkView stem = in.stems.get(i);
                    NodeView first = stem.to();
                    float fx = sx(first.x), fy = sy(first.y);
                    float fr = radiusOf(first) + 2f;
                    int points = 0;
                    stemX[points] = tx;
                    stemY[points++] = ty;
                    // A stem is drawn from above only when the flag exists for it; a shorter array
                    // means the side route.
                    if (i < in.fromAbove.length && in.fromAbove[i]) {
                        // Down, across, and down into the top of the quest.
                        if (Math.abs(fx - tx) >= 1.5f) {
                            stemX[points] = tx;
                            stemY[points++] = over;
                            stemX[points] = fx;
                            stemY[points++] = over;
                        }
                        stemX[points] = Math.abs(fx - tx) >= 1.5f ? fx : tx;
                        stemY[points++] = fy - fr;
                    } else {
                        // Down, across to the side, down, and into the left of the quest.
                        float side = sx(in.x + 0.25f);
                        stemX[points] = tx;
                        stemY[points++] = over;
                        stemX[points] = side;
                        stemY[points++] = over;
                        stemX[points] = side;
                        stemY[points++] = fy;
                        stemX[points] = fx - fr;
                        stemY[points++] = fy;
                    }
                    painter.stem(g, own, stem, stemX, stemY, points, zoom,
                            shown * Math.min(1f, grown * 2f), grown);
                }
            }

            for (LinkView l : in.graph.links) {
                link(g, own, l, alpha);
            }
            for (LinkView l : in.cross) {
                link(g, own, l, alpha);
            }
            if (!in.graph.inlays.isEmpty()) {
                // Nested plates are drawn with the outer view, and each sets its own chapter view.
                inlays(g, view, in.graph.inlays, alpha);
            }
        }
    }

    /** Draws one quest; returns whether it still has a completion celebration pending. */
    private boolean drawNode(GuiGraphics g, QuestPainter.View view, NodeView n, @Nullable Journey way,
                             float centreX, float centreY, float left, float right,
                             float top, float bottom, float alpha, long now, boolean party) {
        float x = sx(n.x), y = sy(n.y);
        float in = n.appear(), there = 1f, pop;
        if (way != null) {
            // On a journey the quest moves between the middle and its place.
            float k = way.spread(n);
            x = Mth.lerp(k, centreX, x);
            y = Mth.lerp(k, centreY, y);
            there = way.presence(n);
            in = Math.min(in, k);
            pop = 0.35f + 0.65f * k;
        } else {
            pop = in >= 1f ? 1f : Ease.OUT_BACK.apply(in);
        }
        // Quests in a plate rise in as the plate opens, and shrink plainly as it closes.
        Inlay inlay = n.inlay;
        if (inlay != null) {
            float risen = inlay.presence(n);
            if (risen <= 0.01f) {
                // A quest hidden by its plate still reports its pending celebration.
                return n.doneAtMs != 0;
            }
            if (risen < 1f) {
                // A closing plate, or one inside a plate that is itself not fully shown, shrinks
                // its quests plainly without the overshoot.
                pop *= inlay.closing() || inlay.outer() < 1f ? risen : Ease.OUT_BACK.apply(risen);
                there *= Math.min(1f, risen * 1.8f);
            }
        }
        float r = painter.radius() * zoom * n.size;
        if (x + r < left || x - r > right || y + r < top || y - r > bottom) {
            return n.doneAtMs != 0; // out of view, but its celebration may still reach in
        }
        if (in <= 0.01f || there <= 0.01f) {
            return n.doneAtMs != 0;
        }
        float lit = n.lit.get();
        QuestPainter.View own = viewOf(n, view);
        if (n.openedAtMs != 0) {
            float t = (now - n.openedAtMs) / (float) OPENED_MS;
            if (t >= 1f || !party) {
                n.openedAtMs = 0; // over, or celebrations are off
            } else if (way == null) {
                painter.opened(g, own, n, x, y, zoom * n.size, Math.max(0f, t));
            }
        }
        painter.node(g, own, n, x, y, zoom * n.size * pop,
                alpha * there * Math.min(1f, in * 1.6f) * (0.22f + 0.78f * lit));
        return n.doneAtMs != 0;
    }

    // ---- Zoom buttons: stacked in the bottom-right corner of the free part ----

    private int controlX() {
        return getX() + getWidth() - coverR - CORNER - CONTROL;
    }

    private int controlY(int i) {
        // Button 0 sits at the top and button 2 at the bottom, just above the corner inset.
        return getY() + getHeight() - coverB - CORNER - (3 - i) * CONTROL - (2 - i) * CONTROL_GAP;
    }

    /** The buttons show only when there is room and a tree to move. */
    private boolean controlsShown() {
        int w = getWidth() - coverL - coverR, h = getHeight() - coverT - coverB;
        return w >= 120 && h >= 80 && !graph.isEmpty();
    }

    private int controlAt(double mx, double my) {
        if (!controlsShown()) {
            return -1;
        }
        int x = controlX();
        if (mx < x || mx >= x + CONTROL) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            int y = controlY(i);
            if (my >= y && my < y + CONTROL) {
                return i;
            }
        }
        return -1;
    }

    // ---- The overview inset ----

    private boolean overOverview(double mx, double my) {
        QuestPainter.Overview o = overview;
        return o != null && overviewShown.get() > 0.5f
                && mx >= o.x() && mx < o.x() + o.w() && my >= o.y() && my < o.y() + o.h();
    }

    /** Whether a rect overlaps the given area. */
    private static boolean meets(Rect r, int x, int y, int w, int h) {
        return r.x() < x + w && r.right() > x && r.y() < y + h && r.bottom() > y;
    }

    /** Whether part of the tree lies outside the free part. */
    private boolean beyondView() {
        Rect f = free();
        return sx(graph.minX) < f.x() - 4 || sx(graph.maxX) > f.right() + 4
                || sy(graph.minY) < f.y() - 4 || sy(graph.maxY) > f.bottom() + 4;
    }

    /** How long the zoom readout stays, and how long it then fades. */
    private static final long ZOOM_READ_MS = 1000;
    private static final long ZOOM_FADE_MS = 400;

    private void corner(GuiGraphics g, QuestPainter.View view, Rect free, float alpha) {
        if (!controlsShown() || journey != null) {
            overview = null;
            return;
        }
        // The buttons and the overview give way to a side preview plate they would overlap.
        SubtreePreview pv = preview;
        Rect plate = pv != null && pv.side() != 0 && pv.plate() > 0.05f ? pv.box() : null;
        if (plate == null || !meets(plate, controlX(), controlY(0), CONTROL, controlY(2) + CONTROL - controlY(0))) {
            painter.control(g, view, QuestPainter.Control.ZOOM_IN,
                    controlX(), controlY(0), CONTROL, controlHover[0].get(), toZoom < 2.499f);
            painter.control(g, view, QuestPainter.Control.ZOOM_OUT,
                    controlX(), controlY(1), CONTROL, controlHover[1].get(), toZoom > 0.121f);
            painter.control(g, view, QuestPainter.Control.FIT,
                    controlX(), controlY(2), CONTROL, controlHover[2].get(), true);
            // The zoom readout, after a zoom change.
            long since = Clock.nowMs() - zoomedAtMs;
            if (zoomedAtMs != 0 && since < ZOOM_READ_MS + ZOOM_FADE_MS) {
                // The readout shows fully for a second, then fades over 400 ms.
                float a = since < ZOOM_READ_MS ? 1f : 1f - (since - ZOOM_READ_MS) / (float) ZOOM_FADE_MS;
                painter.readout(g, view, Component.literal(Math.round(toZoom * 100f) + "%"),
                        controlX() - 4, controlY(2) + 1, a * alpha);
            }
        }
        // The overview sits in the bottom-left corner of the free part.
        int ox = free.x() + CORNER, oy = free.bottom() - CORNER - OVERVIEW_H;
        // Only while part of the tree is out of view, and when there is room for it.
        overviewShown.set(QuestsConfig.get().overview && beyondView()
                && free.w() >= 260 && free.h() >= 150
                && (plate == null || !meets(plate, ox, oy, OVERVIEW_W, OVERVIEW_H)));
        float shown = overviewShown.get();
        if (shown <= 0.02f) {
            overview = null;
            return;
        }
        float bw = graph.width() + 2f, bh = graph.height() + 2f;
        float s = Math.min((OVERVIEW_W - 6f) / bw, (OVERVIEW_H - 6f) / bh);
        // 44 and 29 are half of OVERVIEW_W and OVERVIEW_H, so the tree is centred in the inset.
        overview = new QuestPainter.Overview(ox, oy, OVERVIEW_W, OVERVIEW_H, s,
                ox + 44f - (graph.minX + graph.maxX) / 2f * s,
                oy + 29f - (graph.minY + graph.maxY) / 2f * s,
                tx(free.x()), ty(free.y()), tx(free.right()), ty(free.bottom()));
        painter.overview(g, view, graph, overview, shown * alpha);
    }

    /** Moves the view at once to the tree point under the pointer on the overview. */
    private void overviewTo(double mx, double my) {
        QuestPainter.Overview o = overview;
        if (o == null || o.scale() <= 0) {
            return;
        }
        own();
        aim((float) (mx - o.ox()) / o.scale(), (float) (my - o.oy()) / o.scale(), toZoom);
        clampTarget();
        camX = toX;
        camY = toY;
    }

    /** The card of the hovered quest, drawn above everything else. */
    @Override
    public void renderOver(GuiGraphics g, int mouseX, int mouseY) {
        if (hovered == null || journey != null || (tool != null && tool.quiet()) || (pressed && dragged)) {
            return;
        }
        // With a side cover, the selected quest is already described there.
        if ((coverL > 0 || coverR > 0) && hovered.key.equals(selected)) {
            return;
        }
        // Wait a moment before showing the card.
        if (Clock.nowMs() - hoveredSinceMs < 140L) {
            return;
        }

        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        frameView = view(mouseX, mouseY);
        CanvasDraw.layer(g);
        CanvasDraw.batch(g, paintCard);
        frameG = null;
    }

    /** The body of {@link #renderOver}. */
    private void paintCard() {
        NodeView n = hovered;
        if (n == null) {
            return;
        }
        float motion = Theme.current().motion();
        // The card fades in over 110 ms, scaled by motion, after the 140 ms wait.
        float alpha = motion <= 0f ? 1f : Mth.clamp((Clock.nowMs() - hoveredSinceMs - 140L) / (110f * motion), 0f, 1f);

        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth(), screenH = mc.getWindow().getGuiScaledHeight();
        // The card stays clear of side covers; without them it may use the whole screen.
        int left = coverL > 0 ? getX() + coverL : 0, right = coverR > 0 ? getX() + getWidth() - coverR : screenW;
        Rect bounds = new Rect(left, 0, Math.max(1, right - left), screenH);
        // When a subtree preview opens to one side, the card goes to the other.
        int side = 0;
        SubtreePreview pv = preview;
        if (pv != null && pv.owner == n && !pv.closing() && pv.side() != 0) {
            side = -pv.side();
        } else if (n.gateway() && !n.folds && !n.locked() && tool == null && QuestsConfig.get().subtreePreview) {
            Rect f = free();
            side = -SubtreePreview.preferredSide(sx(n.x), f.x(), f.right());
        }
        if (side != 0) {
            // Keep the card on its side of the quest, inside the free part.
            Rect f = free();
            int edge = Math.round(sx(n.x) + side * radiusOf(n));
            bounds = side > 0
                    ? new Rect(edge, 0, Math.max(1, f.right() - edge), screenH)
                    : new Rect(f.x(), 0, Math.max(1, edge - f.x()), screenH);
        }
        painter.card(frameG, n.inlay == null ? frameView : frameView.of(n.chapter),
                n, sx(n.x), sy(n.y), radiusOf(n), side, alpha, bounds);
    }

    /** Moves the camera towards the target, framerate-independent; snaps when motion is off. */
    private void glide() {
        long now = Clock.nowMs();
        // The frame time is capped at 0.1 s, so a stall does not jump the camera. The very first
        // frame assumes about 60 fps.
        float dt = lastFrameMs == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        float motion = Theme.current().motion();
        if (motion <= 0f) {
            camX = toX;
            camY = toY;
            zoom = toZoom;
            return;
        }
        // This is exponential smoothing at a rate of 16 per second divided by motion. At 60 fps
        // with motion 1, each frame closes about 23 percent of the remaining distance, whatever
        // the framerate.
        float k = 1f - (float) Math.exp(-dt * 16f / motion);
        camX += (toX - camX) * k;
        camY += (toY - camY) * k;
        zoom += (toZoom - zoom) * k;
        // Zoom snaps once it is within 0.0005 of the target, so the glide settles instead of
        // approaching forever.
        if (Math.abs(toZoom - zoom) < 0.0005f) {
            zoom = toZoom;
        }
        // The snap threshold is in screen pixels, because the gap in tree units is multiplied by
        // unit(). Without the snap the glide would crawl on forever.
        if (Math.abs(toX - camX) * unit() < 0.05f) {
            camX = toX;
        }
        if (Math.abs(toY - camY) * unit() < 0.05f) {
            camY = toY;
        }
    }

    /**
     * Opens the subtree preview of the hovered gateway after the configured delay,
     * and closes it when the pointer leaves.
     */
    private void unfold(boolean quiet) {
        QuestBook book = QuestsState.book();
        boolean wanted = !quiet && hovered != null && hovered.gateway()
                && !hovered.folds && !hovered.locked()
                && book != null && QuestsConfig.get().subtreePreview
                && book.chapter(hovered.quest.subtree) != null;
        if (preview != null && (!wanted || preview.owner != hovered)) {
            preview.close();
        }
        if (preview != null && preview.gone()) {
            preview = null;
        }
        if (wanted && (preview == null || preview.closing() && preview.owner != hovered)
                && Clock.nowMs() - hoveredSinceMs >= QuestsConfig.get().subtreePreviewDelayMs) {
            preview = new SubtreePreview(hovered, book.chapter(hovered.quest.subtree));
        }
    }

    private static void whoosh(float pitch) {
        if (!Theme.current().uiSounds()) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, pitch, 0.35f));
    }

    // ---- Input ----

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || !contains(mouseX, mouseY)) {
            return false;
        }
        if (journey != null) {
            return true; // clicks are swallowed during a journey
        }
        if (button == 0) {
            int control = controlAt(mouseX, mouseY);
            if (control >= 0) {
                press(control);
                return true;
            }
            if (overOverview(mouseX, mouseY)) {
                overviewDrag = true;
                overviewTo(mouseX, mouseY);
                return true;
            }
        }

        NodeView node = nodeAt(mouseX, mouseY);
        if (tool != null && tool.mouseClicked(this, node, mouseX, mouseY, button)) {
            toolPressed = true;
            return true;
        }

        if (button == 1) {
            return onContext != null
                    && onContext.open(node == null ? null : node.key, mouseX, mouseY, tx(mouseX), ty(mouseY));
        }
        if (button != 0 && button != 2) {
            return false;
        }

        pressed = true;
        dragged = false;
        pressButton = button;
        pressX = mouseX;
        pressY = mouseY;
        pressedNode = button == 0 ? node : null;
        return true;
    }

    private void press(int control) {
        double cx = getX() + coverL + (getWidth() - coverL - coverR) / 2.0;
        double cy = getY() + coverT + (getHeight() - coverT - coverB) / 2.0;
        switch (control) {
            case 0 -> zoomAbout(1.25f, cx, cy);
            case 1 -> zoomAbout(0.8f, cx, cy);
            default -> fitNow();
        }
        SlateSounds.tick();
    }

    @Override
    public boolean dragging() {
        return pressed || overviewDrag || toolPressed;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (overviewDrag) {
            overviewTo(mouseX, mouseY);
            return true;
        }
        if (tool != null && tool.mouseDragged(this, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (!pressed) {
            return false;
        }
        // A move of under 3 pixels in Manhattan distance is not yet a drag, so a small wobble
        // still counts as a click.
        if (!dragged && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) < 3.0) {
            return true; // too small to count as a drag yet
        }
        dragged = true;
        own();
        float dx = (float) (dragX / unit());
        float dy = (float) (dragY / unit());
        toX -= dx;
        toY -= dy;
        clampTarget();
        // Dragging moves the view at once, without gliding.
        camX = toX;
        camY = toY;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (overviewDrag) {
            overviewDrag = false;
            return true;
        }
        if (toolPressed) {
            toolPressed = false;
            pressed = false;
            if (tool != null) {
                tool.mouseReleased(this, mouseX, mouseY, button);
            }
            return true;
        }
        if (!pressed) {
            return false;
        }
        pressed = false;
        NodeView node = pressedNode;
        pressedNode = null;

        if (!dragged && pressButton == 0) {
            // A click counts only if it was released on the same quest it was pressed on.
            if (node != null && node == nodeAt(mouseX, mouseY)) {
                choose(node);
            } else if (node == null && pointedDecoration != null && follow(pointedDecoration)) {
                pointedDecoration = null;
            } else if (node == null) {
                // A click on empty space clears the selection and closes the details.
                select(null);
                if (onOpen != null) {
                    onOpen.accept(null);
                }
            }
        }
        dragged = false;
        return true;
    }

    private void choose(NodeView node) {
        long now = Clock.nowMs();
        // Two clicks within 320 ms on the same quest make a double click. The key is cleared after
        // one, so a third click does not count again.
        boolean twice = node.key.equals(lastClickKey) && now - lastClickMs < 320L;
        lastClickKey = node.key;
        lastClickMs = now;
        SlateSounds.click();

        if (node.folds && opensInline()) {
            // An inline gateway: a click toggles its plate, a double click opens it and its details.
            if (twice) {
                lastClickKey = null;
                setUnfolded(node.key, true);
                select(node.key);
                if (onOpen != null) {
                    onOpen.accept(node.key);
                }
                return;
            }
            boolean open = !unfolded(node.key);
            if (!node.key.equals(selected)) {
                // Selecting another gateway closes the details of the previous selection.
                if (selected != null && onOpen != null) {
                    onOpen.accept(null);
                }
                // A pending cover change is settled before selecting, so the unfold works from the
                // settled view.
                if (coverChanged) {
                    covered(); // settle the view for the changed cover first
                }
                select(node.key);
            }
            setUnfolded(node.key, open);
            return;
        }
        // A click selects and opens the details; a double click on a gateway enters its subtree.
        select(node.key);
        if (twice && node.gateway() && !node.locked() && onEnter != null) {
            lastClickKey = null;
            onEnter.accept(node.key);
            return;
        }
        if (onOpen != null) {
            onOpen.accept(node.key);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!contains(mouseX, mouseY) || scrollY == 0 || journey != null) {
            return false;
        }
        // Each scroll notch zooms by a factor of 1.18, and fractional scrolling zooms by part of
        // that.
        float factor = (float) Math.pow(1.18, scrollY);
        if (QuestsConfig.get().zoomToPointer) {
            zoomAbout(factor, mouseX, mouseY);
        } else {
            zoomAbout(factor, getX() + coverL + (getWidth() - coverL - coverR) / 2.0,
                    getY() + coverT + (getHeight() - coverT - coverB) / 2.0);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return isFocused() && key(keyCode, scanCode, modifiers);
    }

    /** The key handling, also reachable without focus. */
    @Override
    public boolean key(int keyCode, int scanCode, int modifiers) {
        if (journey != null) {
            return false;
        }
        if (tool != null && tool.keyPressed(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        // Arrow keys pan 1.5 units at zoom 1, more when zoomed out, but no more than 3 units,
        // since zoom counts as at least 0.5.
        float step = 1.5f / Math.max(0.5f, zoom);
        double cx = getX() + coverL + (getWidth() - coverL - coverR) / 2.0;
        double cy = getY() + coverT + (getHeight() - coverT - coverB) / 2.0;
        return switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_SUBTRACT -> {
                zoomAbout(0.8f, cx, cy);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ADD -> {
                zoomAbout(1.25f, cx, cy);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> {
                fitNow();
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> step((modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> {
                pan(-step, 0);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> {
                pan(step, 0);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> {
                pan(0, -step);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
                pan(0, step);
                yield true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> {
                NodeView n = graph.shown(selected);
                if (n == null) {
                    yield false;
                }
                SlateSounds.click();
                if ((modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0 && n.folds && opensInline()) {
                    setUnfolded(n.key, !unfolded(n.key));
                } else if (onOpen != null) {
                    onOpen.accept(n.key);
                }
                yield true;
            }
            default -> false;
        };
    }

    /** How much taller than wide a tree must be before turning it is considered. */
    private static final float TALL = 1.3f;
    /** How much larger the turned tree must fit before it is kept turned. */
    private static final float TURN_GAIN = 1.25f;
    /** The smallest zoom at which the whole tree counts as readable. */
    private static final float READABLE = 0.6f;
    /** The zoom of a first look that cannot fit the whole tree readably. */
    private static final float CLOSE = 0.8f;
    /** How far, in tree units, the view may go beyond the tree's extents. */
    private static final float GROUND = 1.2f;

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Handled by mouseClicked/Released.
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }

    /** A quest pointed at from outside, shown as hovered in place of the one under the mouse. */
    @Nullable
    private String pointedAt;

}
