package dev.galvimex.slate.core.stage.anim;

/**
 * A camera move to an end pose over a time: {@link #begin} gives it the pose it starts from, and
 * {@link #sample} the pose at a point of the move, eased in and out.
 */
public final class CameraPath {
    private final CameraPose from = new CameraPose();
    private final CameraPose to;
    private final float ms;

    /** A move that ends at {@code to} after {@code ms} milliseconds. */
    public CameraPath(CameraPose to, float ms) {
        // Copied, so later changes to the caller's pose do not move the end.
        this.to = to.copy();
        // At least 1 ms, so elapsed / ms never divides by zero.
        this.ms = Math.max(1.0F, ms);
        // Until begin() is called, the move starts at its end and every sample gives the end pose.
        this.from.set(to);
    }

    /** How long the move takes, in milliseconds. */
    public float ms() {
        return ms;
    }

    /** Sets where the move starts. */
    public void begin(CameraPose start) {
        from.set(start);
    }

    /** The pose at {@code t} (0 = start, 1 = end) of the move, written into {@code out}. */
    public void sample(float t, CameraPose out) {
        float u = Math.max(0.0F, Math.min(1.0F, t));
        // Smoothstep: the camera starts and stops without a jolt.
        float e = u * u * (3.0F - 2.0F * u);
        from.position.lerp(to.position, e, out.position);
        from.target.lerp(to.target, e, out.target);
        out.fov = from.fov + (to.fov - from.fov) * e;
    }
}
