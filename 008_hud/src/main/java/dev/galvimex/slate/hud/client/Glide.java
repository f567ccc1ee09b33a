package dev.galvimex.slate.hud.client;

/**
 * A value that eases toward where it is aimed, for the things on a HUD that read best when
 * they move (a progress bar filling, a meter settling) rather than jumping.
 *
 * <p>Retargeting mid-flight continues from wherever it is, so aiming again before it lands
 * never jumps. With no motion it lands at once, and a long gap between steps counts as at
 * most 100 ms.</p>
 */
final class Glide {

    float value;
    float target;
    private long at;

    /** Aims at [next], continuing from wherever it is: a retarget never jumps. */
    void to(float next) {
        target = next;
    }

    /** Lands at [v] now, for a first reading that must not be animated into being. */
    void snap(float v) {
        target = v;
        value = v;
    }

    /**
     * Advances toward the aim and returns where it stands, settling out when it is close
     * enough to read as arrived rather than an asymptote drawn forever.
     */
    float step(long now, float tauMs, float motion) {
        if (motion <= 0f) {
            value = target;
        } else if (at != 0L && value != target) {
            // A gap is capped at 100 ms so a stall does not leap most of the way in one frame.
            float dt = Math.min(100f, (now - at) / 1_000_000f);
            // Exponential approach: after one tau of elapsed time, about 63% of the gap is closed;
            // motion stretches tau.
            value += (target - value) * (1f - (float) Math.exp(-dt / (tauMs * motion)));
            if (Math.abs(target - value) < 0.004f) {
                value = target;
            }
        }
        // Updated on every path, so resumed motion does not count the paused time.
        at = now;
        return value;
    }
}
