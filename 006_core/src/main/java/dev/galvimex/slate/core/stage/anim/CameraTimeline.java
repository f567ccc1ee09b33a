package dev.galvimex.slate.core.stage.anim;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Camera moves played one after another; each begins where the one before it ended.
 */
public final class CameraTimeline {
    private final Deque<CameraPath> queue = new ArrayDeque<>();
    @Nullable private CameraPath current;
    private long startedMs;

    /** Queues moves after any still to play; they start from wherever the camera then is. */
    public void play(List<CameraPath> paths) {
        // Nothing starts here; the next update() begins the first queued move at that frame's
        // time.
        queue.addAll(paths);
    }

    /** Ends every move at once: {@code pose} is left where the last one ends. */
    public void skip(CameraPose pose) {
        if (current != null) current.sample(1.0F, pose);
        current = null;
        // Each skipped move starts from the pose the one before it ended on, so the camera lands
        // where playing all of them would leave it.
        for (CameraPath next; (next = queue.poll()) != null; ) {
            next.begin(pose.copy());
            next.sample(1.0F, pose);
        }
    }

    /** Whether a move is playing or waiting to play. */
    public boolean playing() {
        return current != null || !queue.isEmpty();
    }

    /**
     * Advances to {@code nowMs}: writes the camera's pose into {@code pose} while a move plays,
     * and leaves it alone otherwise. When the last move ends, {@code pose} holds its end.
     */
    public void update(long nowMs, CameraPose pose) {
        // Loops so that a frame later than several short moves finishes all of them in one call.
        while (true) {
            if (current == null) {
                current = queue.poll();
                if (current == null) return;
                current.begin(pose.copy());
                startedMs = nowMs;
            }
            // t can pass 1 on a late frame; sample() clamps it.
            float t = (nowMs - startedMs) / current.ms();
            current.sample(t, pose);
            if (t < 1.0F) return;
            // The next move starts at the moment this one ended, not at this frame.
            startedMs += (long) current.ms();
            current = null;
            CameraPath next = queue.peek();
            if (next == null) return;
            next.begin(pose.copy());
            current = queue.poll();
        }
    }
}
