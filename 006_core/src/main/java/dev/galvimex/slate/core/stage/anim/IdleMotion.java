package dev.galvimex.slate.core.stage.anim;

import org.joml.Vector3f;

/**
 * The slow movement a camera makes while it rests: none, or a sway of the eye around the point
 * it looks at.
 */
public final class IdleMotion {
    public enum Kind {
        NONE,
        SWAY
    }

    /**
     * One instance serves every caller; all fields are final.
     */
    private static final IdleMotion NONE = new IdleMotion(Kind.NONE, 1.0F, 0.0F, 0.0F, 0.0F);

    private final Kind kind;
    private final float periodMs;
    private final float yawDeg;
    private final float pitchDeg;
    private final float dolly;

    private IdleMotion(Kind kind, float periodMs, float yawDeg, float pitchDeg, float dolly) {
        this.kind = kind;
        // At least 1 ms, so the phase never divides by zero.
        this.periodMs = Math.max(1.0F, periodMs);
        this.yawDeg = yawDeg;
        this.pitchDeg = pitchDeg;
        this.dolly = dolly;
    }

    public static IdleMotion none() {
        return NONE;
    }

    /**
     * A sway: once per {@code periodMs} the eye swings {@code yawDeg} to each side around the
     * target, rises and sinks {@code pitchDeg}, and moves in and out by {@code dolly} of its
     * distance.
     */
    public static IdleMotion sway(float periodMs, float yawDeg, float pitchDeg, float dolly) {
        return new IdleMotion(Kind.SWAY, periodMs, yawDeg, pitchDeg, dolly);
    }

    public Kind kind() {
        return kind;
    }

    /** The pose {@code ms} milliseconds into the motion around {@code rest}, written into {@code out}. */
    public void apply(CameraPose rest, float ms, CameraPose out) {
        // Starting from rest means NONE gives the rest pose unchanged, and the target is never
        // moved.
        out.set(rest);
        if (kind == Kind.NONE) return;
        // Example: periodMs 8000 at ms 2000 gives phase π/2, where the yaw reaches its full
        // yawDeg.
        double phase = ms / periodMs * Math.PI * 2.0;
        Vector3f arm = new Vector3f(rest.position).sub(rest.target);
        float yaw = (float) Math.toRadians(yawDeg * Math.sin(phase));
        // The pitch and the dolly run at other rates than the yaw, so the path never closes into
        // a visible loop.
        float pitch = (float) Math.toRadians(pitchDeg * Math.sin(phase * 0.5 + 1.3));
        // Ranges from 1 − dolly to 1 + dolly times the distance.
        float scale = 1.0F + dolly * (float) Math.sin(phase * 0.75 + 0.4);
        arm.rotateY(yaw);
        // Perpendicular to the arm and to up; pitching about it tilts the eye up or down.
        Vector3f side = new Vector3f(arm).cross(0, 1, 0);
        // When the arm points straight up or down the cross product is near zero, so pitch is
        // skipped.
        if (side.lengthSquared() > 1.0E-6F) {
            side.normalize();
            arm.rotateAxis(pitch, side.x, side.y, side.z);
        }
        out.position.set(rest.target).add(arm.mul(scale));
    }
}
