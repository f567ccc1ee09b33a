package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.model.Chapter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A miniature of a quest's subtree, shown on a plate beside the quest and
 * drawn through the tree's own {@link QuestPainter} at the scale that fits.
 *
 * <h3>The grow is the drawing</h3>
 * Opening grows the plate, then the links trace themselves depth by depth,
 * then the nodes pop in behind them. Closing runs the same timeline in
 * reverse. One {@link Anim} advances a single timeline and every layer
 * samples it.
 */
public final class SubtreePreview {

    /** The margin between the plate's edge and the drawing inside it. */
    public static final int PAD = 8;
    /** Room above the drawing for the title. */
    public static final int HEAD = 24;
    /** Room below the drawing. */
    public static final int FOOT = 13;
    /** The clearance kept between the plate and the quest it appends to. */
    public static final int GAP = 10;

    /** The narrowest a plate ever gets. */
    private static final int MIN_W = 132;

    // --- The grow, in milliseconds -------------------------------------------

    private static final int PLATE_MS = 230;
    /**
     * The delay before the first depth starts to grow, counted after the plate.
     */
    private static final int FIRST_MS = 130;
    /**
     * How far apart consecutive depths start. Depths beyond 9 share the start time of depth 9.
     */
    private static final int STEP_MS = 75;
    /** A node's own eased pop, on top of the link that carried it in. */
    private static final int RISE_MS = 240;
    /** Closing is quicker than opening. */
    private static final int FOLD_MS = 170;

    public final NodeView owner;
    public final Chapter chapter;
    /** The subtree's graph. */
    public final GraphModel graph;
    public final Component title;
    /** Required quests done in this subtree, out of {@link #total}. */
    public final int done;
    public final int total;

    /** One clock, 0 to 1, for the open AND the close: every layer reads it. */
    private final Anim time = new Anim(0f, 600, Ease.LINEAR);
    /**
     * The length of the whole open in milliseconds. It converts the 0 to 1 clock into milliseconds
     * for every layer.
     */
    private final int totalMs;

    private boolean closing;

    private int x, y, w, h;
    private float ownerX, ownerY, ownerR;
    /** +1 when the plate sits right of its quest, -1 left, 0 until first laid out. */
    private int side;
    /** The mini's scale, as a multiple of the full view's. */
    private float scale = 0.5f;

    public SubtreePreview(NodeView owner, Chapter subtree) {
        this.owner = owner;
        this.chapter = subtree;
        this.graph = GraphModel.of(subtree);
        this.title = QuestText.title(subtree);
        // Optional quests are left out of both counts, so the tally covers required quests only.
        int d = 0, t = 0;
        for (NodeView n : graph.all) {
            if (n.quest.optional) continue;
            t++;
            if (n.done()) d++;
        }
        this.done = d;
        this.total = t;

        // Long enough for the deepest (capped) level to finish rising.
        this.totalMs = PLATE_MS + FIRST_MS + Math.min(graph.deepest, 9) * STEP_MS
                + RISE_MS;
        // The duration must be set before the clock is aimed at 1, so the open runs over totalMs
        // rather than the 600 ms default.
        this.time.duration(totalMs);
        this.time.set(1f);
    }

    /** @return the side with more room beside the owner: +1 right, -1 left */
    public static int preferredSide(float ownerX, int roomLeft, int roomRight) {
        // Ties go right. The owner's distance to each edge is compared, not the plate's width.
        return roomRight - ownerX >= ownerX - roomLeft ? 1 : -1;
    }

    /** Begin folding away. The same clock runs the other way. */
    public void close() {
        // A second close is ignored, so the fold is not restarted from its current point.
        if (closing) return;
        closing = true;
        // The fold runs over FOLD_MS from wherever the clock stands, so a half-open plate folds
        // back from half-open.
        time.set(0f, FOLD_MS);
    }

    /** True once the close has run its course and the mini can be dropped. */
    public boolean gone() {
        // Only a closing plate can be gone. A fresh plate whose clock still reads 0 is not gone.
        return closing && time.get() <= 0.005f;
    }

    public boolean closing() {
        return closing;
    }

