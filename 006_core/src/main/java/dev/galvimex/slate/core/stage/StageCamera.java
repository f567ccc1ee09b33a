package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.stage.anim.CameraPose;
import dev.galvimex.slate.core.stage.anim.CameraTimeline;
import dev.galvimex.slate.core.stage.anim.IdleMotion;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A stage's camera: a resting {@link #pose()}, moves played on its {@link #timeline()}, and an
 * idle motion around the rest once no move plays. {@link #rendered()} is the pose of the current
 * frame, and the matrices follow it.
 */
public final class StageCamera {
    private final CameraPose pose = new CameraPose();
    /**
     * Kept apart from the resting pose so that idle motion is worked out fresh each frame and
     * never piles up on the rest.
     */
    private final CameraPose rendered = new CameraPose();
    private final CameraTimeline timeline = new CameraTimeline();
    private IdleMotion idle = IdleMotion.none();
    private float near = 0.05F;
    private float far = 256.0F;
    private long idleSinceMs = -1;

    private final Matrix4f view = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f clip = new Matrix4f();
    private final Vector4f scratch = new Vector4f();

    /** The resting pose; changes to it show from the next frame. */
    public CameraPose pose() {
        return pose;
    }

    public CameraTimeline timeline() {
        return timeline;
    }

    /** Puts the resting camera at a point. */
    public StageCamera at(float x, float y, float z) {
        pose.position.set(x, y, z);
        return this;
    }

    /** Points the resting camera at a point. */
    public StageCamera lookAt(float x, float y, float z) {
        pose.target.set(x, y, z);
        return this;
    }

    /** The vertical field of view, in degrees. */
    public StageCamera fov(float degrees) {
        pose.fov = degrees;
        return this;
    }

    public StageCamera idle(IdleMotion motion) {
        this.idle = motion;
        return this;
    }

    /** Near and far clip distances. */
    public StageCamera clip(float near, float far) {
        this.near = Math.max(0.001F, near);
        // Far stays at least 0.01 past near so that the projection never has zero depth.
        this.far = Math.max(this.near + 0.01F, far);
        return this;
    }

    public float far() {
        return far;
    }

    /** The pose this frame is drawn from. */
    public CameraPose rendered() {
        return rendered;
    }

    /** World to eye. */
    public Matrix4f view() {
        return view;
    }

    /** Eye to clip space. */
    public Matrix4f projection() {
        return projection;
    }

    /**
     * Projects a world point into normalised device coordinates ({@code -1..1} on x and y, y up);
     * false when the point is behind the eye.
     */
    public boolean project(float x, float y, float z, Vector3f ndc) {
        clip.transform(scratch.set(x, y, z, 1.0F));
        // A w at or near zero is on or behind the eye plane, where dividing would flip or blow up.
        if (scratch.w <= 1.0E-5F) return false;
        ndc.set(scratch.x / scratch.w, scratch.y / scratch.w, scratch.z / scratch.w);
        return true;
    }

    /** The ray through a point in normalised device coordinates: origin and unit direction. */
    public void ray(float ndcX, float ndcY, Vector3f origin, Vector3f dir) {
        // Device z -1 is the near plane and +1 the far plane. So the origin lies on the near
        // plane, not at the eye.
        Matrix4f inverse = new Matrix4f(clip).invert();
        Vector4f a = inverse.transform(new Vector4f(ndcX, ndcY, -1.0F, 1.0F));
        Vector4f b = inverse.transform(new Vector4f(ndcX, ndcY, 1.0F, 1.0F));
        origin.set(a.x / a.w, a.y / a.w, a.z / a.w);
        dir.set(b.x / b.w, b.y / b.w, b.z / b.w).sub(origin).normalize();
    }

    /** Moves the camera on to {@code nowMs} and works out this frame's matrices. */
    void update(long nowMs, float aspect) {
        if (timeline.playing()) {
            // A move carries the resting pose along, so the camera rests where it ends.
            timeline.update(nowMs, pose);
            rendered.set(pose);
            // The idle clock restarts after every move, so idle motion begins from its start.
            idleSinceMs = -1;
        } else {
            if (idleSinceMs < 0) idleSinceMs = nowMs;
            idle.apply(pose, nowMs - idleSinceMs, rendered);
        }
        Vector3f eye = rendered.position;
        Vector3f dir = new Vector3f(rendered.target).sub(eye);
        // An eye sitting on its target falls back to looking down -z.
        if (dir.lengthSquared() < 1.0E-8F) dir.set(0, 0, -1);
        dir.normalize();
        // Looking straight up or down needs another up vector.
        Vector3f up = Math.abs(dir.y) > 0.999F ? new Vector3f(0, 0, -1) : new Vector3f(0, 1, 0);
        view.setLookAt(eye.x, eye.y, eye.z, eye.x + dir.x, eye.y + dir.y, eye.z + dir.z, up.x, up.y, up.z);
        // The field of view is held to 1..170 degrees and the aspect to at least 0.01, keeping the
        // perspective finite.
        projection.setPerspective((float) Math.toRadians(Math.max(1.0F, Math.min(170.0F, rendered.fov))),
                Math.max(0.01F, aspect), near, far);
        // clip = projection × view; project() and ray() both use it.
        projection.mul(view, clip);
    }
}
