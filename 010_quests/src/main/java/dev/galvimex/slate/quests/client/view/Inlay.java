package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.model.Chapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A chapter opened in place under the quest that leads to it: a plate holding a
 * nested {@link GraphModel}. The plate opens and closes over a short animation;
 * its quests rise in by depth as it opens, and its lines grow after them.
 * Positions are in tree units and are set by the owning model's layout.
 */
public final class Inlay {

    /** How long the plate takes to open or close, in ms. */
    private static final int OPEN_MS = 360;
    /** Of the opening, the share each depth step waits before its quests rise. */
    private static final float STEP = 0.12f;
    /** The deepest step staggered; deeper quests rise with it. */
    private static final int STEPS = 4;

    public final NodeView owner;
    public final Chapter chapter;
    public final GraphModel graph;
    public final Component title;

    /** Depth added to the nested quests: one below the owner. */
    public final int base;

    /** Nesting level, 1 for an inlay in the shown chapter. */
    public final int level;

    /** Place in the root's depth-first order, from 1; set by the root's layout. */
    public int order;

    /** The plate's fill as last drawn, 0 before it is drawn. */
    public int ground;

    /** Lines from the owner to the nested chapter's first quests, and from
     *  quests at other levels into this one. */
    public final List<LinkView> stems = new ArrayList<>();
    public final List<LinkView> cross = new ArrayList<>();

    /** Per stem: whether it comes in from above. */
    public boolean[] fromAbove = new boolean[0];

    /** The view the plate was last drawn with. */
    @Nullable public QuestPainter.View view;

    /** The plate: top left and size as placed. */
    public float x, y, w, h;
    /** The plate's top left in its own level's coordinates. */
    public float px, py;
    /** The offset from the nested chapter's positions to its place under the plate. */
    public float dx, dy;
    /** The plate's bounds as far as it has grown. */
    public float gx0, gx1, gy0, gy1;
    /** Where the plate hangs from, under its owner. */
    public float anchorX;
    /** The plate as laid out at rest, fully open. */
    public float restX, restY, restW, restH;

    private final Anim plate = new Anim(0f, OPEN_MS, Ease.OUT_CUBIC);
    private boolean closing;

    public Inlay(NodeView owner, Chapter chapter, GraphModel graph, int level) {
        this.owner = owner;
        this.chapter = chapter;
        this.graph = graph;
        this.level = level;
        this.base = owner.depth + 1;
        this.title = QuestText.title(chapter);
    }

    /** Start opening. */
    public void open() {
        closing = false;
        plate.set(1f);
    }

    /** Start closing; the plate is {@link #gone} once shut. */
    public void close() {
        closing = true;
        plate.set(0f);
    }

    /** Open at once. */
    public void snapOpen() {
        closing = false;
        plate.snap(1f);
    }

    public boolean closing() { return closing; }

    /** Closed all the way, ready to be dropped. */
    public boolean gone() { return closing && plate.get() <= 0f; }

    /** The plate is still opening or closing. */
    public boolean moving() { return plate.isAnimating(); }

    /** How far the plate is open, 0 to 1. */
    public float plate() { return plate.get(); }

    /** How visible the plate is: it shows soon after it starts opening and fades as it shuts. */
    public float shown() { return closing ? plate.get() : Math.min(1f, plate.get() * 3f); }

    /** {@link #shown} with the plates it stands in. */
    public float outer() {
        float s = shown();
        return owner.inlay == null ? s : Math.min(s, owner.inlay.outer());
    }

    /** The title and decorations fade in over the last part of the opening. */
    public float words() { return Mth.clamp((plate.get() - 0.6f) / 0.4f, 0f, 1f); }

    /** A quest's depth inside this plate, 0 for its first quests. */
    public int depthOf(NodeView n) { return Math.max(0, n.depth - base); }

    /** How far the lines that end at the given depth have grown: after the quests of that depth rose. */
    public float drawn(int depth) {
        float p = plate.get();
        if (closing) return p;
        float start = STEP * Math.min(depth, STEPS) + 0.3f;
        return Mth.clamp((p - start) / (1f - start), 0f, 1f);
    }

    /** How present a quest of this plate is: rising in by its depth as the plate opens. */
    public float presence(NodeView n) {
        float p = plate.get();
        float risen = closing ? p : Mth.clamp((p - STEP * Math.min(depthOf(n), STEPS)) / (1f - STEP * STEPS), 0f, 1f);
        return owner.inlay == null ? risen : Math.min(risen, owner.inlay.outer());
    }
}