    /** The whole show's progress, 0 to 1. */
    public float open() {
        return time.get();
    }

    /** The plate's full box, as last laid out. */
    public Rect box() {
        return new Rect(x, y, w, h);
    }

    /** +1 when the plate opens to the right of its quest, -1 left. Stable
        for the plate's whole life once decided. */
    public int side() {
        return side;
    }

    /** The owner's on-screen position, as passed to the last render. */
    public float ownerX() {
        return ownerX;
    }

    public float ownerY() {
        return ownerY;
    }

    public float ownerRadius() {
        return ownerR;
    }

    /**
     * The shared clock in milliseconds. Every layer's own window is cut out of this value.
     */
    private float ms() {
        return time.get() * totalMs;
    }

    /** The plate's own grow, 0 to 1, eased. */
    public float plate() {
        return Ease.OUT_CUBIC.apply(Mth.clamp(ms() / PLATE_MS, 0f, 1f));
    }

    /** The moment, on the clock, the grow reaches a depth. */
    private float turn(int depth) {
        // The start time for each depth grows by STEP_MS per level, and depths above 9 all start
        // at the same time as depth 9.
        return 291f + Math.min(depth, 9) * STEP_MS;
    }

    /** A node's rise at the given depth, 0 to 1. */
    public float risen(int depth) {
        // Each depth rises over RISE_MS from its turn. Before the turn it reads 0, and after the
        // turn plus RISE_MS it reads 1.
        return Mth.clamp((ms() - turn(depth)) / RISE_MS, 0f, 1f);
    }

    /** A link's trace, running one step ahead of the node it leads to. */
    public float drawn(int depth) {
        // Because STEP_MS is added back, the link finishes tracing exactly when its target's rise
        // begins.
        return Mth.clamp((ms() - turn(depth) + STEP_MS) / (float) STEP_MS, 0f, 1f);
    }

    /** The words' fade-in, 0 to 1. */
    public float words() {
        // The text fades in over the 160 ms starting at 115 ms on the clock.
        return Mth.clamp((ms() - 115f) / 160f, 0f, 1f);
    }

