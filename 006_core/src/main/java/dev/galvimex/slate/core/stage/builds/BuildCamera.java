package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.stage.anim.CameraPath;
import dev.galvimex.slate.core.stage.anim.CameraPose;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.scene.Scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The scene camera as a region of space.
 * <p>
 * Every pose the camera can take during its intro and its idle motion is sampled, and each sample
 * gives a frustum. A build is cut down to what falls inside any of them, together with a box around
 * all camera positions and the eye points along the way.
 */
public final class BuildCamera {

    /** Aspect ratio the frustums are built with. */
    private static final float ASPECT = 2.4F;

    /** Added to a pose's field of view before its frustum is built. */
    private static final float FOV_MARGIN = 6.0F;

    /** Least distance from the last recorded eye point before a new one is recorded. */
    private static final float EYE_STEP = 10.0F;

    /**
     * Lower corner of a box around every sampled camera position, widened by 0.75 on each axis.
     */
    private final Vector3f min;
    private final Vector3f max;
    private final Vector3f rest;

    /** One view-projection per sampled pose; the first is the rest pose. */
    private final List<Matrix4f> views;
    /**
     * Eye points along the intro paths, starting at the rest position; a new one is kept only once
     * it is more than EYE_STEP from the last one kept.
     */
    private final List<Vector3f> eyes;

    /**
     * Far distance of the projection; after moved it is in the fixture's local units.
     */
    private final float far;

    private BuildCamera(final Vector3f min, final Vector3f max, final Vector3f rest, final List<Matrix4f> views,
                        final List<Vector3f> eyes, final float far) {
        this.min = min;
        this.max = max;
        this.rest = rest;
        this.views = views;
        this.eyes = eyes;
        this.far = far;
    }

    /**
     * The camera as the stage would run it: the rest pose, samples of the idle motion and samples
     * along every intro path, each of them a frustum the build has to be drawn into.
     */
    public static BuildCamera of(final Scene.CameraConfig camera) {
        final List<CameraPose> poses = new ArrayList<>();
        // A copy, so the idle samples and the paths below never change the config's own rest pose.
        final CameraPose rest = camera.rest().copy();
        poses.add(rest);

        final IdleMotion idle = camera.idle();
        if (idle != null && idle.kind() != IdleMotion.Kind.NONE) {
            // 48 samples of the idle motion, a second apart.
            for (int i = 0; i < 48; i++) {
                final CameraPose p = new CameraPose();
                idle.apply(rest, i * 1000.0F, p);
                poses.add(p);
            }
        }

        final List<Vector3f> eyes = new ArrayList<>();
        eyes.add(new Vector3f(rest.position));
        // Each intro path begins where the one before it ended, so the first begins at rest.
        CameraPose at = rest.copy();
        for (final CameraPath path : camera.intro()) {
            path.begin(at.copy());
            // Samples at t = 0, 1/32, ... 1, which gives 33 frustums per path.
            for (int i = 0; i <= 32; i++) {
                final CameraPose p = new CameraPose();
                path.sample(i / 32F, p);
                poses.add(p);
                // The sample at t = 1 is left out here, so the end of a path is only taken as an
                // eye point if the next path moves far enough from it.
                if (i < 32 && eyes.get(eyes.size() - 1).distance(p.position) > EYE_STEP) {
                    eyes.add(new Vector3f(p.position));
                }
            }
            // The end pose is sampled again on a fresh pose, so the next path's begin never shares
            // an object with a pose already in the list.
            final CameraPose end = new CameraPose();
            path.sample(1.0F, end);
            at = end;
        }

        // These start inverted so that the first min/max call takes the first position as it is;
        // poses always holds the rest pose, so the box is never left inverted.
        final Vector3f min = new Vector3f(Float.MAX_VALUE);
        final Vector3f max = new Vector3f(-Float.MAX_VALUE);
        final List<Matrix4f> views = new ArrayList<>();
        for (final CameraPose p : poses) {
            min.min(p.position);
            max.max(p.position);
            views.add(viewProjection(p, camera.near(), camera.far()));
        }
        // Slack around the camera positions.
        min.sub(0.75F, 0.75F, 0.75F);
        max.add(0.75F, 0.75F, 0.75F);
        return new BuildCamera(min, max, new Vector3f(rest.position), views, eyes, camera.far());
    }

