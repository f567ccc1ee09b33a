package dev.galvimex.slate.core.gfx;

/**
 * The monotonic time base time-driven visuals read: wall milliseconds and nanoseconds from
 * {@link System#nanoTime()}, plus the time between frames, clamped so a pause longer than
 * 100 ms never reads as a huge step.
 */
public final class Clock {

    /**
     * Initialised at class load, so the first onFrame delta spans from that moment and is clamped
     * like any other.
     */
    private static long lastFrameNanos = System.nanoTime();
    private static float frameDeltaMs = 16f;

    /** Monotonic milliseconds. */
    public static long nowMs() { return System.nanoTime() / 1_000_000L; }

    /** Monotonic nanoseconds. */
    public static long nowNanos() { return System.nanoTime(); }

    /** Step the clock to a new frame; called once per rendered frame. */
    public static void onFrame() {
        long now = System.nanoTime();
        // A frame after a 2 s pause reads as 100 ms, so per-frame motion never leaps; e.g. 33.4 ms
        // passes through unchanged.
        frameDeltaMs = Math.min(100f, (now - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = now;
    }

    /** Milliseconds between the last two frames, clamped to 100. */
    public static float frameDelta() { return frameDeltaMs; }

    private Clock() {}

}
