package dev.galvimex.slate.crafting.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Places a forest of nodes. Every node keeps its parent directly above it, and two subtrees never
 * overlap: sibling subtrees slide until their bounding profiles just touch.
 */
final class GraphLayout {
    final float[] x;
    final int[] y;
    // Horizontal extent covered by all nodes.
    final float minX;
    final float maxX;
    final int maxY;

    private GraphLayout(float[] x, int[] y, float minX, float maxX, int maxY) {
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * @param parent parent index per node, -1 for roots
     * @param width  node width in pixels
     * @param depth  level per node
     * @param height node height in pixels
     * @param gap    breathing room kept clear between two facing subtrees
     * @param levelGap vertical gap between one level and the next
     */
    static GraphLayout of(int[] parent, int[] width, int[] height, int[] depth, float gap, int levelGap) {
        int n = parent.length;
        if (n == 0) return new GraphLayout(new float[0], new int[0], 0, 0, 0);

        // Grown bottom-up; children always come after their parent in discovery order.
        List<List<Integer>> children = new ArrayList<>();
        for (int i = 0; i < n; i++) children.add(new ArrayList<>());
        for (int i = 0; i < n; i++) if (parent[i] >= 0) children.get(parent[i]).add(i);

        // A subtree keeps its root at horizontal zero; its profile holds one entry per level relative
        // to the root, the left and right edges measured from the root's centre.
        float[] rel = new float[n];
        float[][] left = new float[n][];
        float[][] right = new float[n][];
        // Bottom-up pass: requires every child index to be greater than its parent's, so a child's
        // profile is finished before its parent reads it.
        for (int v = n - 1; v >= 0; v--) {
            float half = width[v] / 2f;
            List<Integer> kids = children.get(v);
            if (kids.isEmpty()) {
                left[v] = new float[]{-half};
                // Right edge is width minus half so odd widths stay exact: width 7 gives -3.5 and
                // 3.5.
                right[v] = new float[]{width[v] - half};
                continue;
            }
            float[] l = null, r = null;
            float lastOffset = 0;
            for (int c : kids) {
                float off = 0;
                if (l == null) {
                    l = left[c].clone();
                    r = right[c].clone();
                } else {
                    // Smallest shift that keeps this child's left edge at least gap past the
                    // accumulated right edge on every shared level; e.g. r 10, gap 4, left -6
                    // gives 20.
                    off = -Float.MAX_VALUE;
                    int common = Math.min(r.length, left[c].length);
                    // Offsets are relative to the first child, so later children only ever move
                    // right of it.
                    for (int d = 0; d < common; d++) off = Math.max(off, r[d] + gap - left[c][d]);
                    if (r.length < left[c].length) {
                        // Levels below the accumulated profile come from this child alone.
                        int old = l.length;
                        l = Arrays.copyOf(l, left[c].length);
                        r = Arrays.copyOf(r, left[c].length);
                        for (int d = old; d < l.length; d++) {
                            l[d] = left[c][d] + off;
                            r[d] = right[c][d] + off;
                        }
                    }
                    // Only shared levels merge; levels deeper than this child keep the accumulated
                    // edges unchanged.
                    for (int d = 0; d < common; d++) {
                        l[d] = Math.min(l[d], left[c][d] + off);
                        r[d] = Math.max(r[d], right[c][d] + off);
                    }
                }
                rel[c] = off;
                lastOffset = off;
                // Children's arrays die here instead of living all the way up to the roots.
                left[c] = null;
                right[c] = null;
            }
            // Centre the parent over its children.
            float centre = lastOffset / 2;
            for (int c : kids) rel[c] -= centre;
            // Level 0 of the new profile is the parent itself; children's levels shift down by
            // one.
            float[] nl = new float[l.length + 1];
            float[] nr = new float[r.length + 1];
            nl[0] = -half;
            nr[0] = width[v] - half;
            for (int d = 0; d < l.length; d++) {
                nl[d + 1] = l[d] - centre;
                nr[d + 1] = r[d] - centre;
            }
            left[v] = nl;
            right[v] = nr;
        }

        float[] x = new float[n];
        // Relies on parents having lower indices, so x of the parent is already set; each root
        // slides right of the roots before it, the same way sibling subtrees do.
        float[] forest = new float[0];
        for (int i = 0; i < n; i++) {
            if (parent[i] >= 0) {
                x[i] = x[parent[i]] + rel[i];
                continue;
            }
            float off = forest.length == 0 ? 0 : -Float.MAX_VALUE;
            for (int d = 0; d < Math.min(forest.length, left[i].length); d++)
                off = Math.max(off, forest[d] + gap - left[i][d]);
            x[i] = off;
            int old = forest.length;
            if (old < right[i].length) forest = Arrays.copyOf(forest, right[i].length);
            for (int d = 0; d < right[i].length; d++)
                forest[d] = d < old ? Math.max(forest[d], right[i][d] + off) : right[i][d] + off;
        }

        // Each level is as tall as its own tallest node; a tall node grows only its own level
        // instead of forcing the whole graph taller.
        int maxDepth = 0;
        for (int i = 0; i < n; i++) maxDepth = Math.max(maxDepth, depth[i]);
        int[] levelHeight = new int[maxDepth + 1];
        for (int i = 0; i < n; i++) levelHeight[depth[i]] = Math.max(levelHeight[depth[i]], height[i]);
        int[] levelTop = new int[maxDepth + 1];
        // Level tops accumulate: heights 20 and 30 with levelGap 8 put level 2 at 20+8+30+8 = 66.
        for (int d = 1; d <= maxDepth; d++) levelTop[d] = levelTop[d - 1] + levelHeight[d - 1] + levelGap;

        int[] y = new int[n];
        // Start values are replaced by the first node, since n is at least one here.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        int maxY = 0;
        for (int i = 0; i < n; i++) {
            y[i] = levelTop[depth[i]];
            minX = Math.min(minX, x[i] - width[i] / 2f);
            maxX = Math.max(maxX, x[i] + width[i] - width[i] / 2f);
            maxY = Math.max(maxY, y[i] + height[i]);
        }
        return new GraphLayout(x, y, minX, maxX, maxY);
    }
}