    /** The view-projection for one pose, with its field of view widened by {@link #FOV_MARGIN}. */
    private static Matrix4f viewProjection(final CameraPose p, final float near, final float far) {
        final Vector3f dir = new Vector3f(p.target).sub(p.position);
        // A target that sits on the position gives no direction; looking down -Z keeps lookAt from
        // normalising a zero vector.
        if (dir.lengthSquared() < 1.0E-8F) {
            dir.set(0, 0, -1);
        }
        dir.normalize();
        // Near straight up or down, the direction is almost parallel to +Y, so another up vector
        // is taken to keep lookAt's basis well formed.
        final Vector3f up = Math.abs(dir.y) > 0.999F ? new Vector3f(0, 0, -1) : new Vector3f(0, 1, 0);
        // Capped at 150 degrees, since the perspective grows without bound as the angle nears 180.
        final float fov = Math.min(150.0F, p.fov + FOV_MARGIN);
        return new Matrix4f()
                .perspective((float) Math.toRadians(fov), ASPECT, Math.max(0.01F, near), Math.max(near + 1.0F, far))
                .lookAt(p.position.x, p.position.y, p.position.z,
                        p.position.x + dir.x, p.position.y + dir.y, p.position.z + dir.z,
                        up.x, up.y, up.z);
    }

    /** The same region, with the fixture carried by a translation. */
    public BuildCamera moved(final Vector3f origin) {
        return moved(new Matrix4f().translation(origin));
    }

    /** The same region again once the fixture is rotated and scaled by {@code model}. */
    public BuildCamera moved(final Matrix4f model) {
        // If model cannot be inverted, the box, eyes and rest come out of a degenerate matrix.
        final Matrix4f inverse = new Matrix4f(model).invert();
        final List<Matrix4f> v = new ArrayList<>(views.size());
        for (final Matrix4f m : views) {
            // The view matrix maps world onto camera; the fixture is in local space, so the two
            // are folded into one here and the mesh never has to be written out in world coords.
            v.add(new Matrix4f(m).mul(model));
        }
        // Every corner of the box is carried over, since a rotated box no longer lines up with the axes.
        final Vector3f lo = new Vector3f(Float.MAX_VALUE);
        final Vector3f hi = new Vector3f(-Float.MAX_VALUE);
        final Vector3f c = new Vector3f();
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, so i from 0 to 7 gives each corner
        // once.
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
            inverse.transformPosition(c);
            lo.min(c);
            hi.max(c);
        }
        final List<Vector3f> e = new ArrayList<>(eyes.size());
        for (final Vector3f p : eyes) {
            e.add(inverse.transformPosition(new Vector3f(p)));
        }
        // The far distance in local units, which follow the scale.
        final float scale = Math.max(1.0E-4F, model.getScale(new Vector3f()).x);
        return new BuildCamera(lo, hi, inverse.transformPosition(new Vector3f(rest)), v, e, far / scale);
    }

    /** The culling half of this, in the form the mesher takes it. */
    BuildMesher.Cull cull() {
        // The eye points are flattened as x, y, z triples, so the point at index i starts at at[i
        // * 3].
        final float[] at = new float[eyes.size() * 3];
        for (int i = 0; i < eyes.size(); i++) {
            at[i * 3] = eyes.get(i).x;
            at[i * 3 + 1] = eyes.get(i).y;
            at[i * 3 + 2] = eyes.get(i).z;
        }
        return new BuildMesher.Cull(min.x, min.y, min.z, max.x, max.y, max.z, at);
    }

    /** Where the camera rests. */
    public Vector3f rest() {
        return rest;
    }

    public float far() {
        return far;
    }

    /** Whether an AABB is in any single frame of the camera. */
    boolean sees(final float x0, final float y0, final float z0,
                 final float x1, final float y1, final float z1) {
        final FrustumIntersection f = new FrustumIntersection();
        for (final Matrix4f m : views) {
            // false: the matrix is not asked to give plane normals of unit length, and a yes-or-no
            // box test does not need them.
            f.set(m, false);
            if (f.testAab(x0, y0, z0, x1, y1, z1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether an AABB is in the frustum of the rest pose; true when there are no views. */
    boolean seenAtRest(final float x0, final float y0, final float z0,
                       final float x1, final float y1, final float z1) {
        if (views.isEmpty()) {
            return true;
        }
        // The rest pose is always added first in of, so views.get(0) is its frustum.
        return new FrustumIntersection(views.get(0), false).testAab(x0, y0, z0, x1, y1, z1);
    }

    /** A key made from the box, the number of views, the far distance and a hash of every view. */
    String key() {
        // Only the views are hashed; the eye points do not enter the key, and the box and far
        // distance enter only as rounded in the format below.
        int hash = 1;
        final float[] values = new float[16];
        for (final Matrix4f m : views) {
            m.get(values);
            hash = 31 * hash + Arrays.hashCode(values);
        }
        // The box is rounded to one decimal and far to a whole number, so small float differences
        // give the same key.
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f;%.1f,%.1f,%.1f;%d;%.0f;%08x",
                min.x, min.y, min.z, max.x, max.y, max.z, views.size(), far, hash);
    }
}
