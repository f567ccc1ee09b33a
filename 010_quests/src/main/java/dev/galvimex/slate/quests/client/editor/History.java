package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Clock;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * Undo and redo, kept about the draft JSON. Every edit that changes the book is one
 * step back.
 *
 * <p>Small edits gather into a run: retyped characters are one undo together. A pause
 * or a different kind of edit starts a new step. A new edit clears the redo stack, so
 * the steps that had been undone are forgotten.</p>
 */
final class History {

    /**
     * Caps the undo stack by step count; the oldest steps fall off the bottom first.
     */
    private static final int LIMIT = 120;

    /**
     * A second cap on the total characters held across all undo steps, so large books keep fewer
     * steps.
     */
    private static final long LIMIT_CHARS = 24_000_000L;

    /**
     * The character cap never trims below this many steps, so a very large book can still be
     * undone a few times.
     */
    private static final int LEAST = 6;

    private static final int RUN_MS = 900;

    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();

    @Nullable
    private String runOf;
    private long runAtMs;

    /**
     * A change was made. {@code before} is the draft up to this change; {@code kind}
     * names what kind of change, so that similar changes run together.
     */
    void record(String before, @Nullable String kind) {
        long now = Clock.nowMs();
        // A run continues only for the same non-null kind within RUN_MS of the last edit, and only
        // when there is a step to fold into. A null kind never joins a run. Example: two edits of
        // one kind 400 ms apart are one step; at 900 ms or more they are two.
        boolean run = kind != null && kind.equals(this.runOf) && now - runAtMs < RUN_MS && !undo.isEmpty();
        this.runOf = kind;
        this.runAtMs = now;
        // Redo is cleared even when the edit joins a run, so any new edit forgets undone steps.
        redo.clear();
        // Inside a run the earlier snapshot stays on top, so one undo goes back past the whole
        // run.
        if (run) return;
        undo.push(before);
        trim();
    }

    private void trim() {
        long chars = 0;
        for (String step : undo) chars += step.length();
        // Sums all steps, then drops from the bottom while over the step cap, or over the
        // character cap with more than LEAST steps left.
        while (undo.size() > LIMIT || chars > LIMIT_CHARS && undo.size() > LEAST) {
            chars -= undo.removeLast().length();
        }
    }

    /**
     * One step back. {@code current} is what is on screen now; it moves to the redo
     * stack. Returns the book to put back, or null when there is nothing to undo.
     */
    @Nullable
    String undo(String current) {
        if (undo.isEmpty()) return null;
        // Undo and redo end a run, so the next edit always starts a new step.
        runOf = null;
        redo.push(current);
        return undo.pop();
    }

    /** One step forward again, if the book was not changed since the undo. */
    @Nullable
    String redo(String current) {
        if (redo.isEmpty()) return null;
        runOf = null;
        undo.push(current);
        trim();
        return redo.pop();
    }

    /**
     * A change was refused. {@code refusedState} is the refused book and becomes the
     * only redo step; {@code now} is the book as it is after the refusal, and is
     * dropped from the top of the undo stack when it is there.
     */
    void refused(String refusedState, String now) {
        runOf = null;
        // Drops the top step only when it equals the state now shown, so undo does not land on a
        // book identical to the screen.
        if (!undo.isEmpty() && undo.peek().equals(now)) undo.pop();
        redo.clear();
        redo.push(refusedState);
    }

    /** Ends a run of small edits, so that the next edit becomes a new step. */
    void breakRun() {
        runOf = null;
    }

    boolean canUndo() {
        return !undo.isEmpty();
    }

    boolean canRedo() {
        return !redo.isEmpty();
    }

    int steps() {
        return undo.size();
    }

    void clear() {
        undo.clear();
        redo.clear();
        runOf = null;
    }
}
