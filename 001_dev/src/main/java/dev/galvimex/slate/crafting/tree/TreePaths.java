package dev.galvimex.slate.crafting.tree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Root-to-node paths over the tree. A path is the keys from the goal down to a node, each preceded by
 * a separator, fused into one string, so "is this node here" and "where does this part live" are
 * plain string tests.
 */
public final class TreePaths {
    /** The joiner. Any occurrence inside a key is replaced by a space, so it never appears within one. */
    public static final char SEP = '\n';

    /** The root's path: the empty string, so every node keyed under it starts with {@link #SEP}. */
    public static final String GOAL = "";

    /** {@code parent}'s child under the recipe part keyed {@code key}. */
    public static String child(String parent, String key) {
        // Separators inside a key become spaces, so one key can never be read as two levels.
        return parent + SEP + key.replace(SEP, ' ');
    }

    /** The parent's path, or null for the goal. */
    @Nullable
    public static String parent(String path) {
        int cut = path.lastIndexOf(SEP);
        // The goal contains no separator, so only it has no parent.
        return cut < 0 ? null : path.substring(0, cut);
    }

    /** How many nodes tall this path sits: 0 for the goal itself. */
    public static int depth(String path) {
        int n = 0;
        for (int i = 0; i < path.length(); i++) if (path.charAt(i) == SEP) n++;
        return n;
    }

    /** The key this path edges in under, for showing part labels. */
    public static String last(String path) {
        // For the goal this yields the empty string.
        return path.substring(path.lastIndexOf(SEP) + 1);
    }

    /** {@code path} is {@code above} or something inside it. */
    public static boolean at(String above, String path) {
        // Equal lengths can only mean the same path; otherwise defer to "under", whose separator
        // test keeps "a" and "ab" from reading as ancestor and child.
        return path.length() == above.length() ? path.equals(above) : under(above, path);
    }

    /** {@code path} is something inside {@code above}. */
    public static boolean under(String above, String path) {
        // The separator check just past the ancestor comes before startsWith, so "a" is not taken
        // as an ancestor of "ab".
        return path.length() > above.length() && path.charAt(above.length()) == SEP && path.startsWith(above);
    }

    /** The deepest path both {@code a} and {@code b} sit under, or {@link #GOAL} when they share no key. */
    public static String common(String a, String b) {
        int at = 0;
        // The loop runs to i == n so a path that ends exactly where the other has a separator
        // still counts as shared.
        for (int i = 0, n = Math.min(a.length(), b.length()); i <= n; i++) {
            boolean aEnds = i == a.length() || a.charAt(i) == SEP;
            boolean bEnds = i == b.length() || b.charAt(i) == SEP;
            // Only positions where both paths end a key at once are shared ancestors; the last
            // such before a mismatch wins.
            if (aEnds && bEnds) at = i;
            if (i == n || a.charAt(i) != b.charAt(i)) break;
        }
        return a.substring(0, at);
    }

    /** Every key named on the way down, goal first. */
    public static List<String> keys(String path) {
        List<String> out = new ArrayList<>();
        // Starts at 1 to skip the leading separator; the goal's empty path yields no keys.
        for (int from = 1; from <= path.length(); ) {
            int to = path.indexOf(SEP, from);
            if (to < 0) to = path.length();
            out.add(path.substring(from, to));
            from = to + 1;
        }
        return out;
    }

    /** The path naming {@code keys} read from the goal down, the inverse of {@link #keys}. */
    public static String of(List<String> keys) {
        var b = new StringBuilder();
        for (String key : keys) b.append(SEP).append(key.replace(SEP, ' '));
        return b.toString();
    }

    private TreePaths() {}
}
