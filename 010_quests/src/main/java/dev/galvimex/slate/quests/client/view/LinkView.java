package dev.galvimex.slate.quests.client.view;

/**
 * A line on the map from a dependency to the quest that needs it. Its state is
 * read from its two ends each time it is drawn.
 */
public final class LinkView {

    private final NodeView from;
    private final NodeView to;
    private final float seed;

    public LinkView(NodeView from, NodeView to) {
        this.from = from;
        this.to = to;
        // A fixed phase per link, from its ends' keys, so flowing dashes do not march in step.
        int h = (from.key + ">" + to.key).hashCode() * 0x9E3779B1;
        this.seed = ((h >>> 8) & 0xFFFF) / 65536f;
    }

    public NodeView from() { return from; }

    public NodeView to() { return to; }

    /** The dependency is done. */
    public boolean satisfied() { return from.done(); }

    /** Both ends are done. */
    public boolean complete() { return from.done() && to.done(); }

    /** Done leads to open: the way on from here. */
    public boolean leading() { return from.done() && to.status.open(); }

    /** How lit the line is: the dimmer of its ends. */
    public float lit() { return Math.min(from.lit.get(), to.lit.get()); }

    /** How hovered the line is: the more hovered of its ends. */
    public float hover() { return Math.max(from.hover.get(), to.hover.get()); }

    /** A fixed value in [0, 1) for this link. */
    public float seed() { return seed; }
}
