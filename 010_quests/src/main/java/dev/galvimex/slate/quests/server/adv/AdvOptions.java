package dev.galvimex.slate.quests.server.adv;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * How advancement trees become quests. Every text field has a fixed set of answers,
 * which {@link #sanitize()} enforces.
 *
 * <p>The same options can be written by hand as {@code name=value} words, see {@link #word(String)}.
 */
public final class AdvOptions {
    public static final String TRANSLATE = "translate";
    public static final String ADVANCEMENT = "advancement";
    public static final String TREE = "tree";
    public static final String FREE = "free";
    public static final String QUEST = "quest";
    public static final String REPLACE = "replace";
    public static final String MERGE = "merge";
    public static final String COPY = "copy";

    /** translate (default) or advancement: how criteria become tasks. */
    public String tasks = TRANSLATE;
    /** tree (default) or free: place quests by the advancement tree, or freely. */
    public String order = TREE;
    /** quest (default) or advancement. */
    public String kind = QUEST;
    /** rewards=true also converts the rewards. */
    public boolean rewards = false;
    /** true by default; {@code names=words} or {@code names=text} turns it off. */
    public boolean keys = true;
    /** the gap between levels, as the editor draws it. */
    public float spacing = 1.5f;
    /** the chapter group the trees go into; empty for none. Shared by one batch. */
    public String group = "";
    /** the group's displayed name, only used when it is being created. */
    public String groupTitle = "";
    /** what converting onto a chapter that already stands does: merge (default), replace or copy. */
    public String exists = MERGE;
    /** the chapter id and title chosen for each tree, by its root. Empty means the self-name. */
    public Map<String, Name> names = new LinkedHashMap<>();

    public static final class Name {
        public String id = "";
        public String title = "";
        public Name() {}
        public Name(String id, String title) { this.id = id; this.title = title; }
    }

    public boolean translate() { return !ADVANCEMENT.equals(tasks); }
    public boolean free() { return FREE.equals(order); }
    public boolean advancementKind() { return ADVANCEMENT.equals(kind); }

    /** Whatever the wire or a hand delivered, this is one of the allowed shapes. */
    public AdvOptions sanitize() {
        tasks = one(tasks, TRANSLATE, ADVANCEMENT);
        order = one(order, TREE, FREE);
        kind = one(kind, QUEST, ADVANCEMENT);
        exists = one(exists, MERGE, REPLACE, COPY);
        // NaN and infinity would survive rounding and clamping, so they are reset to the default
        // first.
        if (!Float.isFinite(spacing)) spacing = 1.5f;
        // Spacing is kept in quarter steps between 1 and 3.
        spacing = Math.max(1f, Math.min(3.0f, Math.round(spacing * 4) / 4f));
        group = group == null ? "" : group.trim();
        groupTitle = groupTitle == null ? "" : groupTitle.trim();
        if (groupTitle.length() > 128) groupTitle = groupTitle.substring(0, 128);
        if (names == null) names = new LinkedHashMap<>();
        // A null entry comes from JSON such as "root": null, and would break the loop that
        // follows.
        names.values().removeIf(n -> n == null);
        for (Name n : names.values()) {
            n.id = n.id == null ? "" : n.id.trim();
            n.title = n.title == null ? "" : n.title.trim();
            if (n.title.length() > 256) n.title = n.title.substring(0, 256);
        }
        return this;
    }

    private static String one(String v, String... allowed) {
        v = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        for (String a : allowed) if (a.equals(v)) return a;
        // Anything unknown, empty or null falls back to the first allowed value, which is the
        // default.
        return allowed[0];
    }

    /**
     * One hand-written word, {@code name=value}. Returns false for a name or value that
     * is not understood.
     */
    public boolean word(String w) {
        int eq = w.indexOf('=');
        // An empty name, as in "=x", is refused together with a word that has no '='.
        if (eq <= 0) return false;
        String key = w.substring(0, eq).trim().toLowerCase(Locale.ROOT);
        String val = w.substring(eq + 1).trim();
        switch (key) {
            // These values are taken as written; sanitize decides later whether they are allowed,
            // so the word is still counted as understood.
            case "tasks": tasks = val; break;
            case "order": order = val; break;
            case "kind": kind = val; break;
            case "rewards":
                if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("on") || val.equalsIgnoreCase("yes")) rewards = true;
                else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off") || val.equalsIgnoreCase("no")) rewards = false;
                else return false;
                break;
            // Every value other than words or text turns keys back on, so this word is never
            // refused.
            case "names": keys = !(val.equalsIgnoreCase("words") || val.equalsIgnoreCase("text")); break;
            case "spacing":
                try { spacing = Float.parseFloat(val); } catch (NumberFormatException ex) { return false; }
                break;
            case "group": group = val; break;
            case "exists": exists = val; break;
            default: return false;
        }
        return true;
    }

    /** The words the line understands: the defaults, and the alternatives. */
    public static final String[] WORDS = {
            "tasks=translate", "tasks=advancement",
            "order=tree", "order=free",
            "kind=quest", "kind=advancement",
            "rewards=true", "names=words",
            "spacing=1", "spacing=2",
            "exists=replace", "exists=merge", "exists=copy", "group="
    };
}
