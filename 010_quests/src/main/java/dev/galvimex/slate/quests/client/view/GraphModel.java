package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The chapter being shown: its quests, laid out, lit, and moving. A quest that
 * folds can open the chapter behind it as an inlay, which is itself a nested
 * {@code GraphModel} over the same {@link BookIndex}. Each quest is wrapped once
 * in a {@link NodeView}.
 */
public final class GraphModel {

    /** The longest step between two depth levels of an entrance, in ms. */
    private static final int ENTRANCE_STEP_MS = 55;
    /** The longest the depth stagger of an entrance runs, however deep the chapter. */
    private static final int ENTRANCE_MAX_MS = 700;
    /** The deepest inlay nesting followed. */
    private static final int MAX_LEVEL = 6;

    public final Chapter chapter;
    public final List<NodeView> all = new ArrayList<>();
    private final Map<String, NodeView> byKey = new HashMap<>();

    private boolean showHidden;
    private TreeFilter filter = TreeFilter.ALL;
    private boolean dimDone;
    public float minX, minY, maxX, maxY;

    /** The bounds of the quests and open inlay plates, without decorations;
     *  {@link #minX} and the rest add the decorations. */
    public float questMinX, questMinY, questMaxX, questMaxY;

    /** Own quests plus inlays, deepest level in the chapter. */
    public int deepest;

    /** Counts across the whole scope, inlays included. */
    public int open, claimable, done;

    /** The chapters opened under quests of this chapter, ordered by their owners'
     *  positions, top to bottom. */
    public final List<Inlay> inlays = new ArrayList<>();

    /** The inlay this model sits in, or null for the root chapter. */
    @Nullable private Inlay within;

    /** Whether quests that fold may open their chapter as an inlay. */
    private boolean folding;

    /** How many of {@link #nodes} are this chapter's own, without inlays. */
    private int ownCount;

    /** Whether the layout was last settled by {@link #lay} with inlays present;
     *  rest positions then come from {@link #restX} and {@link #restY}. */
    private boolean laid;

    /** Set while an animation frame has moved things off their rest layout, so
     *  {@link #lay} runs once the animation stops. */
    private boolean moved;

    /** The mean x of the quests with no visible dependency; an inlay lines this
     *  up under its owner. */
    private float anchor;

    /** Decoration centres and half-sizes as laid out; a negative half-size marks
     *  one without a box. */
    @Nullable private float[] decoX, decoY, decoHalfW, decoHalfH;

    private static final float UNIT_PX = 30f;

    /** The visible quests, own ones first and then the inlays', and the links
     *  between this chapter's own quests. */
    public final List<NodeView> nodes = new ArrayList<>();
    public final List<LinkView> links = new ArrayList<>();

    private GraphModel(Chapter chapter) {
        this.chapter = chapter;
    }

    /** A model over every quest in the chapter. */
    public static GraphModel of(Chapter chapter) {
        GraphModel m = new GraphModel(chapter);
        BookIndex index = QuestsState.index();
        if (index != null) {
            for (BookIndex.Entry e : index.of(chapter)) {
                NodeView n = new NodeView(e);
                n.index = m.all.size();
                m.all.add(n);
                m.byKey.put(n.key, n);
            }
            m.depths();
        }
        m.refresh(false);
        return m;
    }

    /** Show or hide quests whose status is not visible; refreshes on a change. */
    public GraphModel showHidden(boolean on) {
        if (showHidden != on) {
            showHidden = on;
            for (Inlay in : inlays) in.graph.showHidden(on);
            refresh(false);
        }
        return this;
    }

    public boolean showsHidden() { return showHidden; }

    /** The scope's own record of a quest, or an inlay's. Null when neither this
     *  chapter nor any of its inlays holds it. */
    @Nullable public NodeView node(@Nullable String key) {
        if (key == null) return null;
        NodeView n = byKey.get(key);
        // The scope's own chapter answers for itself; only a quest it does not
        // hold is looked for inside its inlays.
        if (n == null && !inlays.isEmpty()) {
            for (Inlay in : inlays) {
                NodeView inner = in.graph.node(key);
                if (inner != null) return inner;
            }
            return null;
        }
        return n;
    }

    /** {@link #node}, but only a quest that is visible. */
    @Nullable public NodeView shown(@Nullable String key) {
        NodeView n = node(key);
        return n != null && n.visible ? n : null;
    }

