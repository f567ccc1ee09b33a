/*
 * Lays out and draws a crafting tree as a pannable, zoomable node graph, and turns mouse and key
 * input into selection, folding, crafting and island marking on a TreeSession. Each render reaches
 * sync first, which rebuilds the Node list from the session's rows when its rows version changes,
 * or when a looks change alters any node width, then takes target positions from GraphLayout and
 * seeds start positions so that camera() and place() can tween the view and the nodes over time.
 * Drawing then culls to the visible list, hit-tests the mouse into a hovered node and Zone, and
 * paints grounds, connectors, plates, item stacks and overlays in that order. Click, drag and
 * release handlers reuse that hover state, and anchorId lets the next rebuild keep the chosen node
 * at the same screen spot.
 */
package dev.galvimex.slate.crafting.tree;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.input.EmiInput;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class TreeGraph {


    /**
     * Sizes are in world pixels, which become screen pixels only after the zoom transform in draw.
     * NODE_H is an item node's laid-out height, the plate plus room for its amount label, and
     * zoneOf and flat also place the fold knob just below it.
     */
    static final int PLATE = 18;
    static final int NODE_H = 29;
    /**
     * MIN_W is the narrowest an item node may be laid out; GAP and LEVEL_GAP are only handed to
     * GraphLayout.of.
     */
    static final int MIN_W = 22, GAP = 8, LEVEL_GAP = 18;
    /**
     * A capsule is CAPSULE_H tall, or CAPSULE_H + RAW_LINE when its fold has at least one raw
     * material to list (see rawsOf in sync).
     */
    private static final int CAPSULE_H = 18;
    private static final int RAW_LINE = 10;
    /**
     * World margin around the laid-out content, used by home, fit, clampCamera and the culling
     * window in draw.
     */
    private static final int PAD = 12;
    /**
     * Durations in milliseconds; each goes through Theme.ms before use, and motion at or below
     * zero turns the tweens off.
     */
    private static final int MOVE_MS = 220, ZOOM_MS = 140;
    private static final int LIT_MS = 900, SHAKE_MS = 320, BURST_MS = 1300;
    /**
     * Below OVERVIEW zoom, item stacks are skipped and plates are drawn as flat shapes. MIN_ZOOM
     * and MAX_ZOOM bound the zoom in zoomAt and the button states in controls.
     */
    private static final float OVERVIEW = 0.45f, MIN_ZOOM = 0.03f, MAX_ZOOM = 2.5f;
    private final TreeView.Host host;


    /**
     * The screen rectangle the graph fills, set by setBounds; a screen point equals x + (world -
     * camX) * zoom horizontally, and the same with y, camY vertically.
     */
    private int x, y, w, h;

    @Nullable private TreeSession session;
    /**
     * Record which rows version and which looks value the current nodes were built from; -1 forces
     * the next sync to rebuild.
     */
    private int rowsVersion = -1, laidLooks = -1;

    /**
     * Kept in row order, so row.index, row.parent, prevSibling and nextSibling are all valid
     * indexes into this list.
     */
    private List<Node> nodes = List.of();
    private Map<String, Node> byId = new HashMap<>();
    /**
     * Nodes that vanished in the last rebuild and are still fading toward a surviving node;
     * place() drops them once their alpha reaches 0.01.
     */
    private final List<Node> gone = new ArrayList<>();
    /**
     * Rebuilt every frame from gone, then nodes, keeping only what overlaps the padded view;
     * drawing and hit-testing both walk this list.
     */
    private final List<Node> visible = new ArrayList<>();
    /**
     * Start time of the current node tween, read by place().
     */
    private long changedAt;
    private float minX, maxX;
    private int maxY;

    /**
     * Each island mapped to the nodes lying inside it; identity keys mean two equal islands stay
     * apart.
     */
    private final Map<Island, List<Node>> grounds = new IdentityHashMap<>();
    private float camX, camY, zoom = 1f;
    /**
     * Tween endpoints for the camera; camToX, camToY and zoomTo are also treated as the settled
     * view by reveal, zoomStep and controls.
     */
    private float camFromX, camFromY, camToX, camToY, zoomFrom = 1f, zoomTo = 1f;
    private long camAt;
    private int camMs;
    private boolean anchored;
    /**
     * When anchored, camera() keeps world point (anchorWX, anchorWY) under screen offset
     * (anchorSX, anchorSY) while the zoom changes, instead of interpolating the position.
     */
    private float anchorSX, anchorSY, anchorWX, anchorWY;
    /**
     * False until the first home() after a session appears, so the first layout jumps to its home
     * view instead of anchoring.
     */
    private boolean placed;
    /**
     * Connector thickness in world pixels for the current frame, computed in draw.
     */
    private int lw = 1;

    @Nullable private Node hovered;
    @Nullable private Island hoveredGround;
    private Zone zone = Zone.NONE;
    /**
     * pressed is set by a left click inside the graph; panning becomes true once a drag moves over
     * 3 pixels and then turns off hover and suppresses the release action.
     */
    private boolean pressed, panning;
    private int pressButton = -1;
    private double pressX, pressY;
    /**
     * Hover state at press time; mouseReleased acts only if the release lands on the same node,
     * ground and zone.
     */
    @Nullable private Node pressedNode;
    @Nullable private Island pressedGround;
    private Zone pressedZone = Zone.NONE;
    /**
     * Path and time of the last plain click on a node, used to detect a double click within 320
     * ms.
     */
    @Nullable private String lastClicked;
    private long lastClickAt;

    /**
     * Row id or path of the node the next rebuild should hold at the same screen spot.
     */
    @Nullable private String anchorId;
    /**
     * Node id, reason and time of the last refused island pick; they drive the shake in shakeOf
     * and the tooltip shown for 2600 ms.
     */
    @Nullable private String refusedId;
    @Nullable private TreeRows.Refusal refusedWhy;
    private long refusedAt;

    /**
     * Island the fold-mode pick would create if the hovered node were clicked, cached by the path
     * it was computed for.
     */
    @Nullable private Island preview;
    private boolean previewRefused;
    @Nullable private String previewFor;

    /**
     * Static, so a failed stack draw is logged only once across all graphs.
     */
    private static boolean complained;

    /**
     * Side of each zoom control button in GUI pixels.
     */
    private static final int CONTROL = 13;


    /**
     * One drawn row. tx, ty are the layout target, fx, fy where the tween started, cx, cy the
     * current spot; cx is the horizontal centre and cy the top edge.
     */
    private static final class Node {
        final TreeRow row;
        int w, h;
        float tx, ty, fx, fy, cx, cy;
        float fromAlpha = 1f, alpha = 1f;
        /**
         * entering fades a newly appeared node in late in the tween; leaving fades a removed node
         * out early; nodes with neither interpolate from fromAlpha toward 1.
         */
        boolean entering;
        boolean leaving;
        final Anim hover = new Anim(0f, 110, Ease.OUT_CUBIC);

        /**
         * Cached amount label, valid while labelLooks equals the session's looks value.
         */
        @Nullable String label;
        int labelLooks = -1;

        /**
         * Number of step nodes below a folded node, shown on its "+N" knob.
         */
        int foldedSteps;

        Node(TreeRow row) {
            this.row = row;
        }

        boolean island() {
            return row.isIsland();
        }
    }

    /**
     * What the pointer is over: a node body, its craft button, its fold knob, an island ground, or
     * one of the three zoom controls.
     */
    private enum Zone { NONE, BODY, CRAFT, KNOB, ISLAND_GROUND, ZOOM_OUT, ZOOM_IN, FIT }

    public TreeGraph(TreeView.Host host) {
        this.host = host;
    }

    /**
     * On a resize after the first placement, the world point at the old view centre stays at the
     * centre of the new rectangle. Example: zoom 2, camX 0, width 200 to 300; the centre is 0 +
     * 200/2/2 = 50, and the new camX is 50 - 300/2/2 = -25.
     */
    public void setBounds(int x, int y, int w, int h) {
        if (placed && (w != this.w || h != this.h) && this.w > 0 && this.h > 0) {
            float midX = camX + this.w / 2f / zoom;
            float midY = camY + this.h / 2f / zoom;
            // Stops any running tween first, so camera() cannot carry the view away from the
            // recentred spot.
            hold();
            camX = camToX = midX - w / 2f / zoom;
            camY = camToY = midY - h / 2f / zoom;
        }
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }


    private void sync(@Nullable TreeSession now) {
        // A missing session clears everything and resets rowsVersion, so the next non-null session
        // counts as new.
        if (now == null) {
            session = null;
            nodes = List.of();
            byId = new HashMap<>();
            gone.clear();
            grounds.clear();
            rowsVersion = -1;
            return;
        }
        boolean other = now != session;
        int looks = now.looks();
        // Same session, same rows and same looks: nothing to do, which is the usual case on most
        // frames.
        if (!other && rowsVersion == now.rowsVersion() && laidLooks == looks) {
            return;
        }
        List<TreeRow> rows = now.rows();
        // Only the looks changed. Widths depend on the session's figures and theme text, so the
        // layout is redone only if some node's width would differ; otherwise laidLooks is updated
        // and the old layout kept.
        if (!other && rowsVersion == now.rowsVersion()) {
            laidLooks = looks;
            boolean wider = false;
            for (Node node : nodes) {
                int width = width(now, node.row);
                if (width != node.w) {
                    wider = true;
                    break;
                }
            }
            if (!wider) {
                return;
            }
        }

        // With motion off, every node is placed at its target at once, with no entering, leaving
        // or gone nodes.
        boolean moving = Theme.current().motion() > 0f;
        // For a new session, old is empty, so no state carries over and every node counts as new.
        Map<String, Node> old = other ? new HashMap<>() : byId;
        // The anchor's screen position is measured before rebuilding, from its current animated
        // position, so the view can be shifted to keep it there afterwards.
        Node anchor = !other && anchorId != null ? old.get(anchorId) : null;
        float anchorScreenX = anchor == null ? 0f : (anchor.cx - camX) * zoom;
        float anchorScreenY = anchor == null ? 0f : (anchor.cy - camY) * zoom;

        int n = rows.size();
        List<Node> made = new ArrayList<>(n);
        Map<String, Node> next = new HashMap<>(n * 2);
        int[] parent = new int[n], width = new int[n], height = new int[n], depth = new int[n];

        for (int i = 0; i < n; i++) {
            TreeRow row = rows.get(i);
            Node was = old.get(row.id);
            Node node = new Node(row);
            // A row with the same id as before keeps its position, alpha, hover value and cached
            // label, so the tween continues from where it is on screen.
            if (was != null) {
                node.cx = was.cx;
                node.cy = was.cy;
                node.alpha = was.alpha;
                node.hover.snap(was.hover.get());
                node.label = was.label;
                node.labelLooks = was.labelLooks;
            }
            node.w = width(now, row);
            // Capsule height depends on whether its fold lists raws; every item node is NODE_H
            // tall.
            node.h = row.isIsland() ? CAPSULE_H + (rawsOf(now, row) ? RAW_LINE : 0) : NODE_H;
            // Only folded item rows count the hidden steps below them.
            node.foldedSteps = row.folded && row.node != null ? steps(row.node) : 0;
            parent[i] = row.parent;
            width[i] = node.w;
            height[i] = node.h;
            depth[i] = row.depth;
            made.add(node);
            next.put(row.id, node);
        }

        // GraphLayout works on parallel arrays indexed like rows; the bounds it returns feed home,
        // fit, clampCamera and sweep.
        GraphLayout layout = GraphLayout.of(parent, width, height, depth, GAP, LEVEL_GAP);
        minX = layout.minX;
        maxX = layout.maxX;
        maxY = layout.maxY;

        // Maps each node path hidden inside a capsule of the new rows to that capsule's id, so a
        // node being folded away can fly into its capsule.
        Map<String, String> capsuleOf = new HashMap<>();
        for (TreeRow row : rows) {
            if (row.isIsland()) {
                for (TreeNode hidden : row.hidden) {
                    capsuleOf.put(hidden.path, row.id);
                }
            }
        }
        // The same map for the old capsules, so a node freed from a capsule can fly out of it.
        Map<String, String> wasCapsuleOf = new HashMap<>();
        for (Node node : old.values()) {
            if (node.island()) {
                for (TreeNode hidden : node.row.hidden) {
                    wasCapsuleOf.put(hidden.path, node.row.id);
                }
            }
        }

        for (int i = 0; i < n; i++) {
            Node node = made.get(i);
            node.tx = layout.x[i];
            node.ty = layout.y[i];

            // Three cases: a known node tweens from where it is; a new node in the same session
            // starts at the capsule that hid it, or its nearest ancestor that already existed, at
            // zero alpha; otherwise it starts at its target, faded in from zero only when the
            // session is new and motion is on.
            boolean known = old.containsKey(node.row.id);
            if (known && moving) {
                node.fx = node.cx;
                node.fy = node.cy;
                node.fromAlpha = node.alpha;
            } else if (moving && !other) {
                Node from = cameFrom(node, made, old, wasCapsuleOf);
                node.fx = from != null ? from.cx : node.tx;
                node.fy = from != null ? from.cy : node.ty;
                node.fromAlpha = 0f;
                node.entering = true;
            } else {
                node.fx = node.tx;
                node.fy = node.ty;
                node.fromAlpha = other && moving ? 0f : 1f;
                node.entering = other && moving;
            }
            // Each node starts the tween at its from point; place() moves it toward the target
            // from the next frame on.
            node.cx = node.fx;
            node.cy = node.fy;
            node.alpha = node.fromAlpha;
        }

        // Old nodes with no row now are kept in gone and slide into the capsule that now hides
        // them, or the nearest surviving ancestor by path, or stay put; ones already nearly
        // invisible are dropped at once.
        gone.clear();
        if (moving && !other) {
            for (Node was : old.values()) {
                if (next.containsKey(was.row.id) || was.alpha < 0.05f) {
                    continue;
                }
                Node into = null;
                String capsule = was.row.node != null ? capsuleOf.get(was.row.node.path) : null;
                if (capsule != null) {
                    into = next.get(capsule);
                }
                if (into == null) {
                    into = nearestStaying(was, old, next);
                }
                was.leaving = true;
                was.fx = was.cx;
                was.fy = was.cy;
                was.fromAlpha = was.alpha;
                was.tx = into != null ? into.tx : was.cx;
                was.ty = into != null ? into.ty : was.cy;
                gone.add(was);
            }
        }

        nodes = made;
        byId = next;
        session = now;
        rowsVersion = now.rowsVersion();
        laidLooks = looks;
        changedAt = Clock.nowMs();

        // Island membership is rebuilt from each row's within list, in row order.
        grounds.clear();
        for (Node node : made) {
            for (Island island : node.row.within) {
                grounds.computeIfAbsent(island, k -> new ArrayList<>()).add(node);
            }
        }

        // The cached fold-mode preview may refer to paths that no longer exist.
        preview = null;
        previewFor = null;

        // A new session, or the first one, jumps straight to the home view.
        if (other || !placed) {
            home(false);
            placed = true;
            return;
        }
        // Shifts the camera so the anchor's new target appears where it was. Example: screen
        // offset 100, zoom 2, new tx 300 gives camX 300 - 100/2 = 250, and (300 - 250) * 2 = 100
        // again.
        if (anchor != null) {
            Node moved = next.get(anchor.row.id);
            if (moved != null) {
                move(moved.tx - anchorScreenX / zoom, moved.ty - anchorScreenY / zoom,
                        zoom, MOVE_MS, changedAt);
            }
        }
    }

    /**
     * Finds where an entering node should appear from: the old capsule that hid its path if that
     * capsule still existed, or else the first ancestor in the new rows that had an old node,
     * walking parent indexes of made.
     */
    @Nullable
    private static Node cameFrom(Node node, List<Node> made, Map<String, Node> old, Map<String, String> wasCapsuleOf) {
        if (node.row.node != null) {
            String capsule = wasCapsuleOf.get(node.row.node.path);
            if (capsule != null && old.get(capsule) != null) {
                return old.get(capsule);
            }
        }
        for (int p = node.row.parent; p >= 0; p = made.get(p).row.parent) {
            Node was = old.get(made.get(p).row.id);
            if (was != null) {
                return was;
            }
        }
        return null;
    }

    /**
     * Walks the leaving node's path and then each parent path from TreePaths.parent, returning the
     * first one with a node in the new rows.
     */
    @Nullable
    private static Node nearestStaying(Node leaving, Map<String, Node> old, Map<String, Node> next) {
        for (String path = leaving.row.path(); path != null; path = TreePaths.parent(path)) {
            Node there = next.get(path);
            if (there != null) {
                return there;
            }
        }
        return null;
    }

    /**
     * Width of an item node fits the wider of two texts: its amount label and a "wanted/wanted"
     * text with the tilde removed from the second half, so the node keeps one width as the held
     * count rises. Example: an amount "64" sizes the node for "64/64" plus 4, but never below
     * MIN_W.
     */
    private static int width(TreeSession s, TreeRow row) {
        if (row.isIsland()) {
            return capsuleWidth(s, row);
        }
        TreeNode node = row.node;
        TreeFigures f = s.figures(node.path);
        if (f.wanted <= 0) {
            return MIN_W;
        }
        String most = TreeTips.amount(node.ingredient(), f.wanted, f.chance);
        return Math.max(MIN_W, SlateDraw.width(most + "/" + most.replace("~", "")) + 4);
    }

    /**
     * Width is the larger of the header and the raws line, at least 40. The header holds the
     * diamond, step count and up to three 9-pixel icons of hidden nodes; the raws line holds up to
     * three icon-plus-text entries with 5 pixels between them, the same spacing capsule() and
     * items() draw with.
     */
    private static int capsuleWidth(TreeSession s, TreeRow row) {
        TreeFigures.Fold fold = s.fold(row);
        int head = 15 + SlateDraw.width(String.valueOf(fold.steps)) + 4
                + Math.min(3, fold.first.size()) * 9 + 4;
        int raws = 6;
        int shown = 0;
        for (TreeFigures.Raw raw : fold.raws) {
            if (shown++ >= 3) {
                break;
            }
            raws += 9 + SlateDraw.width(rawText(raw)) + 5;
        }
        return Math.max(40, Math.max(head, raws));
    }

    private static boolean rawsOf(TreeSession s, TreeRow row) {
        return !s.fold(row).raws.isEmpty();
    }

    /**
     * Counts every step among the descendants, at any depth, not counting the node itself.
     */
    private static int steps(TreeNode node) {
        int count = 0;
        for (TreeNode child : node.children) {
            count += (child.step() ? 1 : 0) + steps(child);
        }
        return count;
    }

    /**
     * Estimated raws get a "~" prefix, and the held count is shown as "have/wanted" only when
     * something is held. Example: 3 held of 8 wanted gives "3/8".
     */
    private static String rawText(TreeFigures.Raw raw) {
        String wanted = TreeTips.amount(raw.ingredient, raw.wanted, 1f);
        return (raw.estimated ? "~" : "")
                + (raw.have() > 0 ? TreeTips.amount(raw.ingredient, raw.have(), 1f) + "/" + wanted : wanted);
    }


    /**
     * The factor returned here is multiplied with the zoom in sharp, zoomStep, home and draw to
     * test and round whole screen-pixel scales.
     */
    private static float guiScale() {
        return (float) class_310.method_1551().method_22683().method_4495();
    }

    // Snaps the zoom so one world pixel covers a whole number of screen pixels (or a fraction of one when zoomed out).
    private static float sharp(float z) {
        float gs = guiScale();
        // Example with gs 2: zoom 1.3 gives 2.6 screen pixels per world pixel, floored to 2, so
        // 1.0; zoom 0.3 gives 0.6, below 1, and takes the first branch with 1/gs, here 0.5, as its
        // upper bound.
        if (z * gs < 1f) {
            return class_3532.method_15363(z, MIN_ZOOM, 1f / gs);
        }
        return class_3532.method_15363((float) Math.floor(z * gs + 0.001f) / gs, 1f / gs, MAX_ZOOM);
    }

    /**
     * Starts a tween from the current camera toward the given view. A zero duration, from motion
     * off or Theme.ms returning zero, jumps at once; anchored is cleared so camera() interpolates
     * the position directly.
     */
    private void move(float toX, float toY, float toZoom, int ms, long at) {
        camFromX = camX;
        camFromY = camY;
        zoomFrom = zoom;
        camToX = toX;
        camToY = toY;
        zoomTo = toZoom;
        camAt = at;
        camMs = Theme.current().motion() <= 0f ? 0 : Theme.current().ms(ms);
        anchored = false;
        if (camMs <= 0) {
            camX = toX;
            camY = toY;
            zoom = toZoom;
        }
    }

    /**
     * Zooms while keeping the world point under screen point (sx, sy) fixed. Example: cursor 100
     * pixels into the view, camX 0, zoom 1, so the world point is 100; at zoom 2 camToX becomes
     * 100 - 100/2 = 50, and (100 - 50) * 2 = 100 again.
     */
    private void zoomAt(float sx, float sy, float toZoom) {
        float z = class_3532.method_15363(toZoom, MIN_ZOOM, MAX_ZOOM);
        anchorSX = sx - x;
        anchorSY = sy - y;
        anchorWX = camX + anchorSX / zoom;
        anchorWY = camY + anchorSY / zoom;
        zoomFrom = zoom;
        zoomTo = z;
        camAt = Clock.nowMs();
        camMs = Theme.current().motion() <= 0f ? 0 : Theme.current().ms(ZOOM_MS);
        anchored = true;
        camToX = anchorWX - anchorSX / z;
        camToY = anchorWY - anchorSY / z;
        if (camMs <= 0) {
            zoom = z;
            camX = camToX;
            camY = camToY;
            anchored = false;
        }
    }

    /**
     * Advances the running tween by wall-clock time. In anchored mode the camera is recomputed
     * from the current zoom each frame, so the anchor point stays put throughout, which plain
     * interpolation of camX would not do.
     */
    private void camera() {
        if (camMs <= 0) {
            return;
        }
        float t = class_3532.method_15363((float) (Clock.nowMs() - camAt) / camMs, 0f, 1f);
        float e = Ease.OUT_CUBIC.apply(t);
        zoom = class_3532.method_16439(e, zoomFrom, zoomTo);
        if (anchored) {
            camX = anchorWX - anchorSX / zoom;
            camY = anchorWY - anchorSY / zoom;
        } else {
            camX = class_3532.method_16439(e, camFromX, camToX);
            camY = class_3532.method_16439(e, camFromY, camToY);
        }
        // At the end the view snaps exactly to the targets, so rounding in the easing leaves no
        // drift.
        if (t >= 1f) {
            camMs = 0;
            zoom = zoomTo;
            camX = camToX;
            camY = camToY;
            anchored = false;
        }
    }

    /**
     * Stops any tween and sets the targets to the current view, so code reading camToX, camToY or
     * zoomTo sees where the camera really is.
     */
    private void hold() {
        camMs = 0;
        anchored = false;
        zoomTo = zoom;
        camToX = camX;
        camToY = camY;
    }

    /**
     * Chooses the first view of a layout. If the content fits at 0.6 or more it uses zoom 1;
     * otherwise it uses the sharpened fit, but no smaller than about half a screen pixel per world
     * pixel. Example: gs 3 gives ceil(1.5)/3 = 0.667.
     */
    private void home(boolean smooth) {
        float contentW = maxX - minX + PAD * 2;
        float contentH = maxY + PAD * 2;
        float fit = Math.min(w / Math.max(1f, contentW), h / Math.max(1f, contentH));
        float gs = guiScale();
        float z = fit >= 0.6f ? 1f
                : Math.max(sharp(fit), (float) Math.ceil(0.5f * gs - 0.001f) / gs);
        float cx = (minX + maxX) / 2f;
        Node goal = nodes.isEmpty() ? null : nodes.get(0);
        // Content wider than the view is centred on the root node, nodes.get(0), instead of the
        // middle of the layout.
        boolean whole = contentW * z <= w;
        float toX = !whole && goal != null ? goal.tx - w / 2f / z : cx - w / 2f / z;
        // Content shorter than the view is centred vertically; taller content starts at the top
        // with PAD above it.
        float toY = contentH * z <= h ? -PAD - (h / z - contentH) / 2f : -PAD;
        if (smooth) {
            move(toX, toY, z, MOVE_MS, Clock.nowMs());
        } else {
            camToX = camX = toX;
            camToY = camY = toY;
            zoomTo = zoom = z;
            camMs = 0;
        }
    }

    /**
     * Fits all content, never above zoom 1, centred horizontally and centred vertically when there
     * is room, tweening there from the current view.
     */
    public void fit() {
        float contentW = maxX - minX + PAD * 2;
        float contentH = maxY + PAD * 2;
        float z = sharp(Math.min(1f, Math.min(w / Math.max(1f, contentW),
                h / Math.max(1f, contentH))));
        float cx = (minX + maxX) / 2f;
        move(cx - w / 2f / z, -PAD - Math.max(0f, (h / z - contentH) / 2f), z, MOVE_MS,
                Clock.nowMs());
    }

    // Above 1:1 pixel scale the zoom moves in whole steps, below it by a factor of 1.25.
    private void zoomStep(int dir, float sx, float sy) {
        float gs = guiScale();
        float k = zoomTo * gs;
        float next;
        if (k > 1.001f || (k >= 0.999f && dir > 0)) {
            next = Math.max(1f, Math.round(k) + dir);
        } else {
            next = Math.min(1f, dir > 0 ? k * 1.25f : k / 1.25f);
        }
        zoomAt(sx, sy, next / gs);
    }



    private void place() {
        long now = Clock.nowMs();
        float duration = Theme.current().ms(MOVE_MS);
        // t runs from 0 to 1 over MOVE_MS from the last rebuild; a zero duration puts every node
        // at its end state at once.
        float t = duration <= 0 ? 1f : class_3532.method_15363((now - changedAt) / duration, 0f, 1f);
        float e = Ease.OUT_CUBIC.apply(t);
        for (Node node : nodes) {
            place(node, t, e);
        }
        for (Node node : gone) {
            place(node, t, e);
        }
        // Leaving nodes are dropped once fully faded, which for them happens at 60% of the tween.
        gone.removeIf(n -> n.alpha <= 0.01f);
    }

    /**
     * Position follows the eased value e, while alpha follows raw t. Leaving nodes fade out over
     * the first 60%, entering nodes fade in over the last 80%, and others ease toward full alpha.
     */
    private static void place(Node node, float t, float e) {
        node.cx = class_3532.method_16439(e, node.fx, node.tx);
        node.cy = class_3532.method_16439(e, node.fy, node.ty);
        if (node.leaving) {
            node.alpha = node.fromAlpha * (1f - smooth(t / 0.6f));
        } else if (node.entering) {
            node.alpha = smooth((t - 0.2f) / 0.8f);
        } else {
            node.alpha = class_3532.method_16439(e, node.fromAlpha, 1f);
        }
        // Once settled, the from values are reset to the target, so a later rebuild that keeps
        // this node starts from its resting spot.
        if (t >= 1f && !node.leaving) {
            node.entering = false;
            node.fx = node.tx;
            node.fy = node.ty;
            node.fromAlpha = 1f;
        }
    }

    /**
     * Smoothstep of t bounded to 0..1; example: 0.25 gives 0.0625 * 2.5 = 0.156.
     */
    private static float smooth(float t) {
        float k = class_3532.method_15363(t, 0f, 1f);
        return k * k * (3f - 2f * k);
    }


    public void render(class_332 g, @Nullable TreeSession tree, int mouseX, int mouseY, float delta) {
        // When TreeView.probe is set, each draw is timed in nanoseconds and reported to it.
        LongConsumer timing = TreeView.probe;
        long began = timing != null ? System.nanoTime() : 0L;
        draw(g, tree, mouseX, mouseY, delta);
        if (timing != null) {
            timing.accept(System.nanoTime() - began);
        }
    }

    private void draw(class_332 g, @Nullable TreeSession tree, int mouseX, int mouseY, float delta) {
        // Must run first: the camera, culling and hover all rely on the node list matching the
        // current session.
        sync(tree);
        if (session == null || w <= 0 || h <= 0) {
            return;
        }
        final TreeSession s = session;

        // Camera and node tweens advance before culling, so the visible list reflects this frame's
        // positions.
        camera();
        place();
        visible.clear();

        // The culling window extends 2 * PAD world pixels past each edge, so nodes and connectors
        // partly outside still draw.
        float wx0 = camX - PAD * 2, wx1 = camX + w / zoom + PAD * 2;
        float wy0 = camY - PAD * 2, wy1 = camY + h / zoom + PAD * 2;
        // Gone nodes are added first, so living nodes are drawn over them and hover, which scans
        // from the end, finds living ones first.
        for (Node node : gone) {
            if (inSight(node, wx0, wx1, wy0, wy1)) {
                visible.add(node);
            }
        }
        for (Node node : nodes) {
            if (inSight(node, wx0, wx1, wy0, wy1)) {
                visible.add(node);
            }
        }

        // Hover is computed from this frame's positions, and the preview from that hover.
        hover(s, mouseX, mouseY);
        preview(s);

        g.method_44379(x, y, x + w, y + h);
        g.method_51448().method_22903();

        float gs = guiScale();
        // Line width in world pixels that still covers at least one screen pixel.
        lw = Math.max(1, (int) Math.ceil(1f / (zoom * gs) - 0.001f));
        // The translation is rounded to a multiple of 1/gs, so world pixels start on a
        // screen-pixel boundary.
        g.method_51448().method_46416(Math.round((x - camX * zoom) * gs) / gs,
                Math.round((y - camY * zoom) * gs) / gs, 0f);
        g.method_51448().method_22905(zoom, zoom, 1f);

        boolean overview = zoom < OVERVIEW;
        // Shapes that need no item rendering are drawn in one pass before the stacks; the second
        // pass, raised 260 in depth, draws veils, badges, craft buttons and the burst over them.
        g.method_51741(() -> {
            grounds(g, s);
            connectors(g, s, wx0, wx1, wy0, wy1);
            for (Node node : visible) {
                flat(g, s, node, overview);
            }
        });

        if (!overview) {
            for (Node node : visible) {
                items(g, s, node, delta);
            }
        }

        g.method_51448().method_22903();
        g.method_51448().method_46416(0f, 0f, 260f);
        g.method_51741(() -> {
            for (Node node : visible) {
                over(g, s, node, overview);
            }
            burst(g, s);
        });
        g.method_51448().method_22909();

        g.method_51448().method_22909();

        // The zoom controls are drawn after the world transform is popped, so they stay at screen
        // size.
        controls(g, mouseX, mouseY);
        g.method_44380();
    }

    /**
     * cx is the centre and cy the top; the 12 extra pixels below cover the fold knob under the
     * node.
     */
    private static boolean inSight(Node node, float wx0, float wx1, float wy0, float wy1) {
        float left = node.cx - node.w / 2f, right = left + node.w;
        return right >= wx0 && left <= wx1
                && node.cy + node.h + 12f >= wy0 && node.cy <= wy1;
    }


    /**
     * Inverse of the screen transform: screen offset divided by zoom, plus the camera origin.
     */
    private float worldX(double sx) {
        return camX + (float) (sx - x) / zoom;
    }

    private float worldY(double sy) {
        return camY + (float) (sy - y) / zoom;
    }

    /**
     * Nothing is hovered while a popup is open or the view is being dragged. Controls win over
     * nodes, nodes are tested topmost first with leaving nodes ignored, and a ground is tested
     * only when no node is hit.
     */
    private void hover(TreeSession s, int mouseX, int mouseY) {
        Node was = hovered;
        hovered = null;
        hoveredGround = null;
        zone = Zone.NONE;

        if (contains(mouseX, mouseY) && !Popups.any() && !panning) {
            Zone control = controlAt(mouseX, mouseY);
            if (control != Zone.NONE) {
                zone = control;
            } else {
                float wx = worldX(mouseX);
                float wy = worldY(mouseY);
                for (int i = visible.size() - 1; i >= 0; i--) {
                    Node node = visible.get(i);
                    if (node.leaving) {
                        continue;
                    }
                    Zone z = zoneOf(s, node, wx, wy);
                    if (z != Zone.NONE) {
                        hovered = node;
                        zone = z;
                        break;
                    }
                }
                if (hovered == null) {
                    hoveredGround = groundAt(wx, wy);
                    if (hoveredGround != null) {
                        zone = Zone.ISLAND_GROUND;
                    }
                }
            }
        }

        // Only the previously hovered node eases back, so its highlight fades instead of
        // vanishing.
        if (was != null && was != hovered) {
            was.hover.set(0f);
        }
        if (hovered != null) {
            hovered.hover.set(1f);
        }
    }

    /**
     * The craft button is a 12-pixel square on the plate's top-right corner, or a capsule's right
     * edge, matching where over() draws it. Example: cx 50 gives plateX 41 and a hit range of 53
     * to 65 across.
     */
    private Zone zoneOf(TreeSession s, Node node, float wx, float wy) {
        float cx = node.cx;
        float top = node.cy;
        if (node.island()) {
            float left = cx - node.w / 2f;
            if (craftShown(s, node)
                    && wx >= left + node.w - 6 && wx < left + node.w + 6
                    && wy >= top - 5 && wy < top + 7) {
                return Zone.CRAFT;
            }
            return wx >= left && wx < left + node.w && wy >= top && wy < top + node.h
                    ? Zone.BODY : Zone.NONE;
        }
        float plateX = Math.round(cx) - PLATE / 2f;
        if (craftShown(s, node)
                && wx >= plateX + PLATE - 6 && wx < plateX + PLATE + 6
                && wy >= top - 6 && wy < top + 6) {
            return Zone.CRAFT;
        }
        // The knob is not clickable in fold mode; a folded knob is as wide as its "+N" pill, an
        // open one is a 10-pixel circle.
        if (node.row.hasChildren && !s.foldMode) {
            float ky = top + NODE_H + 3;
            if (Math.abs(wx - cx) <= (node.row.folded ? knobWidth(node) / 2f + 1 : 5)
                    && wy >= ky - 4 && wy < ky + 5) {
                return Zone.KNOB;
            }
        }
        // The body spans the plate and the label below it, from top - 1 to top + PLATE + 11.
        float left = cx - node.w / 2f;
        return wx >= left && wx < left + node.w && wy >= top - 1 && wy < top + PLATE + 11
                ? Zone.BODY : Zone.NONE;
    }

    /**
     * An island's ground around each node grows 6, 4, 2 or 0 pixels for depth 0, 1, 2 or 3 and
     * deeper; when several overlap the point, the deepest wins. After the first hit node of an
     * island, its other nodes are skipped.
     */
    @Nullable
    private Island groundAt(float wx, float wy) {
        Island found = null;
        int deepest = -1;
        for (Map.Entry<Island, List<Node>> entry : grounds.entrySet()) {
            for (Node node : entry.getValue()) {
                int depth = node.row.within.indexOf(entry.getKey());
                int grow = 6 - Math.min(3, depth) * 2;
                float left = node.cx - node.w / 2f - grow;
                float top = node.cy - grow;
                if (wx >= left && wx < left + node.w + grow * 2
                        && wy >= top && wy < top + node.h + grow * 2) {
                    if (depth > deepest) {
                        deepest = depth;
                        found = entry.getKey();
                    }
                    break;
                }
            }
        }
        return found;
    }

    /**
     * A preview appears only in fold mode once a first point is chosen and a different item node
     * is hovered. Refusal is computed once per hovered path; ALREADY_THERE is not drawn as
     * refused, since clicking then opens the existing island.
     */
    private void preview(TreeSession s) {
        String at = s.foldMode && s.firstPoint != null && hovered != null && hovered.row.node != null
                ? hovered.row.node.path : null;
        if (at == null || at.equals(s.firstPoint)) {
            preview = null;
            previewFor = null;
            return;
        }
        if (at.equals(previewFor)) {
            return;
        }
        previewFor = at;
        TreeRows.Refusal refusal = TreeRows.refusal(s.outline(), s.marks.islands, s.firstPoint, at);
        preview = new Island(s.firstPoint, at);
        previewRefused = refusal != null && refusal != TreeRows.Refusal.ALREADY_THERE;
    }

    /**
     * A capsule offers crafting when its fold has a next step; an item node when it is READY, here
     * and a step. Leaving nodes never do.
     */
    private static boolean craftShown(TreeSession s, Node node) {
        if (node.leaving) {
            return false;
        }
        if (node.island()) {
            return s.fold(node.row).next != null;
        }
        TreeFigures f = s.figures(node.row.node.path);
        return f.state == TreeFigures.State.READY && f.here && node.row.node.step();
    }

    /**
     * Grounds are painted shallowest first so deeper ones land on top. The tint rises with depth
     * and hover, capped at 0.32. Example: depth 2 and hovered gives 0.10 + 0.12 + 0.07 = 0.29.
     */
    private void grounds(class_332 g, TreeSession s) {
        if (grounds.isEmpty()) {
            return;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        List<Map.Entry<Island, List<Node>>> order = new ArrayList<>(grounds.entrySet());
        order.sort((a, b) -> Integer.compare(depthOf(a), depthOf(b)));

        for (Map.Entry<Island, List<Node>> entry : order) {
            Island island = entry.getKey();
            int depth = Math.max(0, depthOf(entry));
            boolean hot = hoveredGround == island;
            float amount = Math.min(0.32f, 0.10f + depth * 0.06f + (hot ? 0.07f : 0f));
            int base = van ? 0xFF262626 : p.bg2();
            int color = Colors.mix(base, van ? 0xFFFFFFFF : p.accent(), amount);
            int grow = 6 - Math.min(3, depth) * 2;
            for (Node node : entry.getValue()) {
                // Faint nodes, mid-fade, get no ground, so grounds do not flash around entering or
                // leaving nodes.
                if (node.alpha < 0.3f) {
                    continue;
                }
                int left = Math.round(node.cx - node.w / 2f) - grow;
                int top = Math.round(node.cy) - grow;
                SlateDraw.pixelRound(g, left, top, node.w + grow * 2, node.h + grow * 2, color,
                        van ? 0 : 3);

                // When the parent is inside the same island, an elbow of ground is painted from
                // the parent's bottom to the child's top, so the island reads as one connected
                // area.
                int parent = node.row.parent;
                if (parent >= 0 && parent < nodes.size()) {
                    Node up = nodes.get(parent);
                    if (up.row.within.contains(island)) {
                        int px = Math.round(up.cx);
                        int cxi = Math.round(node.cx);
                        int bottom = Math.round(up.cy) + up.h;
                        int ctop = Math.round(node.cy);
                        int mid = bottom + (ctop - bottom) / 2;
                        g.method_25294(px - grow + 2, bottom, px + grow - 1, mid + grow - 1, color);
                        g.method_25294(Math.min(px, cxi) - grow + 2, mid - grow + 2,
                                Math.max(px, cxi) + grow - 1, mid + grow - 1, color);
                        g.method_25294(cxi - grow + 2, mid - grow + 2, cxi + grow - 1, ctop, color);
                    }
                }
            }
        }
    }

    /**
     * Depth is taken from the first member node's within list; -1 means the island is not in it,
     * and callers bound it to zero.
     */
    private static int depthOf(Map.Entry<Island, List<Node>> entry) {
        return entry.getValue().isEmpty() ? 0 : entry.getValue().get(0).row.within.indexOf(entry.getKey());
    }

    /**
     * Colour of the drop line into a node: finished ones blend toward success unless unasked,
     * READY ones use the accent, and everything else uses the plain rail colour.
     */
    private static int dropColor(TreeSession s, Node node) {
        if (node.island()) {
            return s.fold(node.row).ready ? (TreePaint.vanilla() ? 0xFFFFFFFF : TreePaint.accent())
                    : TreePaint.rail();
        }
        TreeFigures f = s.figures(node.row.node.path);
        return switch (f.state) {
            case DONE -> f.unasked() ? TreePaint.rail()
                    : Colors.mix(TreePaint.rail(), TreePaint.success(), TreePaint.vanilla() ? 0.7f : 0.5f);
            case READY -> TreePaint.vanilla() ? 0xFFFFFFFF : TreePaint.accent();
            default -> TreePaint.rail();
        };
    }

    /**
     * Draws one bracket per open parent: a trunk down to a middle line, a bar across the children,
     * and a drop into each child. A parent's children start right after it in row order and are
     * chained through nextSibling, so a row at index + 1 with another parent means it has none
     * shown.
     */
    private void connectors(class_332 g, TreeSession s, float wx0, float wx1, float wy0, float wy1) {
        int rail = TreePaint.rail();
        for (Node parent : nodes) {
            if (!parent.row.hasChildren || parent.row.folded || parent.leaving) {
                continue;
            }
            int first = parent.row.index + 1;
            if (first >= nodes.size() || nodes.get(first).row.parent != parent.row.index) {
                continue;
            }
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            int childTop = Integer.MAX_VALUE;
            int count = 0;
            for (int c = first; c >= 0 && c < nodes.size(); c = nodes.get(c).row.nextSibling) {
                Node child = nodes.get(c);
                lo = Math.min(lo, Math.round(child.cx));
                hi = Math.max(hi, Math.round(child.cx));
                childTop = Math.min(childTop, Math.round(child.cy));
                count++;
                if (child.row.nextSibling < 0) {
                    break;
                }
            }
            if (count == 0) {
                continue;
            }
            int px = Math.round(parent.cx);
            int bottom = Math.round(parent.cy) + parent.h + (parent.row.isIsland() ? 0 : 1);
            // Skips the bracket when its span and height lie fully outside the culling window;
            // children may reach 40 pixels above it.
            if (Math.max(hi, px) < wx0 || Math.min(lo, px) > wx1 || childTop < wy0 - 40 || bottom > wy1) {
                continue;
            }
            // The bar sits halfway between the parent bottom and the highest child, but at least 3
            // pixels below the parent.
            int mid = bottom + Math.max(3, (childTop - bottom) / 2);
            float a = parent.alpha;
            int trunk = Colors.scaleAlpha(rail, a);
            int t = lw;

            // A single child straight below, within 1 pixel, gets a straight line instead of a
            // bar.
            if (count == 1 && Math.abs(lo - px) <= 1) {
                Node only = nodes.get(first);
                g.method_25294(px, bottom, px + t, mid, trunk);
                g.method_25294(px, mid, px + t, Math.round(only.cy), Colors.scaleAlpha(dropColor(s, only), Math.min(a, only.alpha)));
                continue;
            }
            g.method_25294(px, bottom, px + t, mid, trunk);
            // At lw above 1 a bar of full thickness is drawn; at 1 pixel the outer drops get a
            // one-pixel diagonal step, and the bar stops 2 pixels short of the outermost child,
            // rounding the corners.
            if (t > 1) {
                g.method_25294(Math.min(px, lo), mid, Math.max(px, hi) + t, mid + t, trunk);
                for (int c = first; c >= 0 && c < nodes.size(); c = nodes.get(c).row.nextSibling) {
                    Node child = nodes.get(c);
                    g.method_25294(Math.round(child.cx), mid, Math.round(child.cx) + t, Math.round(child.cy),
                            Colors.scaleAlpha(dropColor(s, child), Math.min(a, child.alpha)));
                    if (child.row.nextSibling < 0) {
                        break;
                    }
                }
            } else {
                int barL = Math.min(px, lo + 2);
                int barR = Math.max(px + 1, hi - 1);
                if (barR > barL) {
                    g.method_25294(barL, mid, barR, mid + 1, trunk);
                }
                for (int c = first; c >= 0 && c < nodes.size(); c = nodes.get(c).row.nextSibling) {
                    Node child = nodes.get(c);
                    int cxi = Math.round(child.cx);
                    int ctop = Math.round(child.cy);
                    int color = Colors.scaleAlpha(dropColor(s, child), Math.min(a, child.alpha));
                    if (cxi == lo && cxi < px) {
                        g.method_25294(cxi + 1, mid + 1, cxi + 2, mid + 2, color);
                        g.method_25294(cxi, mid + 2, cxi + 1, ctop, color);
                    } else if (cxi == hi && cxi > px) {
                        g.method_25294(cxi - 1, mid + 1, cxi, mid + 2, color);
                        g.method_25294(cxi, mid + 2, cxi + 1, ctop, color);
                    } else {
                        g.method_25294(cxi, mid + 1, cxi + 1, ctop, color);
                    }
                    if (child.row.nextSibling < 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shakes only the node of the last refused pick: a sine of three cycles over SHAKE_MS, up to 3
     * pixels, shrinking to zero. Example: t = 1/12 gives sin(pi/2) * 3 * 11/12 = 2.75, rounded to
     * 3.
     */
    private int shakeOf(Node node) {
        if (refusedId == null || !refusedId.equals(node.row.id)) {
            return 0;
        }
        float t = (Clock.nowMs() - refusedAt) / (float) SHAKE_MS;
        if (t >= 1f || Theme.current().motion() <= 0f) {
            return 0;
        }
        return Math.round(class_3532.method_15374(t * 6.2831855f * 3f) * 3f * (1f - t));
    }

    /**
     * Cached per looks value. Done nodes and nodes wanting nothing get no label; with nothing held
     * it is "x" plus the wanted amount, otherwise "have/wanted" with the tilde removed from the
     * wanted part.
     */
    @Nullable
    private static String label(Node node, TreeFigures f, int looks) {
        if (node.labelLooks == looks) {
            return node.label;
        }
        EmiIngredient ingredient = node.row.node.ingredient();
        String now;
        if (f.state == TreeFigures.State.DONE || f.wanted <= 0) {
            now = null;
        } else if (f.have() <= 0) {
            now = "x" + TreeTips.amount(ingredient, f.wanted, f.chance);
        } else {
            now = TreeTips.amount(ingredient, f.have(), f.chance)
                    + "/" + TreeTips.amount(ingredient, f.wanted, f.chance).replace("~", "");
        }
        node.label = now;
        node.labelLooks = looks;
        return now;
    }

    /**
     * Width of the folded-knob pill: the "+N" text plus 6 pixels; zoneOf uses the same width for
     * its hit test.
     */
    private int knobWidth(Node node) {
        return SlateDraw.width("+" + node.foldedSteps) + 6;
    }

    /**
     * Draws an item node's flat layers in order: selection or hover backdrop, fold-preview wash or
     * outline, lit glow, fold-mode markers, plate, breathing ring, label and knob. Capsules go to
     * capsule() instead.
     */
    private void flat(class_332 g, TreeSession s, Node node, boolean overview) {
        float a = node.alpha;
        if (a <= 0.01f) {
            return;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        if (node.island()) {
            capsule(g, s, node, overview);
            return;
        }
        TreeNode tn = node.row.node;
        TreeFigures f = s.figures(tn.path);
        int shake = shakeOf(node);
        int cx = Math.round(node.cx) + shake;
        int top = Math.round(node.cy);
        int plateX = cx - PLATE / 2;
        int left = Math.round(node.cx - node.w / 2f) + shake;

        float hov = node.hover.get();
        boolean selected = tn.path.equals(s.selected);
        boolean done = f.state == TreeFigures.State.DONE;

        if (selected) {
            SlateDraw.pixelRound(g, left - 3, top - 3, node.w + 6, PLATE + 16, Colors.scaleAlpha(
                    van ? 0x50FFFFFF : Colors.withAlpha(p.surfaceActive(), 224), a), van ? 0 : 3);
            SlateDraw.outline(g, left - 3, top - 3, node.w + 6, PLATE + 16,
                    Colors.scaleAlpha(TreePaint.accent(), a), van ? 0 : 3);
        } else if (hov > 0.01f) {
            SlateDraw.pixelRound(g, left - 3, top - 3, node.w + 6, PLATE + 16,
                    Colors.scaleAlpha(van ? 0x30FFFFFF : Colors.withAlpha(p.surfaceHover(), 192), a * hov),
                    van ? 0 : 3);
        }

        if (preview != null) {
            int wash = previewRefused ? TreePaint.danger() : TreePaint.accent();
            if (preview.hides(tn.path)) {
                SlateDraw.pixelRound(g, left - 3, top - 3, node.w + 6, PLATE + 16,
                        Colors.scaleAlpha(Colors.withAlpha(wash, 64), a), van ? 0 : 3);
            } else if (tn.path.equals(preview.a) || tn.path.equals(preview.b)) {
                SlateDraw.outline(g, left - 3, top - 3, node.w + 6, PLATE + 16,
                        Colors.scaleAlpha(Colors.withAlpha(wash, 208), a), van ? 0 : 3);
            }
        }

        Long lit = s.lit.get(tn.path);
        // The glow fades over LIT_MS from the time in s.lit and is squared below, so it falls off
        // quickly at first.
        float glow = lit != null && !(t.motion() <= 0f)
                ? 1f - class_3532.method_15363((Clock.nowMs() - lit) / (float) t.ms(LIT_MS), 0f, 1f) : 0f;
        if (glow > 0.01f) {
            SlateDraw.pixelRound(g, left - 3, top - 3, node.w + 6, PLATE + 16,
                    Colors.scaleAlpha(Colors.withAlpha(TreePaint.accent(), 80), a * glow * glow), 3);
        }

        if (s.foldMode) {
            int hx = plateX - 6;
            int hy = top + PLATE / 2;
            if (tn.path.equals(s.firstPoint)) {
                // The chosen first point pulses between 0.6 and 1 of full alpha while motion is
                // on.
                float beat = t.motion() <= 0f ? 1f : 0.6f + 0.4f * class_3532.method_15374(Clock.nowMs() / 180f);
                SlateDraw.outline(g, plateX - 2, top - 2, PLATE + 4, PLATE + 4,
                        Colors.scaleAlpha(Colors.withAlpha(TreePaint.accent(), Math.round(0xE0 * beat)), a),
                        van ? 0 : 3);
                TreePaint.pixelsCentered(g, TreePaint.DIAMOND, hx, hy,
                        Colors.scaleAlpha(TreePaint.accent(), a));
            } else {
                TreePaint.pixelsCentered(g, hov > 0.5f ? TreePaint.DIAMOND : TreePaint.DIAMOND_HOLLOW,
                        hx, hy, Colors.scaleAlpha(Colors.lerp(TreePaint.dim(), TreePaint.accent(), hov), a));
            }
        }

        int success;
        success = switch (f.state) {
            case DONE, COVERED -> TreePaint.success();
            case READY -> TreePaint.accent();
            case MISSING, GIVEN -> TreePaint.warning();
            default -> TreePaint.dim();
        };


        // lw above 1 means a world pixel is under a screen pixel, so the whole plate becomes one
        // square of the state colour; the selected node uses the text colour.
        if (overview && lw > 1) {
            g.method_25294(plateX, top, plateX + PLATE, top + PLATE,
                    Colors.scaleAlpha(selected ? TreePaint.text() : success, a));
            return;
        }

        int ring = f.state == TreeFigures.State.READY ? (van ? 0xFFFFFFFF : p.accent())
                : tn.given ? TreePaint.muted() : 0;
        TreePaint.plate(g, plateX, top, hov, done && !f.unasked(), ring, tn.given, a);

        // In overview at lw 1 the plate is still drawn, with a state-coloured square inside it in
        // place of the item.
        if (overview) {
            g.method_25294(plateX + 5, top + 5, plateX + PLATE - 5, top + PLATE - 5, Colors.scaleAlpha(success, a));
            return;
        }

        if (f.state == TreeFigures.State.READY && !van && t.motion() > 0f) {
            // Phase offset by row index, so READY plates do not all breathe in step.
            float breath = 0.5f + 0.5f * class_3532.method_15374(Clock.nowMs() / 420f + node.row.index);
            SlateDraw.outline(g, plateX - 1, top - 1, PLATE + 2, PLATE + 2,
                    Colors.scaleAlpha(Colors.withAlpha(p.accent(), Math.round(24 + 52 * breath)), a), 3);
        }

        String label = label(node, f, s.looks());
        if (label != null) {
            int text = switch (f.state) {
                case READY -> TreePaint.text();
                case COVERED -> TreePaint.dim();
                case MISSING, GIVEN -> TreePaint.warning();
                default -> f.have() > 0 ? TreePaint.text() : TreePaint.muted();
            };
            TreePaint.text(g, label, cx - SlateDraw.width(label) / 2, top + PLATE + 2, Colors.scaleAlpha(text, a));
        }

        // A folded node shows a "+N" pill; an open one shows a minus circle only while hovered and
        // outside fold mode.
        if (node.row.hasChildren) {
            int ky = top + NODE_H + 3;
            boolean hot = hovered == node && zone == Zone.KNOB;
            if (node.row.folded) {
                String text = "+" + node.foldedSteps;
                int kw = knobWidth(node);
                SlateDraw.pixelRound(g, cx - kw / 2, ky - 4, kw, 10,
                        Colors.scaleAlpha(van ? (hot ? 0xFF6A6A6A : 0xFF4A4A4A)
                                : (hot ? p.surfaceActive() : p.surface()), a), van ? 0 : 2);
                SlateDraw.outline(g, cx - kw / 2, ky - 4, kw, 10, Colors.scaleAlpha(
                        hot ? TreePaint.accent() : (van ? 0xFF000000 : p.borderStrong()), a), van ? 0 : 2);
                TreePaint.text(g, text, cx - SlateDraw.width(text) / 2 + 1, ky - 3,
                        Colors.scaleAlpha(hot ? TreePaint.text() : TreePaint.muted(), a));
            } else if (hov > 0.3f && !s.foldMode) {
                SlateDraw.pixelCircle(g, cx, ky, 4,
                        Colors.scaleAlpha(van ? 0xFF4A4A4A : (hot ? p.surfaceActive() : p.surface()), a * hov));
                TreePaint.pixelsCentered(g, TreePaint.MINUS, cx + 1, ky + 1,
                        Colors.scaleAlpha(hot ? TreePaint.accent() : TreePaint.muted(), a * hov));
            }
        }
    }

    /**
     * Edge colour follows complete, then ready, then a neutral tone that brightens on hover. The
     * dashed border walks while the fold is ready and motion is on, and a progress bar appears
     * only when some but not all steps are done.
     */
    private void capsule(class_332 g, TreeSession s, Node node, boolean overview) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        float a = node.alpha;
        float hov = node.hover.get();
        TreeFigures.Fold fold = s.fold(node.row);
        int left = Math.round(node.cx - node.w / 2f);
        int top = Math.round(node.cy);

        boolean complete = fold.complete();
        int edge = complete ? TreePaint.success()
                : fold.ready ? TreePaint.accent() : (van ? 0xFFC6C6C6
                        : Colors.lerp(p.textDim(), p.textMuted(), hov));
        int fill = van ? Colors.lerp(0xC0202020, 0xD0303030, hov)
                : Colors.lerp(p.surface(), p.surfaceHover(), hov);

        if (overview && lw > 1) {
            g.method_25294(left, top, left + node.w, top + node.h, Colors.scaleAlpha(Colors.mix(fill, edge, 0.5f), a));
            return;
        }

        SlateDraw.pixelRound(g, left, top, node.w, node.h, Colors.scaleAlpha(fill, a), van ? 0 : 3);
        float walk = fold.ready && t.motion() > 0f ? Clock.nowMs() / 110f : 0f;
        TreePaint.dashes(g, left, top, node.w, node.h, van ? 0 : 3, 3, 2, walk,
                Colors.scaleAlpha(edge, a));

        TreePaint.pixelsCentered(g, TreePaint.DIAMOND, left + 8, top + 9, Colors.scaleAlpha(edge, a));

        if (overview) {
            return;
        }

        String steps = String.valueOf(fold.steps);
        TreePaint.text(g, steps, left + 14, top + 5,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : Colors.lerp(p.textMuted(), p.text(), hov), a));

        if (fold.steps > 0 && fold.done > 0 && !complete) {
            TreePaint.bar(g, left + 4, top + node.h - 2, node.w - 8, 1, fold.fraction(),
                    Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(p.borderStrong(), 144), a),
                    Colors.scaleAlpha(TreePaint.accent(), a));
        }

        // Raws are drawn at most three, each 9 pixels of icon space, then text, then 5 pixels, the
        // same step that capsuleWidth sized for; items() places the icons with it.
        if (node.h > CAPSULE_H) {
            int rx = left + 6;
            int ry = top + CAPSULE_H - 1;
            int shown = 0;
            for (TreeFigures.Raw raw : fold.raws) {
                if (shown++ >= 3) {
                    return;
                }
                String text = rawText(raw);
                TreePaint.text(g, text, rx + 9, ry,
                        Colors.scaleAlpha(raw.missing > 0 ? TreePaint.warning() : TreePaint.success(), a));
                rx += 9 + SlateDraw.width(text) + 5;
            }
        }
    }

    /**
     * Draws item stacks outside the flat pass. For a step of a non-crafting-table recipe, not DONE
     * or COVERED and with workstations on, the category's simplified icon is drawn at half size
     * over the plate's top-left corner at 80% of node alpha.
     */
    private void items(class_332 g, TreeSession s, Node node, float delta) {
        if (node.alpha <= 0.02f) {
            return;
        }
        try {
            if (node.row.node != null) {
                EmiIngredient shown = node.row.node.ingredient();
                int plateX = Math.round(node.cx) + shakeOf(node) - PLATE / 2;
                int top = Math.round(node.cy);
                if (shown != null) {
                    shown.render(g, plateX + 1, top + 1, delta, -3);
                }

                EmiRecipe recipe = node.row.node.recipe();
                TreeFigures f = s.figures(node.row.node.path);
                if (recipe != null
                        && node.row.node.step()
                        && recipe.getCategory() != VanillaEmiRecipeCategories.CRAFTING
                        && f.state != TreeFigures.State.DONE
                        && f.state != TreeFigures.State.COVERED
                        && TreeConfig.get().workstations) {
                    RenderSystem.enableBlend();
                    g.method_51422(1f, 1f, 1f, 0.8f * node.alpha);
                    g.method_51448().method_22903();
                    g.method_51448().method_46416(plateX - 5, top - 5, 0f);
                    g.method_51448().method_22905(0.5f, 0.5f, 1f);
                    recipe.getCategory().renderSimplified(g, 0, 0, delta);
                    g.method_51448().method_22909();
                    // The shader colour is reset, so later draws are not tinted by this node's
                    // alpha.
                    g.method_51422(1f, 1f, 1f, 1f);
                }
                return;
            }

            // For capsules: half-size icons of up to three hidden nodes after the step count,
            // stopping at the first missing ingredient, then icons for the raws line.
            TreeFigures.Fold fold = s.fold(node.row);
            int left = Math.round(node.cx - node.w / 2f);
            int top = Math.round(node.cy);
            int mx = left + 14 + SlateDraw.width(String.valueOf(fold.steps)) + 4;
            int count = 0;
            for (TreeNode hidden : fold.first) {
                if (count++ >= 3 || hidden.ingredient() == null) {
                    break;
                }
                small(g, hidden.ingredient(), mx, top + 5, delta);
                mx += 9;
            }
            if (node.h > CAPSULE_H) {
                int rx = left + 6;
                int ry = top + CAPSULE_H - 1;
                int shown = 0;
                for (TreeFigures.Raw raw : fold.raws) {
                    if (shown++ >= 3) {
                        return;
                    }
                    small(g, raw.ingredient, rx, ry, delta);
                    rx += 9 + SlateDraw.width(rawText(raw)) + 5;
                }
            }
        } catch (RuntimeException e) {
            if (!complained) {
                complained = true;
                SlateCrafting.LOGGER.warn("[Slate Crafting] a stack of the graph could not be drawn (said once)", e);
            }
        }
    }

    /**
     * Renders an ingredient at half scale with its top-left at (x, y), pushing and popping its own
     * transform.
     */
    private static void small(class_332 g, EmiIngredient ingredient, int x, int y, float delta) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0f);
        g.method_51448().method_22905(0.5f, 0.5f, 1f);
        ingredient.render(g, 0, 0, delta, 1);
        g.method_51448().method_22909();
    }

    /**
     * Overlays drawn above the stacks. A node below full alpha is covered with the ground colour
     * at 1 - alpha, so its stack fades with it. Finished plates are dimmed and get a tick badge
     * unless unasked, and a lit node gets a ring that grows 7 pixels and fades over LIT_MS.
     */
    private void over(class_332 g, TreeSession s, Node node, boolean overview) {
        int shake = shakeOf(node);
        int cx = Math.round(node.cx) + shake;
        int top = Math.round(node.cy);
        int plateX = cx - PLATE / 2;

        if (node.alpha < 0.995f) {
            int veil = Colors.withAlpha(TreePaint.ground(), Math.round(0xFF * (1f - node.alpha)));
            if (node.row.node != null) {
                g.method_25294(plateX, top, plateX + PLATE, top + PLATE, veil);
            } else {
                g.method_25294(Math.round(node.cx - node.w / 2f), top,
                        Math.round(node.cx + node.w / 2f), top + node.h, veil);
            }
        }
        // Badges, rings and the craft button are skipped for faint nodes and in overview.
        if (node.alpha <= 0.3f || overview) {
            return;
        }

        if (node.row.node != null) {
            TreeFigures f = s.figures(node.row.node.path);
            if (f.state == TreeFigures.State.DONE || f.state == TreeFigures.State.COVERED) {
                boolean asked = f.state == TreeFigures.State.COVERED || !f.unasked();
                g.method_25294(plateX + 1, top + 1, plateX + PLATE - 1, top + PLATE - 1,
                        Colors.withAlpha(TreePaint.ground(),
                                Math.round((TreePaint.vanilla() ? 88 : 106) * (asked ? 1f : 1.3f) * node.alpha)));
                if (asked) {
                    TreePaint.badge(g, plateX + PLATE - 3, top + PLATE - 3,
                            f.state == TreeFigures.State.COVERED ? TreePaint.muted() : TreePaint.success(),
                            TreePaint.TICK_SMALL, node.alpha);
                }
            }
            Long lit = s.lit.get(node.row.node.path);
            if (lit != null && Theme.current().motion() > 0f) {
                float t = (float) (Clock.nowMs() - lit) / Theme.current().ms(LIT_MS);
                if (t < 1f) {
                    float e = 1f - (1f - t) * (1f - t);
                    int grow = Math.round(e * 7f);
                    SlateDraw.outline(g, plateX - grow, top - grow, PLATE + grow * 2, PLATE + grow * 2,
                            Colors.withAlpha(TreePaint.accent(), Math.round(0xD0 * (1f - t) * (1f - t) * node.alpha)),
                            2 + grow / 2);
                }
            }
        }
        if (craftShown(s, node)) {
            int bx = node.row.node != null ? plateX + PLATE - 6 : Math.round(node.cx + node.w / 2f) - 6;
            int by = top - 5;
            hammer(g, bx, by, hovered == node && zone == Zone.CRAFT ? 1f : 0f, node.alpha);
        }
    }

    /**
     * The craft button: a 12-pixel square with a hammer icon, drawn as a vanilla-style button in
     * the vanilla theme.
     */
    private static void hammer(class_332 g, int x, int y, float hover, float alpha) {
        Theme t = Theme.current();
        Palette p = t.palette();
        if (t.isVanilla()) {
            SlateDraw.vanillaButton(g, x, y, 12, 12, hover, true, alpha);
            Icons.draw(g, Icon.HAMMER, x + 2, y + 2, 8, Colors.scaleAlpha(0xFFFFFFFF, alpha));
            return;
        }
        int fill = Colors.lerp(p.accent(), p.accentHover(), hover);
        SlateDraw.pixelRound(g, x, y, 12, 12, Colors.scaleAlpha(fill, alpha), 3);
        SlateDraw.outline(g, x, y, 12, 12, Colors.scaleAlpha(Colors.brighten(fill, 0.18f), alpha), 3);
        Icons.draw(g, Icon.HAMMER, x + 2, y + 2, 8, Colors.scaleAlpha(p.accentText(), alpha));
    }

    /**
     * Two rings spread from the root after s.celebrated, the second delayed by 0.12 of BURST_MS;
     * each uses 0.55 of it, growing up to 18 pixels as it fades. Example: t 0.3 gives the first
     * ring tk 0.545 and the second 0.327.
     */
    private void burst(class_332 g, TreeSession s) {
        if (s.celebrated == 0 || Theme.current().motion() <= 0f || nodes.isEmpty()) {
            return;
        }
        float t = (float) (Clock.nowMs() - s.celebrated) / Theme.current().ms(BURST_MS);
        if (t < 0f || t >= 1f) {
            return;
        }
        Node goal = nodes.get(0);
        int cx = Math.round(goal.cx);
        int cy = Math.round(goal.cy) + PLATE / 2;
        int[] colors = TreePaint.vanilla() ? new int[] {0xFFFFFF55, 0xFFFFFFFF}
                : new int[] {TreePaint.success(), TreePaint.accent()};
        for (int k = 0; k < 2; k++) {
            float tk = class_3532.method_15363((t - k * 0.12f) / 0.55f, 0f, 1f);
            if (tk <= 0f || tk >= 1f) {
                continue;
            }
            int grow = Math.round((1f - (1f - tk) * (1f - tk)) * 18f);
            SlateDraw.outline(g, cx - PLATE / 2 - grow, cy - PLATE / 2 - grow, PLATE + grow * 2, PLATE + grow * 2,
                    Colors.withAlpha(colors[k], Math.round(0xE0 * (1f - tk))), 2 + grow / 2);
        }
    }


    /**
     * The control strip is right-aligned 6 pixels from the edge: minus, zoom label, plus, a
     * 2-pixel gap, fit. Its label is sized for "250%", the text at MAX_ZOOM.
     */
    private int controlsLeft() {
        return x + w - 6 - CONTROL * 3 - 2 - zoomLabelWidth();
    }

    private int zoomLabelWidth() {
        return SlateDraw.width("250%") + 4;
    }

    /**
     * Hit test that must mirror the layout in controls().
     */
    private Zone controlAt(double mx, double my) {
        int cy = y + h - 6 - CONTROL;
        if (my < cy || my >= cy + CONTROL) {
            return Zone.NONE;
        }
        int cx = controlsLeft();
        if (mx >= cx && mx < cx + CONTROL) {
            return Zone.ZOOM_OUT;
        }
        cx += CONTROL + zoomLabelWidth();
        if (mx >= cx && mx < cx + CONTROL) {
            return Zone.ZOOM_IN;
        }
        cx += CONTROL + 2;
        if (mx >= cx && mx < cx + CONTROL) {
            return Zone.FIT;
        }
        return Zone.NONE;
    }

    private void controls(class_332 g, int mouseX, int mouseY) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        int cy = y + h - 6 - CONTROL;
        int cx = controlsLeft();
        int labelW = zoomLabelWidth();
        int total = CONTROL * 3 + labelW + 2;

        if (van) {
            g.method_25294(cx - 2, cy - 2, cx + total + 2, cy + CONTROL + 2, 0xC0000000);
        } else {
            SlateDraw.pixelRound(g, cx - 2, cy - 2, total + 4, CONTROL + 4, Colors.withAlpha(p.bg(), 224), 3);
            SlateDraw.outline(g, cx - 2, cy - 2, total + 4, CONTROL + 4, p.border(), 3);
        }

        // Minus and plus show as inactive at the zoom limits, judged from zoomTo, so the percent
        // and states update when a tween starts.
        control(g, cx, cy, Icon.MINUS, zone == Zone.ZOOM_OUT, zoomTo > MIN_ZOOM + 0.001f);
        cx += CONTROL;
        String pct = Math.round(zoomTo * 100f) + "%";
        g.method_51433(SlateDraw.font(), pct, cx + (labelW - SlateDraw.width(pct)) / 2,
                cy + 3, TreePaint.muted(), van);
        cx += labelW;

        control(g, cx, cy, Icon.PLUS, zone == Zone.ZOOM_IN, zoomTo < MAX_ZOOM - 0.001f);
        cx += CONTROL + 2;
        control(g, cx, cy, Icon.RESIZE, zone == Zone.FIT, true);
    }

    private static void control(class_332 g, int x, int y, Icon icon, boolean hot, boolean active) {
        Theme t = Theme.current();
        Palette p = t.palette();
        if (hot && active) {
            SlateDraw.pixelRound(g, x, y, CONTROL, CONTROL,
                    t.isVanilla() ? 0x40FFFFFF : p.surfaceHover(), 2);
        }
        int color = !active ? TreePaint.dim() : hot ? TreePaint.text() : TreePaint.muted();
        Icons.draw(g, icon, x + 2, y + 2, 8, color);
    }

    /**
     * Gives EMI the hovered stack only for the body of an item node outside fold mode, so the
     * craft button, knob and capsules do not trigger stack actions.
     */
    public EmiStackInteraction hoveredStack() {
        if (hovered == null || hovered.row.node == null || session == null || session.foldMode
                || zone != Zone.BODY) {
            return EmiStackInteraction.EMPTY;
        }
        EmiIngredient shown = hovered.row.node.ingredient();
        return shown == null ? EmiStackInteraction.EMPTY
                : new EmiStackInteraction(shown, hovered.row.node.recipe(), false);
    }

    /**
     * A refusal message overrides every other tooltip for 2600 ms. Otherwise the zone chooses:
     * control labels, island fold counts, craft lines with a "craft all" count when more than one
     * craft is needed, knob hints, or the node or capsule tooltip.
     */
    @Nullable
    public List<class_5684> tooltip() {
        final TreeSession s = session;
        if (s == null || panning) {
            return null;
        }
        if (refusedWhy != null && Clock.nowMs() - refusedAt < 2600) {
            return List.of(line(class_2561.method_43471("slate_crafting.tree.refused." + refusedWhy.name().toLowerCase(Locale.ROOT))
                    .method_27694(st -> st.method_36139(TreePaint.danger() & 0xFFFFFF))));
        }
        return switch (zone) {
            case ZOOM_OUT -> List.of(line(class_2561.method_43471("slate_crafting.planner.graph.zoom_out")));
            case ZOOM_IN -> List.of(line(class_2561.method_43471("slate_crafting.planner.graph.zoom_in")));

            case FIT -> List.of(line(class_2561.method_43471("slate_crafting.planner.graph.fit")),
                    dim("slate_crafting.planner.graph.fit.tip"));

            case ISLAND_GROUND -> {
                if (hoveredGround == null) {
                    yield null;
                }
                long hiddenSteps = TreeRows.hidden(s.outline(), hoveredGround).stream().filter(TreeNode::step).count();
                yield List.of(line(TreeTips.counted("slate_crafting.tree.island.fold", hiddenSteps, hiddenSteps)),
                        dim("slate_crafting.planner.graph.ground.keys"));
            }
            default -> {
                if (hovered == null) {
                    yield null;
                }
                if (zone == Zone.CRAFT) {
                    TreeNode node = hovered.island() ? s.fold(hovered.row).next : hovered.row.node;
                    if (node == null) {
                        yield null;
                    }
                    long crafts = s.figures(node.path).crafts;
                    List<class_5684> out = new ArrayList<>();
                    out.add(line(class_2561.method_43469("slate_crafting.tree.craft",
                            TreeActions.name(node.ingredient()))));
                    if (crafts > 1) {
                        out.add(class_5684
                                .method_32662(class_2561.method_43469("slate_crafting.tree.craft.all", crafts)
                                        .method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF)).method_30937()));
                    }
                    yield out;
                }
                if (zone == Zone.KNOB) {
                    yield hovered.row.folded
                            ? List.of(line(TreeTips.counted("slate_crafting.planner.graph.unfold",
                            hovered.foldedSteps, hovered.foldedSteps)))
                            : List.of(line(class_2561.method_43471("slate_crafting.planner.graph.fold")));
                }
                yield hovered.island() ? TreeTips.island(s, hovered.row) : TreeTips.node(s, hovered.row.node);
            }
        };
    }

    private static class_5684 line(class_2561 text) {
        return class_5684.method_32662(text.method_30937());
    }

    private static class_5684 dim(String key) {
        return line(class_2561.method_43471(key).method_27694(st -> st.method_36139(TreePaint.dim() & 0xFFFFFF)));
    }


    /**
     * Right clicks open a menu at once; left clicks only record the press, and the action happens
     * on release. Hover is refreshed first because the last frame's state may be stale.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        TreeSession s = session;
        if (s == null || !contains(mx, my)) {
            return false;
        }
        if (button != 0 && button != 1) {
            return false;
        }
        hover(s, (int)mx, (int)my);
        if (button == 1) {
            if (hovered != null && hovered.island()) {
                TreeMenus.island(s, hovered.row.island, mx, my);
            } else if (hovered != null) {
                s.selected = hovered.row.node.path;
                TreeMenus.row(s, hovered.row.node, mx, my);
            } else if (hoveredGround != null) {
                TreeMenus.island(s, hoveredGround, mx, my);
            }
            return true;
        }
        pressed = true;
        panning = false;
        pressButton = button;
        pressX = mx;
        pressY = my;
        pressedNode = hovered;
        pressedGround = hoveredGround;
        pressedZone = zone;
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!pressed || button != pressButton) {
            return false;
        }
        // Movement over 3 pixels turns the press into a pan, stopping any camera tween and hover
        // highlight; after that the click action is dropped.
        if (!panning && (Math.abs(mx - pressX) > 3 || Math.abs(my - pressY) > 3)) {
            panning = true;
            hold();
            if (hovered != null) {
                hovered.hover.set(0f);
            }
        }
        if (panning) {
            // Screen deltas become world deltas by dividing by zoom.
            camX -= (float)dx / zoom;
            camY -= (float)dy / zoom;
            camToX = camX;
            camToY = camY;
            clampCamera();
        }
        return true;
    }

    /**
     * Keeps at least 40 screen pixels of the layout inside the view on every side. Example: zoom 2
     * gives 20 world pixels.
     */
    private void clampCamera() {
        float keep = 40f / zoom;
        camX = class_3532.method_15363(camX, minX - w / zoom + keep, maxX - keep);
        camY = class_3532.method_15363(camY, -h / zoom + keep - PAD, maxY - keep);
        camToX = camX;
        camToY = camY;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (!pressed || button != pressButton) {
            return false;
        }
        pressed = false;
        boolean wasPanning = panning;
        panning = false;
        final TreeSession s = session;
        if (wasPanning || s == null) {
            return true;
        }
        hover(s, (int)mx, (int)my);
        // The action runs only if the release lands on the same zone, node and ground as the
        // press.
        if (zone != pressedZone || hovered != pressedNode || hoveredGround != pressedGround) {
            return true;
        }

        switch (zone) {
            case ISLAND_GROUND -> {
                if (hoveredGround == null) {
                    return true;
                }
                anchorId = hoveredGround.top();
                s.open(hoveredGround, false);
                SlateSounds.tick();
                return true;
            }
            case ZOOM_OUT -> {
                zoomStep(-1, x + w / 2f, y + h / 2f);
                SlateSounds.tick();
                return true;
            }
            case ZOOM_IN -> {
                zoomStep(+1, x + w / 2f, y + h / 2f);
                SlateSounds.tick();
                return true;
            }
            case FIT -> {
                fit();
                SlateSounds.tick();
                return true;
            }
            default -> {}
        }

        Node node = hovered;
        if (node == null) {
            return true;
        }

        // Clicking a capsule opens its island, or crafts its next step through its craft button.
        if (node.island()) {
            if (zone == Zone.CRAFT) {
                TreeNode next = s.fold(node.row).next;
                if (next != null) {
                    TreeActions.craft(s, next, EmiInput.isShiftDown());
                }
            } else {
                anchorId = node.row.island.top();
                s.open(node.row.island, true);
                SlateSounds.tick();
            }
            return true;
        }
        TreeNode tn = node.row.node;

        if (zone == Zone.CRAFT) {
            TreeActions.craft(s, tn, EmiInput.isShiftDown());
            return true;
        }

        // In fold mode a body click picks an island end instead of selecting.
        if (s.foldMode) {
            pick(s, node);
            return true;
        }
        if (zone == Zone.KNOB) {
            anchorId = tn.path;
            s.fold(tn.path, !node.row.folded);
            SlateSounds.tick();
            return true;
        }

        long now = Clock.nowMs();
        // A second click on the same node within 320 ms tries to craft it; if that fails it falls
        // through to a normal select.
        boolean again = tn.path.equals(lastClicked) && now - lastClickAt < 320;
        lastClicked = tn.path;
        lastClickAt = now;

        if (again && TreeActions.craft(s, tn, EmiInput.isShiftDown())) {
            return true;
        }

        if (!tn.path.equals(s.selected)) {
            SlateSounds.tick();
        }
        s.selected = tn.path;
        anchorId = tn.path;
        host.chosen(s, tn);
        return true;
    }

    /**
     * First pick sets the first point, picking it again clears it, and a different node asks the
     * session for an island. An existing island is opened, a refusal shakes the node and shows
     * why, and a new one anchors the view on the common ancestor path.
     */
    private void pick(TreeSession s, Node node) {
        String path = node.row.node.path;
        if (s.firstPoint == null) {
            s.firstPoint = path;
            SlateSounds.tick();
            return;
        }
        if (s.firstPoint.equals(path)) {
            s.firstPoint = null;
            SlateSounds.tick();
            return;
        }
        TreeRows.Refusal refusal = s.island(s.firstPoint, path);
        if (refusal == TreeRows.Refusal.ALREADY_THERE) {
            Island there = s.marks.island(s.firstPoint, path);
            if (there != null) {
                anchorId = there.top();
                s.open(there, false);
            }
            s.firstPoint = null;
            SlateSounds.tick();
        } else if (refusal != null) {
            refusedId = node.row.id;
            refusedWhy = refusal;
            refusedAt = Clock.nowMs();
        } else {
            anchorId = TreePaths.common(s.firstPoint, path);
            s.firstPoint = null;
            SlateSounds.click();
        }
        preview = null;
        previewFor = null;
    }

    /**
     * Each scroll notch zooms one step around the pointer.
     */
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (session == null || !contains(mx, my) || amount == 0) {
            return false;
        }
        zoomStep(amount > 0 ? 1 : -1, (float) mx, (float) my);
        return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        TreeSession s = session;
        if (s == null || nodes.isEmpty()) {
            return false;
        }
        // F toggles fold mode only without modifiers; Escape first drops a pending first point,
        // then leaves fold mode, and otherwise is left to the caller.
        if (key == GLFW.GLFW_KEY_F && modifiers == 0) {
            TreeView.foldMode(s, !s.foldMode);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (s.firstPoint != null) {
                s.firstPoint = null;
                return true;
            }
            if (s.foldMode) {
                TreeView.foldMode(s, false);
                return true;
            }
            return false;
        }

        if (key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD) {
            zoomStep(1, x + w / 2f, y + h / 2f);
            return true;
        }
        if (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT) {
            zoomStep(-1, x + w / 2f, y + h / 2f);
            return true;
        }
        if (key == GLFW.GLFW_KEY_HOME) {
            fit();
            return true;
        }

        Node at = s.selected == null ? null : byId.get(s.selected);
        if (at == null) {
            // With nothing selected, any arrow key selects the root.
            if (key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_UP) {
                select(s, nodes.get(0));
                return true;
            }
            return false;
        }

        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (!TreeActions.craft(s, at.row.node, (modifiers & GLFW.GLFW_MOD_SHIFT) != 0)) {
                    host.chosen(s, at.row.node);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                // Left and right walk siblings, skipping capsules, which have no item node.
                int i = key == GLFW.GLFW_KEY_LEFT ? at.row.prevSibling : at.row.nextSibling;
                while (i >= 0 && nodes.get(i).row.node == null) {
                    i = key == GLFW.GLFW_KEY_LEFT ? nodes.get(i).row.prevSibling : nodes.get(i).row.nextSibling;
                }
                if (i >= 0) {
                    select(s, nodes.get(i));
                }
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                // Down enters the first child, opening it if it is a capsule, or unfolds a folded
                // node.
                int c = at.row.index + 1;
                if (c < nodes.size() && nodes.get(c).row.parent == at.row.index) {
                    Node child = nodes.get(c);
                    if (child.island()) {
                        anchorId = child.row.island.top();
                        s.open(child.row.island, true);
                        SlateSounds.tick();
                    } else {
                        select(s, child);
                    }
                } else if (at.row.folded) {
                    anchorId = at.row.node.path;
                    s.fold(at.row.node.path, false);
                    SlateSounds.tick();
                }
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                // Up walks to the nearest ancestor that is an item node.
                int p = at.row.parent;
                while (p >= 0) {
                    if (nodes.get(p).row.node != null) {
                        select(s, nodes.get(p));
                        break;
                    }
                    p = nodes.get(p).row.parent;
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Selecting sets the session selection and anchor, scrolls the node into view and tells the
     * host.
     */
    private void select(TreeSession s, Node node) {
        s.selected = node.row.node.path;
        anchorId = node.row.node.path;
        reveal(node);
        SlateSounds.tick();
        host.chosen(s, node.row.node);
    }

    /**
     * Works from the camera target, so reveals during a tween chain correctly, and moves only as
     * far as needed to keep the node 2 * PAD screen pixels inside each edge.
     */
    private void reveal(Node node) {
        float margin = PAD * 2 / zoom;
        float viewW = w / zoom;
        float viewH = h / zoom;
        float toX = camToX, toY = camToY;
        float left = node.tx - node.w / 2f, right = left + node.w;
        if (left < toX + margin) {
            toX = left - margin;
        } else if (right > toX + viewW - margin) {
            toX = right - viewW + margin;
        }
        if (node.ty < toY + margin) {
            toY = node.ty - margin;
        } else if (node.ty + node.h > toY + viewH - margin) {
            toY = node.ty + node.h - viewH + margin;
        }
        if (toX != camToX || toY != camToY) {
            move(toX, toY, zoomTo, MOVE_MS, Clock.nowMs());
        }
    }

    public void reveal(String path) {
        Node node = byId.get(path);
        if (node != null) {
            reveal(node);
        }
    }


    /**
     * Screen position of a node's centre at mid-plate height, or null when no node has that id.
     */
    @Nullable
    public int[] placeOf(String id) {
        Node node = byId.get(id);
        if (node == null) {
            return null;
        }
        return new int[] {Math.round(x + (node.cx - camX) * zoom),
                Math.round(y + (node.cy + PLATE * 0.5f - camY) * zoom)};
    }

    /**
     * The requested zoom is sharpened, then applied around the view centre.
     */
    void zoomTo(float z) {
        zoomAt(x + w / 2f, y + h / 2f, sharp(z));
    }

    /**
     * Pans by world units, not screen pixels, and stays within the clampCamera bounds.
     */
    void panBy(float dx, float dy) {
        hold();
        camX += dx;
        camY += dy;
        clampCamera();
    }

    /**
     * Scrolls by dx screen pixels with no clamping, and wraps back to just left of the layout once
     * the view's left edge passes maxX.
     */
    void sweep(float dx) {
        hold();
        camX += dx / zoom;
        if (camX > maxX) {
            camX = minX - w / zoom;
        }
        camToX = camX;
    }

    /**
     * Returns the target zoom, which may differ from the one on screen during a tween.
     */
    float zoom() {
        return zoomTo;
    }

    public int nodeCount() {
        return nodes.size();
    }
}
