package dev.galvimex.slate.menu.client.infohud;

import java.util.Arrays;

/**
 * The frame rate and frame times, measured from the gaps between drawn frames.
 */
final class FrameTimes {

    /** Frame times kept; a power of two so indices wrap with a mask. */
    private static final int KEPT = 4096, MASK = KEPT - 1;
    /** Anything longer than a second is not a slow frame but a gap, and is not recorded. */
    private static final long SECOND = 1_000_000_000L, GAP = SECOND;

    /** The span the 1% low is taken over. */
    private static final long LOW_WINDOW = 10 * SECOND;

    /** The worst frame time per tenth of a second, for the plot. */
    static final int SLICES = 128;
    /**
     * One tenth of a second, so 128 slices cover 12.8 seconds of the plot.
     */
    private static final long SLICE = SECOND / 10;

    private static final long[] ended = new long[KEPT], took = new long[KEPT], scratch = new long[KEPT];
    private static int head, kept;
    private static long last;
    /** Set until the next frame: there is no previous frame to measure it from. */
    private static boolean interrupted = true;

    /** Finished slices, the newest at sliceHead; the running slice ends at sliceEnds and its worst frame so far. */
    private static final float[] slices = new float[SLICES];
    private static int sliceHead;
    private static long sliceEnds;
    private static float sliceWorst;

    private static int fps = -1, low = -1;
    private static float frameMs = -1;

    private FrameTimes() {
    }

    /**
     * A frame ended at {@code now}. After an interrupt, or when the gap is not positive or longer than {@link #GAP}, nothing is
     * recorded and the slices start over from here.
     */
    static void frame(long now) {
        long t = now - last;
        last = now;
        // The first frame after a start, an interrupt or a reset has no valid previous time, so it
        // only restarts slice timing.
        if (interrupted || t <= 0 || t > GAP) {
            interrupted = false;
            sliceEnds = now + SLICE;
            sliceWorst = 0;
            return;
        }

        // The newest frame is written at head; once 4096 frames are kept, the oldest is
        // overwritten.
        head = (head + 1) & MASK;
        ended[head] = now;
        took[head] = t;
        if (kept < KEPT) kept++;

        float ms = t / 1_000_000f;
        if (ms > sliceWorst) sliceWorst = ms;

        // A long frame can finish several slices at once; each gets the worst time, so a 0.35
        // second frame fills three or four slices.
        while (now >= sliceEnds) {
            sliceHead = (sliceHead + 1) % SLICES;
            slices[sliceHead] = sliceWorst;
            sliceEnds += SLICE;
            // Every slice this frame spanned gets its time; the running slice starts empty only once reached.
            if (now < sliceEnds) sliceWorst = 0;
        }
    }

    /** The next gap between frames is not to be measured. */
    static void interrupt() {
        interrupted = true;
    }

    /** Forgets everything measured. */
    static void reset() {
        kept = 0;
        fps = low = -1;
        frameMs = -1;
        java.util.Arrays.fill(slices, 0);
        interrupted = true;
    }

    /**
     * The rate and the mean frame time over the last second of frames. With fewer than three frames the last reading is kept,
     * unless nothing is recorded at all.
     */
    static void refresh(long now) {
        long sum = 0;
        int frames = 0;
        for (int i = 0; i < kept; i++) {
            int at = (head - i) & MASK;
            // Frames are walked newest first, so the first one older than a second ends the walk.
            if (now - ended[at] > SECOND) break;
            sum += took[at];
            frames++;
        }
        // Fewer than three frames give too noisy a reading, so the previous one is kept.
        if (frames < 3 || sum <= 0) {
            if (kept == 0) {
                fps = -1;
                frameMs = -1;
            }
            return;
        }
        double each = (double) sum / frames;
        fps = (int) Math.round(1e9 / each);
        frameMs = (float) (each / 1e6);
    }

    /**
     * The 1% low: the rate over the slowest hundredth of the frames in the last {@link #LOW_WINDOW}, or -1 with fewer than a
     * hundred frames.
     */
    static void refreshLow(long now) {
        int n = 0;
        for (int i = 0; i < kept; i++) {
            int at = (head - i) & MASK;
            if (now - ended[at] > LOW_WINDOW) break;
            scratch[n++] = took[at];
        }
        if (n < 100) {
            low = -1;
            return;
        }

        java.util.Arrays.sort(scratch, 0, n);
        // The slowest one percent, at least one frame: 250 frames average the 2 slowest.
        int head = Math.max(1, n / 100);
        long sum = 0;
        for (int i = n - head; i < n; i++) sum += scratch[i];
        // The mean of the slowest frames, turned into a rate; a mean of 50 ms gives 20.
        low = (int) Math.round(1e9 / ((double) sum / head));
    }

    /** Frames per second, or -1 when there is no reading. */
    static int fps() {
        return fps;
    }

    /** The 1% low, or -1 when there is no reading. */
    static int low() {
        return low;
    }

    /** The mean frame time in milliseconds, or -1 when there is no reading. */
    static float frameMs() {
        return frameMs;
    }

    /**
     * The worst frame time of a slice: the running one for {@code back <= 0}, otherwise the one finished {@code back - 1} slices
     * before the latest.
     */
    static float slice(int back) {
        if (back <= 0) return sliceWorst;
        // floorMod keeps the index in range when the subtraction goes below zero.
        return slices[Math.floorMod(sliceHead - (back - 1), SLICES)];
    }
}
