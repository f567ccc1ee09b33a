package dev.galvimex.slate.menu.client.infohud;

/** One value that eases toward a target (the info overlay's counterpart of the look-at plate's glide). */
final class Smooth {
    float value;
    float target;

    private boolean begun;

    /** The first target also becomes the value, so a fresh value starts in place instead of easing in from zero. */
    void to(float where) {
        target = where;
        if (!begun) {
            begun = true;
            value = where;
        }
    }

    /**
     * Unlike to, this jumps at once even after the first target.
     */
    void snap(float where) {
        begun = true;
        target = where;
        value = where;
    }

    /** Closes {@code share} of the remaining gap; once it lands it sits exactly on the target. */
    float step(float share) {
        float left = target - value;
        // A share of 1 or more, or a gap under 0.004, lands exactly so the value never creeps forever.
        if (share >= 1f || Math.abs(left) < 0.004f) {
            value = target;
            return value;
        }
        // Going from 0 toward 10 with share 0.5 gives 5, then 7.5, then 8.75. A share of 0 leaves
        // the value where it is.
        value += left * share;
        return value;
    }
}