    public boolean isEmpty() { return nodes.isEmpty(); }

    // Sizes as laid, inlays and decorations included.
    public float width() { return maxX - minX; }
    public float height() { return maxY - minY; }

    // Sizes of the quests and open plates only; a placeholder box when there are none.
    public float questWidth() { return questMaxX - questMinX; }
    public float questHeight() { return questMaxY - questMinY; }

    /** Depth as one more than the deepest dependency, repeated until nothing
     *  changes; cycles are bounded by the quest count. */
    private void depths() {
        // At most one round per quest: on an acyclic chain of n quests depth settles within n
        // rounds, so a cycle cannot loop forever; the d <= all.size() test also stops depths in a
        // cycle from climbing past the quest count.
        for (int round = 0; round < all.size(); round++) {
            boolean changed = false;
            for (NodeView n : all) {
                int d = 0;
                for (String dep : n.entry.deps()) {
                    NodeView from = byKey.get(dep);
                    if (from != null) d = Math.max(d, from.depth + 1);
                }
                // A dependency outside this chapter has no entry in byKey and adds nothing to
                // depth, so a quest whose only dependencies live elsewhere stays at depth 0.
                if (d != n.depth && d <= all.size()) {
                    n.depth = d;
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /** Recompute visibility, status, links and inlays in place. */
    public void refresh(boolean live) {
        long now = Clock.nowMs();
        nodes.clear();
        links.clear();
        deepest = 0;
        open = claimable = done = 0;

        for (NodeView n : all) {
            Rules.Status before = n.status;
            boolean was = n.visible;
            n.status = QuestsState.status(n.key);
            n.progress = QuestsState.fraction(n.key);
            n.pinned = QuestsState.pinned(n.key);
            n.visible = n.status.visible() || showHidden;
            // Only a quest that is inline and not secret may fold, and only while folding is on
            // for this model.
            n.folds = folding && n.inline() && !n.secret();
            if (live) {
                n.shownProgress.set(n.progress);
                // Done takes precedence: a quest that turns done and open in the same refresh
                // records doneAtMs only.
                if (!before.done() && n.status.done()) n.doneAtMs = now;
                else if ((before == Rules.Status.LOCKED || before == Rules.Status.HIDDEN)
                        && n.status.open()) n.openedAtMs = now;
                // A quest newly visible during a live refresh appears with no delay; a non-live
                // refresh leaves its appearance alone.
                if (!was && n.visible) n.appearIn(0);
            } else {
                n.shownProgress.snap(n.progress);
            }

            if (!n.visible) continue;
            nodes.add(n);
            deepest = Math.max(deepest, n.depth);
            if (n.status.open()) open++;
            if (n.status == Rules.Status.CLAIMABLE) claimable++;
            if (n.status.done()) done++;
        }

        // Only dependencies inside this chapter's own byKey are linked here; links that cross into
        // or out of an inlay are made by cross().
        for (NodeView to : nodes) {
            if (to.quest.hideLines) continue;
            for (String dep : to.entry.deps()) {
                NodeView from = byKey.get(dep);
                if (from != null && from.visible && !from.quest.hideOutLines) links.add(new LinkView(from, to));
            }
        }

        // ownCount must be set before anchor(), first() and clearAbove() read it, and before the
        // inlays' quests are appended after index ownCount.
        ownCount = nodes.size();
        anchor();

        // Drop inlays whose owner no longer folds or shows; refresh the rest and
        // take in their quests and counts.
        for (var it = inlays.iterator(); it.hasNext();) {
            Inlay in = it.next();
            // The owner's fold animation is snapped shut so it does not stay half unfolded after
            // its inlay is gone.
            if (!in.owner.folds || !in.owner.visible) {
                in.owner.unfolded.snap(0f);
                it.remove();
                continue;
            }
            GraphModel sub = in.graph;
            sub.refresh(live);
            in.stems.clear();
            // A stem joins the owner to each of the nested chapter's own quests that has no
            // visible dependency inside that chapter, the entry points of the inlay.
            for (int i = 0; i < sub.ownCount; i++) {
                if (sub.first(sub.nodes.get(i))) in.stems.add(new LinkView(in.owner, sub.nodes.get(i)));
            }
            // Computed once here rather than while drawing.
            in.fromAbove = new boolean[in.stems.size()];
            for (int i = 0; i < in.fromAbove.length; i++) in.fromAbove[i] = sub.clearAbove(in.stems.get(i).to());
            nodes.addAll(sub.nodes);
            deepest = Math.max(deepest, sub.deepest);
            open += sub.open; claimable += sub.claimable; done += sub.done;
        }

        // Only the root does cross links and bounds; a nested model is laid out by its root
        // through arrange() and place().
        if (within == null) {
            cross();
            bounds();
        }
        light(live);
    }

    /** Has no visible dependency on its own level. */
    private boolean first(NodeView n) {
        for (String dep : n.entry.deps()) {
            NodeView from = byKey.get(dep);
            if (from != null && from.visible) return false;
        }
        return true;
    }

    // Whether no own quest and no decoration stands above the quest in its column.
    private boolean clearAbove(NodeView quest) {
        for (int i = 0; i < ownCount; i++) {
            NodeView n = nodes.get(i);
            // The !(a < b) form also skips a NaN y. A quest counts as above when its centre lies
            // within half its size plus 0.2 of the given quest's x.
            if (n == quest || !(n.quest.y < quest.quest.y)) continue;
            if (Math.abs(n.quest.x - quest.quest.x) < 0.5f * n.size + 0.2f) return false;
        }
        // Decorations not measured yet count as absent.
        float[] hw = decoHalfW;
        if (hw == null) return true;
        for (int i = 0; i < hw.length && i < chapter.decorations.size(); i++) {
            Chapter.Decoration d = chapter.decorations.get(i);
            if (hw[i] < 0f || d.y >= quest.quest.y) continue;
            if (Math.abs(d.x - quest.quest.x) < hw[i] + 0.2f) return false;
        }
        return true;
    }

    /** The centre of the first-level quests, else of them all. */
    private void anchor() {
        float sum = 0f;
        int count = 0;
        for (int i = 0; i < ownCount; i++) {
            NodeView n = nodes.get(i);
            if (first(n)) { sum += n.quest.x; count++; }
        }
        // When every quest has a visible dependency, as in a full cycle, the mean of all own
        // quests is used instead.
        if (count == 0) for (int i = 0; i < ownCount; i++) { sum += nodes.get(i).quest.x; count++; }
        anchor = count == 0 ? 0f : sum / count;
    }

    /** Turning is allowed only on a root without inlays or inline quests. */
    public boolean canTurn() {
        // Turning swaps the x and y of every quest, which the inlay layout in arrange() does not
        // expect, so it is refused inside an inlay, with inlays present or laid, or with a quest
        // that could fold.
        if (within != null || laid || !inlays.isEmpty()) return false;
        for (NodeView n : all) if (n.inline()) return false;
        return true;
    }

    private boolean turned;

    public boolean turned() { return turned; }

    /** Swap the axes and recompute the bounds. Refused when turning on while
     *  {@link #canTurn()} is false. */
    public boolean turn(boolean on) {
        if (on == turned) return true;
        if (on && !canTurn()) return false;
        turned = on;
        for (NodeView n : all) {
            // The rest positions are swapped too, so restX and restY agree with the turned axes.
            float t = n.x; n.x = n.y; n.y = t;
            t = n.restX; n.restX = n.restY; n.restY = t;
        }
        bounds();
        return true;
    }

    /**
     * Recompute the root's bounds: a plain measure when no inlays are involved,
     * otherwise a full layout around them. Does nothing inside an inlay.
     */
    public void bounds() {
        if (within != null) return;
        // The plain path keeps quests at their chapter positions; once inlays have been laid,
        // lay() must run again even with none left, so positions move back from their pushed-down
        // places.
        if (inlays.isEmpty() && !laid) {
            measure();
            box(true);
            rooms();
        } else {
            lay();
        }
    }

    // Decoration centres and half-sizes in quest units; blank text gets no box.
    private void measure() {
        int count = chapter.decorations.size();
        // The arrays are reused while the decoration count holds and replaced only when it
        // changes, so clearAbove() and box() never index past the list.
        if (decoX == null || decoX.length != count) {
            decoX = new float[count]; decoY = new float[count];
            decoHalfW = new float[count]; decoHalfH = new float[count];
        }
        for (int i = 0; i < count; i++) {
            Chapter.Decoration d = chapter.decorations.get(i);
            decoX[i] = turned ? d.y : d.x;
            decoY[i] = turned ? d.x : d.y;
            if ("image".equals(d.type)) {
                decoHalfW[i] = Math.max(0f, d.w) / 2f;
                decoHalfH[i] = Math.max(0f, d.h) / 2f;
            } else if (d.text.isBlank()) {
                decoHalfW[i] = decoHalfH[i] = -1f;
            } else {
                float s = Math.max(0.1f, d.scale);
                // Text width in pixels is scaled and turned into quest units at 30 px per unit,
                // then halved. Example: 60 px at scale 1 gives a half-width of 1.
                decoHalfW[i] = SlateDraw.font().width(QuestText.text(d.text)) * s / UNIT_PX / 2f;
                // The 9 here is taken as a text line height in pixels at scale 1. Example: scale 2
                // gives 18 px, 0.6 units, a half-height of 0.3.
                decoHalfH[i] = 9f * s / UNIT_PX / 2f;
            }
        }
    }

    // Bounds of the own quests and open plates, then widened by the decorations.
    private void box(boolean rest) {
        boolean any = false;
        questMinX = questMinY = Float.MAX_VALUE;
        questMaxX = questMaxY = -Float.MAX_VALUE;
        for (int i = 0; i < ownCount; i++) {
            NodeView n = nodes.get(i);
            float half = 0.5f * n.size;
            questMinX = Math.min(questMinX, n.x - half);
            questMinY = Math.min(questMinY, n.y - half);
            questMaxX = Math.max(questMaxX, n.x + half);
            questMaxY = Math.max(questMaxY, n.y + half);
            any = true;
        }
        for (Inlay in : inlays) {
            // During a rest layout a closing plate counts as already gone, so the bounds do not
            // keep room for it.
            if (rest && in.closing()) continue;
            // A plate thinner than 0.01 in either direction is still collapsed and adds nothing to
            // the bounds.
            if (in.gx1 - in.gx0 < 0.01f || in.gy1 - in.gy0 < 0.01f) continue;
            questMinX = Math.min(questMinX, in.gx0);
            questMinY = Math.min(questMinY, in.gy0);
            questMaxX = Math.max(questMaxX, in.gx1);
            questMaxY = Math.max(questMaxY, in.gy1);
            any = true;
        }
        // With no quest and no plate the bounds would stay inverted at plus and minus
        // Float.MAX_VALUE; a 2 by 2 box around the origin stands in.
        if (!any) {
            questMinX = questMinY = -1f;
            questMaxX = questMaxY = 1f;
        }
        minX = questMinX; minY = questMinY; maxX = questMaxX; maxY = questMaxY;

        float[] hw = decoHalfW, hh = decoHalfH, dx = decoX, dy = decoY;
        if (hw == null || hh == null || dx == null || dy == null) return;
        for (int i = 0; i < hw.length; i++) {
            if (hw[i] < 0f) continue;
            minX = Math.min(minX, dx[i] - hw[i]);
            minY = Math.min(minY, dy[i] - hh[i]);
            maxX = Math.max(maxX, dx[i] + hw[i]);
            maxY = Math.max(maxY, dy[i] + hh[i]);
        }
    }

    // Each quest's room: the horizontal gap to the nearest quest in about the same
    // row, kept between 0.6 and 3.
    private void rooms() {
        NodeView[] byX = nodes.toArray(new NodeView[0]);
        // Sorting by x lets each scan stop once the x gap reaches the best room found so far.
        Arrays.sort(byX, (p, q) -> Float.compare(p.x, q.x));
        for (int i = 0; i < byX.length; i++) {
            NodeView a = byX[i];
            float room = 3f;
            for (int j = i + 1; j < byX.length && byX[j].x - a.x < room; j++)
                if (Math.abs(byX[j].y - a.y) < 0.8f) room = byX[j].x - a.x;
            for (int j = i - 1; j >= 0 && a.x - byX[j].x < room; j--)
                if (Math.abs(byX[j].y - a.y) < 0.8f) room = a.x - byX[j].x;
            // Room defaults to 3 with no neighbour in the row and never drops below 0.6, even for
            // quests that overlap.
            a.room = Math.max(0.6f, room);
        }
    }

    /** Apply a filter: light matching quests, dim the rest, carrying over into
     *  inlays. Animates, so the change reads rather than jumps. */
    public void filter(TreeFilter f, boolean dimDone) {
        if (filter == f && this.dimDone == dimDone) return;
        filter = f; this.dimDone = dimDone;
        for (Inlay in : inlays) in.graph.filter(f, dimDone);
        light(true);
    }

    public TreeFilter filter() { return filter; }

    private void light(boolean glide) {
        for (NodeView n : nodes) {
            float to = !filter.shows(n.status) ? 0f
                    : (dimDone && filter == TreeFilter.ALL && n.status == Rules.Status.COMPLETE ? 0.45f : 1f);
            if (glide) n.lit.set(to); else n.lit.snap(to);
        }
    }

    /**
     * Stagger the reveal by dependency depth, and within a depth from top to
     * bottom. The step per depth shrinks on deep chapters so the depth stagger
     * stays within {@link #ENTRANCE_MAX_MS}.
     */
    public void playEntrance() {
        // With deepest 0 every quest has depth 0, so the step is 0 and only the 0 to 40 ms row
        // offset staggers them; the check also avoids dividing by zero.
        int step = deepest <= 0 ? 0 : Math.min(ENTRANCE_STEP_MS, ENTRANCE_MAX_MS / deepest);
        // Kept at least 1 so a chapter one row tall does not divide by a zero or tiny height.
        float span = Math.max(1f, height());
        for (NodeView n : nodes) {
            n.appearIn(n.depth * step + Math.round(40f * (n.y - minY) / span));
        }
    }

    /** The same stagger for the quests inside the given rectangle; quests outside
     *  it appear at once. */
    public void playEntrance(float x0, float y0, float x1, float y1) {
        int first = Integer.MAX_VALUE, last = 0;
        for (NodeView n : nodes) {
            if (n.x < x0 || n.x > x1 || n.y < y0 || n.y > y1) continue;
            first = Math.min(first, n.depth);
            last = Math.max(last, n.depth);
        }
        // No quest falls inside the rectangle, so there is nothing to stagger and everything is
        // shown at once.
        if (first == Integer.MAX_VALUE) { settle(); return; }
        // Math.max(1, ...) keeps a rectangle holding a single depth from dividing by zero; depths
        // are counted from the shallowest one inside, so the stagger starts at 0 ms.
        int step = Math.min(ENTRANCE_STEP_MS, ENTRANCE_MAX_MS / Math.max(1, last - first));
        float span = Math.max(1f, y1 - y0);
        for (NodeView n : nodes) {
            // Quests outside the rectangle are off screen, so they skip the animation and are
            // already in place when scrolled to.
            if (n.x < x0 || n.x > x1 || n.y < y0 || n.y > y1) { n.appearNow(); continue; }
            n.appearIn((n.depth - first) * step + Math.round(40f * (n.y - y0) / span));
        }
    }

    /** Bring every node to its shown state at once. */
    public void settle() {
        for (NodeView n : nodes) n.appearNow();
    }

    // --- Inlays -------------------------------------------------------------

    public GraphModel folding(boolean on) {
        if (folding == on) return this;
        folding = on;
        if (!on) {
            for (Inlay in : inlays) in.owner.unfolded.snap(0f);
            inlays.clear();
        }
        refresh(false);
        return this;
    }

    public boolean folding() { return folding; }

    /** The open inlay owned by the given quest, searched through nested inlays
     *  too. */
    @Nullable public Inlay inlay(@Nullable String ownerKey) {
        if (ownerKey == null) return null;
        for (Inlay in : inlays) {
            if (in.owner.key.equals(ownerKey)) return in;
            Inlay inner = in.graph.inlay(ownerKey);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Open the chapter behind a quest as an inlay, at once or animated. Null when
     *  the quest cannot open one. */
    @Nullable
    public Inlay unfold(String ownerKey, boolean atOnce) {
        Inlay in = add(ownerKey);
        if (in == null) return null;
        if (atOnce) in.snapOpen(); else in.open();
        if (atOnce) in.owner.unfolded.snap(1f); else in.owner.unfolded.set(1f);
        refresh(false);
        return in;
    }

    /** Open at once the inlays of all the given owners, including owners that only
     *  appear inside inlays opened here. */
    public void unfoldAll(Collection<String> ownerKeys) {
        boolean any = false;
        // Repeat while something opens: an opened inlay may hold further owners.
        for (boolean more = true; more;) {
            more = false;
            for (String key : ownerKeys) {
                if (inlay(key) != null) continue;
                Inlay in = add(key);
                if (in == null) continue;
                in.snapOpen();
                in.owner.unfolded.snap(1f);
                more = true; any = true;
            }
        }
        if (any) refresh(false);
    }

    /** Close the inlay owned by the quest; false if none is open. */
    public boolean fold(String ownerKey, boolean atOnce) {
        Inlay in = inlay(ownerKey);
        if (in == null) return false;
        if (atOnce) {
            in.owner.unfolded.snap(0f);
            (in.owner.inlay == null ? this : in.owner.inlay.graph).inlays.remove(in);
            refresh(false);
        } else {
            in.owner.unfolded.set(0f);
            in.close();
            // It stays in the list until sweep() drops it once closed.
            lay();
        }
        return true;
    }

    @Nullable
    private Inlay add(String ownerKey) {
        NodeView o = node(ownerKey);
        QuestBook book = QuestsState.book();
        if (!folding || o == null || book == null || !o.visible || !o.folds) return null;
        GraphModel holder = o.inlay == null ? this : o.inlay.graph;
        for (Inlay in : holder.inlays) if (in.owner == o) return in;
        Chapter sub = book.chapter(o.quest.subtree);
        // A quest whose chapter is this same chapter would open itself, so it is refused.
        if (sub == null || sub.id.equals(this.chapter.id)) return null;

        // Refuse a chapter already open further up, and nesting past MAX_LEVEL.
        int level = 1;
        // level counts this inlay plus each inlay above its owner; the walk refuses a chapter
        // already open on that chain, which stops endless self nesting.
        for (Inlay up = o.inlay; up != null; up = up.owner.inlay, level++)
            if (up.chapter.id.equals(sub.id)) return null;
        if (level > MAX_LEVEL) return null;

        GraphModel tree = GraphModel.of(sub);
        Inlay in = new Inlay(o, sub, tree, level);
        tree.within = in;
        tree.folding = true;
        tree.filter = this.filter;
        tree.dimDone = this.dimDone;
        tree.showHidden = this.showHidden;
        // Mark the nested quests as inside this inlay and offset their depth
        // before the refresh.
        for (NodeView n : tree.all) { n.inlay = in; n.depth += in.base; }
        tree.refresh(false);

        // Keep the inlays ordered by their owners' positions.
        int at = 0;
        while (at < holder.inlays.size() && !below(holder.inlays.get(at).owner, o)) at++;
        holder.inlays.add(at, in);
        return in;
    }

    // Whether a's quest comes after b's, by row, then by column.
    private static boolean below(NodeView a, NodeView b) {
        return a.quest.y > b.quest.y
                || a.quest.y == b.quest.y && a.quest.x > b.quest.x;
    }

    // --- Nested animation ---------------------------------------------------

    public boolean animating() {
        for (Inlay in : inlays) if (in.moving() || in.graph.animating()) return true;
        return false;
    }

    /** Advance inlay animation on the root: drop closed inlays, re-arrange while
     *  plates move, and settle the layout once they stop. Returns true when an
     *  inlay was dropped and the model refreshed. */
    public boolean tick() {
        if (inlays.isEmpty() || within != null) return false;
        if (sweep()) { refresh(false); return true; }
        if (!animating()) {
            // When the animation stops, one full lay() replaces the in-between frame positions
            // with rest positions.
            if (moved) lay();
            return false;
        }
        // Lay out the current animation frame without touching rest positions.
        arrange(false);
        place(0, 0);
        moved = true;
        return false;
    }

    // Remove closed inlays at every level; true if any went.
    private boolean sweep() {
        boolean any = false;
        for (var it = inlays.iterator(); it.hasNext();) {
            Inlay in = it.next();
            if (in.gone()) { it.remove(); any = true; continue; }
            any |= in.graph.sweep();
        }
        return any;
    }

    /** Whether the layout was last settled with inlays present. */
    public boolean laid() { return laid; }

    /**
     * A quest's resting position: the one recorded by the last full layout when
     * inlays are present, else its current position.
     */
    public float restX(NodeView n) { return laid ? n.restX : n.x; }
    public float restY(NodeView n) { return laid ? n.restY : n.y; }

    /** A decoration's position: as in the chapter unless laid out around inlays. */
    public float decorationX(int i) {
        float[] at = decoX;
        // The root's own decorations stay at chapter positions until a layout around inlays has
        // moved them; a nested model always reads its laid positions once measured.
        return !laid && within == null || at == null || i >= at.length ? chapter.decorations.get(i).x : at[i];
    }

    public float decorationY(int i) {
        float[] at = decoY;
        return !laid && within == null || at == null || i >= at.length ? chapter.decorations.get(i).y : at[i];
    }

    /** A decoration's half-size in quest units, or negative when it has no box or
     *  has not been measured. */
    public float decorationHalfW(int i) {
        float[] hw = decoHalfW;
        return hw != null && i < hw.length ? hw[i] : -1f;
    }

    public float decorationHalfH(int i) {
        float[] hh = decoHalfH;
        return hh != null && i < hh.length ? hh[i] : -1f;
    }

    // Full layout around the inlays: records rest positions, then lays out the
    // current animation frame if one is running.
    private void lay() {
        measureAll();
        arrange(true);
        place(0, 0);
        box(true);
        // Rest positions are recorded from the fully open or closed layout before any animation
        // frame is laid over it.
        for (NodeView n : nodes) { n.restX = n.x; n.restY = n.y; }
        rest(inlays);
        rooms();
        laid = !inlays.isEmpty();
        moved = false;
        if (animating()) { arrange(false); place(0, 0); moved = true; }
    }

    /** Measure the decorations at every level. */
    private void measureAll() {
        measure();
        for (Inlay in : inlays) in.graph.measureAll();
    }

    private static void rest(List<Inlay> inlays) {
        for (Inlay in : inlays) {
            in.restX = in.x; in.restY = in.y; in.restW = in.w; in.restH = in.h;
            rest(in.graph.inlays);
        }
    }

    // Lays each inlay's plate out under its owner and pushes whatever stands below
    // the owner down to make room. With rest, plates count as fully open or closed;
    // otherwise as far as their animation has got.
    private void arrange(boolean rest) {
        // Every pass starts from the chapter positions, so pushes from an earlier pass never add
        // up.
        for (NodeView n : all) { n.x = n.quest.x; n.y = n.quest.y; }
        float[] dx = decoX, dy = decoY, hw = decoHalfW, hh = decoHalfH;
        int decos = dx == null || dy == null || hw == null || hh == null ? 0 : Math.min(dx.length, chapter.decorations.size());
        for (int i = 0; i < decos; i++) { dx[i] = chapter.decorations.get(i).x; dy[i] = chapter.decorations.get(i).y; }

        for (int k = 0; k < inlays.size(); k++) {
            Inlay in = inlays.get(k);
            GraphModel sub = in.graph;
            // The nested level is arranged first, because its width and height set this plate's
            // size.
            sub.arrange(rest); sub.box(rest);
            float p = rest ? (in.closing() ? 0f : 1f) : in.plate();
            NodeView o = in.owner;
            // The plate adds 0.5 of margin on each side and 0.75 at the top for a header.
            float w = sub.width() + 1.0f;
            float h = sub.height() + 1.0f + 0.75f;
            // Line the nested chapter's anchor up under its owner.
            in.dx = o.x - sub.anchor;
            float x0 = in.dx + sub.minX - 0.5f, x1 = x0 + w;
            float c0 = x0 - 0.3f, c1 = x1 + 0.3f;

            // The plate's top stands below everything at or above the owner in
            // its column, decorations included.
            float top = o.y + 0.5f * o.size + 0.3f;
            for (NodeView n : all) {
                if (n == o || !n.visible || n.y > o.y) continue;
                float half = 0.5f * n.size;
                if (n.x + half > c0 && n.x - half < c1) top = Math.max(top, n.y + half + 0.3f);
            }
            for (int i = 0; i < decos; i++) {
                if (hw[i] < 0f || dy[i] > o.y || !(dx[i] + hw[i] > c0) || !(dx[i] - hw[i] < c1)) continue;
                top = Math.max(top, dy[i] + hh[i] + 0.3f);
            }
            // ... and below the plates placed before it in that column.
            for (int e = 0; e < k; e++) {
                Inlay earlier = inlays.get(e);
                if (earlier.gx1 > c0 && earlier.gx0 < c1) top = Math.max(top, earlier.gy1 + 0.3f);
            }

            // Push down what stands below the owner in the column, by as much as
            // it overlaps the plate, scaled by how far the plate is open.
            float first = Float.MAX_VALUE;
            for (NodeView n : all) {
                if (!n.visible || n.y <= o.y) continue;
                float half = 0.5f * n.size;
                if (n.x + half > c0 && n.x - half < c1) first = Math.min(first, n.y - half);
            }
            for (int i = 0; i < decos; i++) {
                if (hw[i] < 0f || dy[i] <= o.y || !(dx[i] + hw[i] > c0) || !(dx[i] - hw[i] < c1)) continue;
                first = Math.min(first, dy[i] - hh[i]);
            }
            // need is how far the first thing below the owner must drop to clear the plate plus
            // 0.3. Example: top 3, h 4, first 5 gives 3 + 4 + 0.3 - 5 = 2.3.
            float need = first == Float.MAX_VALUE ? 0f : Math.max(0f, top + h + 0.3f - first);
            float shift = need * p;
            if (shift > 0f) {
                // Everything below the owner moves, not only what is in the column, so rows keep
                // their shape.
                for (NodeView n : all) if (n.y > o.y) n.y += shift;
                for (int i = 0; i < decos; i++) if (dy[i] > o.y) dy[i] += shift;
            }

            in.px = x0; in.py = top; in.w = w; in.h = h;
            in.dy = top + 0.75f + 0.5f - sub.minY;
            // The plate grows out of the owner's column.
            float inset = Math.min(0.6f, w / 2f);
            // The anchor is kept at least 0.6 in from each plate edge, or at the plate centre when
            // it is narrower than 1.2.
            in.anchorX = Mth.clamp(o.x, x0 + inset, x1 - inset);
            // At p 0 the plate is a line at the anchor; at p 1 it spans x0 to x1 and reaches h
            // below top.
            in.gx0 = Mth.lerp(p, in.anchorX, x0); in.gx1 = Mth.lerp(p, in.anchorX, x1);
            in.gy0 = top; in.gy1 = top + h * p;
        }
    }

    /** Move a level's quests, decorations and inlays by (ox, oy), the offset its
     *  parent passes down. */
    private void place(float ox, float oy) {
        if (ox != 0 || oy != 0) {
            for (NodeView n : all) { n.x += ox; n.y += oy; }
            float[] dx = decoX, dy = decoY;
            if (dx != null && dy != null) for (int i = 0; i < dx.length; i++) { dx[i] += ox; dy[i] += oy; }
        }
        for (Inlay in : inlays) {
            in.x = ox + in.px;
            in.y = oy + in.py;
            // Plate bounds were computed in this level's own coordinates, so the parent's offset
            // is added here.
            in.gx0 += ox; in.gx1 += ox; in.gy0 += oy; in.gy1 += oy;
            in.anchorX += ox;
            // The nested level gets both the parent's offset and the inlay's own shift under the
            // plate.
            in.graph.place(ox + in.dx, oy + in.dy);
        }
    }

    /** Links between quests of different levels, each given to the later-ordered
     *  of the inlays it joins. */
    private void cross() {
        if (inlays.isEmpty()) return;
        List<Inlay> order = new ArrayList<>();
        order(inlays, order);
        cross(this, 0, order);
        // order() numbers inlays from 1 in depth-first order, so the root level passes place 0.
        for (Inlay in : order) cross(in.graph, in.order, order);
    }

    private static void order(List<Inlay> inlays, List<Inlay> into) {
        for (Inlay in : inlays) {
            into.add(in);
            in.order = into.size();
            in.cross.clear();
            order(in.graph.inlays, into);
        }
    }

    private void cross(GraphModel tree, int place, List<Inlay> order) {
        for (int i = 0; i < tree.ownCount; i++) {
            NodeView to = tree.nodes.get(i);
            if (to.quest.hideLines) continue;
            for (String dep : to.entry.deps()) {
                // A dependency in the same chapter was linked by refresh(); only those from
                // another level are made here.
                if (tree.byKey.containsKey(dep)) continue; // drawn already
                NodeView from = shown(dep); // looked up across this model and its inlays
                if (from == null || from.quest.hideOutLines) continue;
                int other = from.inlay == null ? 0 : from.inlay.order;
                int later = Math.max(place, other);
                // A link with both ends in the root chapter has later 0 and is never added here;
                // otherwise it belongs to the later inlay in depth-first order.
                if (later > 0) order.get(later - 1).cross.add(new LinkView(from, to));
            }
        }
    }
}
