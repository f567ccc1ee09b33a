package dev.galvimex.slate.crafting.tree;

import com.google.gson.JsonObject;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * One stored tree. The full tree stays as JSON and is only parsed into a [TreeSession] once it is
 * asked for.
 *
 * <p>Edits land in the session and are folded back into [json] by [write].
 */
public final class TreeEntry {
    /** The store key. */
    public final String id;
    public boolean saved;
    public boolean pinned;
    public long lastUsed;

    @Nullable
    public JsonObject json;

    /** The open tree, if it is open. While it is, it is the single source of truth. */
    @Nullable
    TreeSession session;

    /** The generation [session] was loaded on; on a newer generation the full tree is read again. */
    private int readAt = -1;
    /** The [json] held no readable tree on the generation [readAt]. */
    private boolean unreadable;
    /** The session [changes] already folded into [json]. */
    int written = -1;
    int looked = -1;

    TreeEntry(String id) {
        this.id = id;
    }

    /**
     * The open session, or null if the tree could not be read. Re-reads the full tree only when the
     * BoM generation changed since it was last read.
     */
    @Nullable
    public TreeSession session() {
        // A session loaded on the current generation is returned as is, with no write and no
        // re-read.
        if (session != null && readAt == BoM.generation) return session;
        // Reading again must not throw away what was done since the last write.
        if (session != null) write();
        // With no JSON there is nothing to read, so the current session, possibly null, stays and
        // is marked current.
        if (json == null) {
            readAt = BoM.generation;
            return session;
        }
        // An unreadable tree is not read again within the same generation.
        if (unreadable && readAt == BoM.generation) return null;
        var old = session;
        // A fresh parse replaces the old session; edits it had were written just above, so they
        // are in json.
        session = TreeCodec.read(json);
        readAt = BoM.generation;
        unreadable = session == null;
        // A freshly read session has not been looked at yet.
        looked = -1;
        if (session != null) {
            // What was just read matches json, so the first write only happens after a new change.
            written = session.changes();
            // Keep the selection and fold mode of the session being replaced.
            if (old != null) {
                session.selected = old.selected;
                session.foldMode = old.foldMode;
                session.firstPoint = old.firstPoint;
            }
        }
        return session;
    }

    /** Brings [live] back into the store: it is not a copy, it is the tree. */
    void adopt(TreeSession live) {
        session = live;
        readAt = BoM.generation;
        unreadable = false;
        // Forces the next write to fold the live tree into [json].
        written = -1;
        looked = -1;
    }

    /** True if the tree could not be taken apart, so only the header can be shown. */
    public boolean unreadable() {
        // Reading the session may parse the JSON, so this is not a cheap check.
        return session() == null;
    }

    /**
     * Folds anything the open session changed back into [json]. Returns true if [json] was replaced.
     */
    boolean write() {
        var s = session;
        // Nothing to do when the session's change count is the one last folded in.
        if (s == null || written == s.changes()) return false;
        written = s.changes();
        var now = TreeCodec.write(s.tree, s.marks);
        // A tree that writes to null over an absent json changes nothing, so no replacement is
        // reported.
        if (now == null && json == null) return false;
        json = now;
        return true;
    }

    /** The icon, for the store. */
    @Nullable
    public EmiStack icon() {
        var s = session;
        // The first stack of the goal ingredient stands for the whole tree.
        if (s != null) return s.tree.goal.ingredient.getEmiStacks().get(0);
        return json == null ? null : TreeCodec.goal(json);
    }

    /** The tree's name, without taking it apart. */
    public class_2561 name() {
        var s = session;
        if (s != null) return s.displayName();
        var name = json == null ? null : json.get("name");
        // A blank stored name is ignored, and the goal's name is used instead.
        if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank()) {
            return class_2561.method_43470(name.getAsString());
        }
        var icon = icon();
        return icon != null ? icon.getName() : class_2561.method_43471("slate_crafting.tree.unknown");
    }

    /** True if the tree has anywhere to be written back to. */
    public boolean writable() {
        return json != null;
    }
}