    /** Lay the plate out beside its owner and draw it with the subtree inside.
        @param ownerX        the owner's on-screen x; with its radius, the
        plate keeps that much space beside the quest
        @param roomLeft      the left edge the plate may not cross */
    public void render(GuiGraphics g, QuestPainter painter, QuestPainter.View view,
            float ownerX, float ownerY, float ownerRadius, int roomLeft, int roomRight) {
        // An empty subtree draws nothing, and the layout fields keep their previous values.
        if (graph.isEmpty()) return;
        Rect area = view.area();
        this.ownerX = ownerX;
        this.ownerY = ownerY;
        this.ownerR = ownerRadius;
        // Decided once, so the plate does not flip sides while it grows or closes.
        if (side == 0) side = preferredSide(ownerX, roomLeft, roomRight);

        // --- Geometry ---------------------------------------------------------
        float gw = graph.questWidth() + 1.2f;
        // Both extents get 1.2 extra quest units, so nodes at the edges keep some margin.
        float gh = graph.questHeight() + 1.2f;

        // The space from the quest's clearance to the edge of the room, minus a 4 px inset.
        float room = side > 0
                ? roomRight - 4 - (ownerX + ownerRadius + GAP)
                : (ownerX - ownerRadius - GAP) - (roomLeft + 4);
        // The width is at least MIN_W and at most 55% of the room, but never below MIN_W even when
        // the room is narrower.
        float maxW = Mth.clamp(room, MIN_W, Math.max(MIN_W, (roomRight - roomLeft) * 0.55f));
        float maxH = area.h() * 0.7f;
        // The scale is whichever of width or height is tighter, bounded to 0.2 to 0.8 of the full
        // view. It can therefore overflow maxW or maxH at the floor.
        scale = Mth.clamp(Math.min(
                (maxW - PAD * 2f) / (gw * painter.unit()),
                (maxH - PAD * 2f - HEAD - FOOT) / (gh * painter.unit())),
                0.2f, 0.8f);

        float unit = painter.unit() * scale;
        this.w = Math.max(Math.round(gw * unit) + PAD * 2, MIN_W);
        this.h = Math.round(gh * unit) + PAD * 2 + HEAD + FOOT;

        this.x = side > 0 ? Math.round(ownerX + ownerRadius + GAP)
                : Math.round(ownerX - ownerRadius - GAP - w);
        // The plate is kept 4 px inside the room. When the plate is wider than the room, it pins
        // to the left edge.
        this.x = Mth.clamp(this.x, roomLeft + 4, Math.max(roomLeft + 4, roomRight - 4 - w));
        // Centred near the quest, kept inside the visible area.
        this.y = Mth.clamp(Math.round(ownerY - h * 0.42f),
                area.y() + 4, Math.max(area.y() + 4, area.bottom() - 4 - h));

        // Layout is stored before this early exit, so box() and side() stay current even while the
        // plate is invisible.
        float p = plate();
        if (p <= 0.01f) return;

        // The plate grows out from the edge nearest the quest.
        float ax = side > 0 ? x : x + w;
        // The grow anchor follows the quest vertically but stays 6 px inside the plate.
        float ay = Mth.clamp(ownerY, this.y + 6f, this.y + h - 6f);

        // --- The plate: an unfurling rectangle --------------------------------
        int pw = Math.max(4, Math.round(w * p)), ph = Math.max(4, Math.round(h * p));
        int px = side > 0 ? Math.round(ax) : Math.round(ax - pw);
        // The top edge slides from just above the anchor up to the final y as the plate grows.
        int py = Math.round(Mth.lerp(p, ay - 2f, this.y));
        QuestPainter.View inner = view.of(chapter);
        painter.previewPlate(g, inner, this, px, py, pw, ph, p);

        // The subtree is drawn only once the plate is more than half grown, which keeps it out of
        // a sliver-sized clip.
        if (p < 0.55f) return;
        // --- The subtree, clipped to the growing plate ------------------------
        g.enableScissor(px + 1, py + 1, px + pw - 1, py + ph - 1);
        try {
            // The subtree's centre is mapped to the centre of the area between the title and the
            // footer.
            float cx = (graph.questMinX + graph.questMaxX) / 2f;
            float cy = (graph.questMinY + graph.questMaxY) / 2f;
            float ox = this.x + w / 2f, oy = this.y + HEAD + (h - HEAD - FOOT) / 2f;
            float r = painter.radius();

            for (LinkView l : graph.links) {
                float grown = drawn(l.to().depth);
                if (grown <= 0.01f) continue;
                float x1 = ox + (l.from().x - cx) * unit, y1 = oy + (l.from().y - cy) * unit;
                float x2 = ox + (l.to().x - cx) * unit, y2 = oy + (l.to().y - cy) * unit;
                // Pulled in past both nodes' circles.
                float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
                // Links shorter than 1 px are skipped, which also keeps the division below away
                // from zero.
                if (len < 1f) continue;
                // Each end is trimmed by its node's scaled radius as a fraction of the length.
                // Each trim is capped at 45%, so the two ends never cross.
                float a = Math.min(0.45f, r * scale * l.from().size / len);
                float b = Math.min(0.45f, r * scale * l.to().size / len);
                painter.link(g, inner, l,
                        Mth.lerp(a, x1, x2), Mth.lerp(a, y1, y2),
                        Mth.lerp(1f - b, x1, x2), Mth.lerp(1f - b, y1, y2),
                        scale, Math.min(1f, grown * 2f), grown);
            }

            painter.beginNodes(g, inner);
            for (NodeView n : graph.nodes) {
                float in = risen(n.depth);
                if (in <= 0.01f) continue;
                // Closing follows the clock directly, without the overshoot.
                float pop = closing ? in : Ease.OUT_BACK.apply(in);
                painter.node(g, inner, n,
                        ox + (n.x - cx) * unit, oy + (n.y - cy) * unit,
                        scale * n.size * pop, Math.min(1f, in * 1.8f));
            }
            painter.endNodes(g, inner);
        } finally {
            // The scissor is always popped, even if painting throws, so later drawing is not
            // clipped.
            g.disableScissor();
        }
    }
}
