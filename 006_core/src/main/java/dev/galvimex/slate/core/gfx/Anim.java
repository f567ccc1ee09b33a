package dev.galvimex.slate.core.gfx;

import dev.galvimex.slate.core.theme.Theme;

/**
 * A small animated value. Targeting a float (0..1 reads nicely, but anything works) eases it there
 * over a short duration; reading {@link #get()} blends, and {@link #isAnimating()} reports when it
 * is still moving. The duration is scaled by the theme's motion setting, and a motion of zero
 * jumps straight to the target.
 */
public final class Anim {

    private float value;
    private float from;
    private float to;
    private long startMs;
    private int durationMs;
    private Ease ease;

    public Anim(float initial) { this(initial, 150, Ease.OUT_CUBIC); }

    public Anim(float initial, int durationMs, Ease ease) {
        this.value = initial;
        this.to = initial;
        this.from = initial;
        this.durationMs = durationMs;
        this.ease = ease;
        this.startMs = 0L;
    }

    public Anim duration(int ms)  { this.durationMs = ms; return this; }
    public Anim ease(Ease easing) { this.ease = easing;   return this; }

    /** Animate toward {@code target} from wherever the value is now (retarget-safe). */
    public void set(float target) {
        // Returning early keeps a repeated call with the same target from restarting the ease;
        // without it, calling set every frame would pin the value at its start.
        if (target == to) return;
        // Starting from the current blended value lets a retarget mid-flight continue smoothly
        // instead of jumping back to the old start.
        from = get();
        to = target;
        startMs = Clock.nowMs();
    }

    /** Animate to {@code target} in {@code ms}; the new duration is kept for later moves too. */
    public void set(float target, int ms) {
        if (target == to) return;
        from = get();
        to = target;
        durationMs = ms;
        startMs = Clock.nowMs();
    }

    /** Jump to {@code value} with no animation (initial layout, reset). */
    public void snap(float value) { this.value = value; this.to = value; this.from = value; this.startMs = 0L; }

    /** The value this is easing toward. */
    public float target() { return to; }

    /** Whether the value is still on its way to {@link #target()}. */
    public boolean isAnimating() { return get() != to; }

    /** The current (possibly mid-flight) value. */
    public float get() {
        // A startMs of 0 marks "not moving", so snap and a finished ease both read the target
        // directly without touching the theme or clock.
        if (startMs == 0L || from == to) return (value = to);
        float motion = Theme.current().motion();
        if (motion <= 0.0f) return (value = to);
        // Clamped to at least 1 ms so a zero or tiny duration cannot divide by zero; e.g. 150 ms
        // at motion 0.5 runs for 75 ms.
        float dur = Math.max(1, durationMs * motion);
        float t = (Clock.nowMs() - startMs) / dur;
        // Clearing startMs here makes later reads take the cheap early return until the next set.
        if (t >= 1.0f) { startMs = 0L; return (value = to); }
        return (value = from + (to - from) * ease.apply(t));
    }

    // --- Boolean sugar: the 0..1 value a dim / fill usually wants ---

    /** Ease toward 1 when {@code on}, 0 when off; read the fade with {@link #get()}. */
    public void set(boolean on) { set(on ? 1.0f : 0.0f); }

}
