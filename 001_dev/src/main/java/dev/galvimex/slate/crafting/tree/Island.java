package dev.galvimex.slate.crafting.tree;

import java.util.List;

/**
 * A stretch of the tree between two ends. Its {@linkplain #top top} and {@linkplain #bottoms bottoms}
 * stay shown, while everything under the top that is not at one of the bottoms is hidden.
 */
public final class Island {
    public enum Relation { APART, INSIDE, AROUND, SAME, CROSSING }

    public final String a;
    public final String b;
    public boolean open;

    public Island(String first, String second) {
        // Ends are stored in sorted order, so swapping the constructor arguments gives the same
        // island, id and sameEnds result.
        boolean swap = first.compareTo(second) > 0;
        a = swap ? second : first;
        b = swap ? first : second;
    }

    /**
     * The common node of both ends: {@code a}, {@code b}, or the node they branch from.
     */
    public String top() {
        return TreePaths.common(a, b);
    }

    /**
     * The ends below {@link #top}: the other end when one end is the top itself, otherwise both ends.
     */
    public List<String> bottoms() {
        String top = top();
        // When one end is an ancestor of the other, only the lower end is a bottom.
        if (a.equals(top)) return List.of(b);
        if (b.equals(top)) return List.of(a);
        return List.of(a, b);
    }

    /** Whether {@code path} is hidden by this island. */
    public boolean hides(String path) {
        return hides(top(), bottoms(), path);
    }

    /**
     * A path is hidden when it lies under {@code top} and is not at any of the {@code bottoms}.
     */
    static boolean hides(String top, List<String> bottoms, String path) {
        // The hidden set is the subtree of top minus the subtrees of the bottoms, assuming at also
        // matches descendants of an end.
        if (!TreePaths.under(top, path)) return false;
        for (String b : bottoms) if (TreePaths.at(b, path)) return false;
        return true;
    }

    /** A key identifying this island by its two ends. */
    public String id() {
        // Newlines separate the parts so ends containing ordinary characters cannot run together
        // into another island's key.
        return "island\n" + a + "\n\n" + b;
    }

    public boolean sameEnds(Island other) {
        return a.equals(other.a) && b.equals(other.b);
    }

    /**
     * How this island's span relates to the span of {@code other}.
     */
    public Relation to(Island other) {
        String hereTop = top();
        String thereTop = other.top();
        List<String> here = bottoms();
        List<String> there = other.bottoms();
        // With equal tops, containment is decided by the bottoms alone: each side checks whether
        // its ends fall at the other's ends.
        if (hereTop.equals(thereTop)) {
            boolean thereInHere = covers(there, here, thereTop);
            boolean hereInThere = covers(here, there, hereTop);
            return thereInHere && hereInThere ? Relation.SAME
                    : hereInThere ? Relation.INSIDE : thereInHere ? Relation.AROUND : Relation.CROSSING;
        }
        if (TreePaths.under(hereTop, thereTop)) {
            // This top lies under the other top: the other island surrounds this one only if its
            // span reaches here, otherwise sitting at a bottom means they merely touch.
            return above(hereTop, here, thereTop, there) ? Relation.AROUND : apart(here, thereTop) ? Relation.APART : Relation.CROSSING;
        }
        if (TreePaths.under(thereTop, hereTop)) {
            return above(thereTop, there, hereTop, here) ? Relation.INSIDE : apart(there, hereTop) ? Relation.APART : Relation.CROSSING;
        }
        // Neither top is under the other, so the spans lie in separate branches.
        return Relation.APART;
    }

    // Whether b is at one of the ends in a.
    private static boolean apart(List<String> a, String b) {
        for (String end : a) if (TreePaths.at(end, b)) return true;
        return false;
    }

    // Whether the lower island lies within the upper one's span.
    private static boolean above(String a, List<String> endsA, String b, List<String> endsB) {
        return !apart(endsA, b) && covers(endsB, endsA, b);
    }

    // Whether every one of {@code ends} lying under {@code j} is at one of {@code i}.
    private static boolean covers(List<String> i, List<String> ends, String j) {
        for (String e : ends) {
            if (!TreePaths.under(j, e)) continue;
            boolean has = false;
            for (String end : i) if (TreePaths.at(end, e)) { has = true; break; }
            if (!has) return false;
        }
        return true;
    }
}
