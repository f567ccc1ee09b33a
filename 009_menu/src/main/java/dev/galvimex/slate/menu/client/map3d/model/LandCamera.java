package dev.galvimex.slate.menu.client.map3d.model;

import dev.galvimex.slate.menu.client.map3d.land.LandStore;

import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * The orbit camera that flies over the land. Every field reaches the screen
 * through a getter.
 *
 * The real world can be far from the origin, so the camera keeps its own
 * origin: {@link #originX} snaps to 512 blocks and the view matrix is built
 * around {@code eye - origin}, which keeps float precision near the look.
 */
public final class LandCamera {

    /** Vertical field of view in degrees. */
    public static final float FOV = 45f;

    /**
     * The pitch stays between 16 and 89 degrees, so the camera never looks level along the ground
     * or straight down.
     */
    public static final float MIN_PITCH = 16f;
    public static final float MAX_PITCH = 89f;
    public static final double MIN_DISTANCE = 16;

    /**
     * Time constants for the exponential glide: the ordinary glide uses 85 ms, and a flyTo flight
     * uses the slower 230 ms.
     */
    private static final float GLIDE_MS = 85f;
    private static final float FLIGHT_MS = 230f;

    // where the look sits now
    private double focusX;
    private double focusY = 64;
    private double focusZ;
    private double distance = 220;
    private float heading;
    private float pitch = 48;

    // where the look is animating towards
    private double toX;
    private double toZ;
    private double toDistance = 220;
    private float toHeading;
    private float toPitch = 48;

    private boolean flying;

    // the world the camera is allowed to live inside
    private double minX = -1.0e7;
    private double maxX = 1.0e7;
    private double minZ = -1.0e7;
    private double maxZ = 1.0e7;
    private double maxDistance = 6000;

    // state used and rebuilt by the solve
    private final org.joml.Vector3d eye = new org.joml.Vector3d();
    private LandStore solveStore;
    private double solveHaze = 1000;
    private double eyeLift;
    private double originX;
    private double originZ;

    private float aspect = 1f;
    private float near = 1f;
    private float far = 10000f;
    private float fov = FOV;
    // how much the terrain stands up past its true height
    private float stretch = 1f;
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f both = new Matrix4f();
    private final Matrix4f inverse = new Matrix4f();
    private final Vector4f scratch = new Vector4f();

    public double focusX() {
        return focusX;
    }

    public double focusY() {
        return focusY;
    }

    public double focusZ() {
        return focusZ;
    }

    public double distance() {
        return distance;
    }

    public float heading() {
        return heading;
    }

    public float pitch() {
        return pitch;
    }

    public org.joml.Vector3d eye() {
        return eye;
    }

    public double originX() {
        return originX;
    }

    public double originZ() {
        return originZ;
    }

    public Matrix4f projection() {
        return projection;
    }

    public Matrix4f view() {
        return view;
    }

    public Matrix4f viewProjection() {
        return both;
    }

    public float near() {
        return near;
    }

    public float far() {
        return far;
    }

    /** How far the eye sits above the spot it is looking at. */
    public double height() {
        // Clamped at zero, so an eye that sits below the focus reads as height 0.
        return Math.max(0, eye.y - focusY);
    }

    /** True once the look has settled onto its target. */
    public boolean resting() {
        // The distance tolerance is relative, 0.1 percent of the distance, so it scales with zoom;
        // positions and angles use a fixed 0.05.
        return Math.abs(toX - focusX) < 0.05 && Math.abs(toZ - focusZ) < 0.05
                && Math.abs(toDistance - distance) < distance * 0.001
                && Math.abs(toHeading - heading) < 0.05f
                && Math.abs(toPitch - pitch) < 0.05f;
    }

    /**
     * The lens, and how tall the terrain stands. Applied immediately rather
     * than glided; the matrices pick it up on the next solve.
     */
    public void lens(float fovDegrees, float heightStretch) {
        fov = class_3532.method_15363(fovDegrees, 10f, 70f);
        stretch = class_3532.method_15363(heightStretch, 1f, 4f);
    }

    // === placing ===

    /** Drop the look somewhere, with no glide. */
    public void place(double x, double z, double dist, float headingDegrees, float pitchDegrees) {
        focusX = toX = x;
        focusZ = toZ = z;
        // The distance is clamped to the current bounds' maximum, so bounds should be set before
        // place.
        distance = toDistance = class_3532.method_15350(dist, MIN_DISTANCE, maxDistance);
        heading = toHeading = headingDegrees;
        pitch = toPitch = class_3532.method_15363(pitchDegrees, MIN_PITCH, MAX_PITCH);
        flying = false;
    }

    /**
     * The box the land can move in, as four block edges, padded a little so
     * the camera can look along the edge.
     */
    public void bounds(double x0, double z0, double x1, double z1) {
        final double pad = 192.0;
        minX = x0 - pad;
        maxX = x1 + pad;
        minZ = z0 - pad;
        maxZ = z1 + pad;
        // the farthest viewing distance follows the size of the land
        maxDistance = class_3532.method_15350(
                Math.hypot(x1 - x0, z1 - z0) * 0.8, 700.0, 6000.0);
        // Only the targets are clamped here; the current focus then glides inside on later
        // updates.
        clampTargets();
    }

    // === moving the look ===

    /** Grab the land and move it. The world follows the cursor one-to-one. */
    public void drag(double dx, double dz) {
        // Both the focus and the target move together and flying is cleared, so a drag never
        // glides and it cancels a flight.
        focusX = toX = class_3532.method_15350(focusX + dx, minX, maxX);
        focusZ = toZ = class_3532.method_15350(focusZ + dz, minZ, maxZ);
        flying = false;
    }

    /** Throw the land with a swipe: it coasts on and glides to a stop. */
    public void fling(double vx, double vz) {
        // The velocity is scaled by 0.16 into a target offset, and the glide in update then eases
        // the focus there.
        toX += vx * 0.16;
        toZ += vz * 0.16;
        clampTargets();
    }

    /** Walk the look along the ground a little, relative to the heading. */
    public void push(double right, double forward) {
        double h = Math.toRadians(heading);
        // Right is taken as (cos h, sin h) and forward as (sin h, -cos h); at heading 0, forward
        // is -z.
        toX += Math.cos(h) * right + Math.sin(h) * forward;
        toZ += Math.sin(h) * right - Math.cos(h) * forward;
        flying = false;
        clampTargets();
    }

    /** Swing round and lift or drop the sight line, immediately. */
    public void orbit(float headingBy, float pitchBy) {
        heading = toHeading = heading + headingBy;
        pitch = toPitch = class_3532.method_15363(pitch + pitchBy, MIN_PITCH, MAX_PITCH);
    }

    /** Keep swinging on a held key, frame by frame. */
    public void spin(float headingPerSecond, float pitchPerSecond) {
        toHeading += headingPerSecond * 0.16f;
        toPitch = class_3532.method_15363(toPitch + pitchPerSecond * 0.16f, MIN_PITCH, MAX_PITCH);
    }

    /** Swing round and lift or drop the sight line, gliding. */
    public void turn(float headingBy, float pitchBy) {
        toHeading += headingBy;
        toPitch = class_3532.method_15363(toPitch + pitchBy, MIN_PITCH, MAX_PITCH);
    }

    /** Set north up: heading to the nearest full turn. */
    public void north() {
        // The rounding uses the current heading, not the target, so a heading of 370 goes to 360
        // rather than unwinding to 0.
        toHeading = Math.round(heading / 360f) * 360f;
    }

    /**
     * Move the camera in towards {@code (cx, cz)} (or pull back from it), as a
     * scroll or pinch does. The distance is clamped, and the target slides
     * towards the anchor by the same factor so the anchor stays put.
     */
    public void zoom(double factor, double cx, double cz) {
        double before = toDistance;
        toDistance = class_3532.method_15350(toDistance * factor, MIN_DISTANCE, maxDistance);
        // Because f is the ratio after clamping, the anchor stays fixed even when the zoom hits a
        // limit. Halving the distance moves the target halfway to (cx, cz).
        double f = toDistance / before;
        toX = cx + (toX - cx) * f;
        toZ = cz + (toZ - cz) * f;
        flying = false;
        clampTargets();
    }

    /**
     * A guided flight across the land: glide the look onto {@code (x, z)} at
     * {@code dist}, keeping the heading and pitch it has. A non-positive
     * {@code dist} keeps the current distance.
     */
    public void flyTo(double x, double z, double dist) {
        toX = x;
        toZ = z;
        if (dist > 0) {
            toDistance = class_3532.method_15350(dist, MIN_DISTANCE, maxDistance);
        }
        flying = true;
        clampTargets();
    }

    private void clampTargets() {
        toX = class_3532.method_15350(toX, minX, maxX);
        toZ = class_3532.method_15350(toZ, minZ, maxZ);
        toDistance = class_3532.method_15350(toDistance, MIN_DISTANCE, maxDistance);
    }

    // === the per-frame solve ===

    /**
     * Glide and rebuild the matrices. {@code motion} is the owner's damping
     * factor: 0 or less sets the look instantly, larger values glide further
     * per millisecond.
     */
    public void update(float deltaMs, float motion, float aspectRatio, LandStore store, double hazeEnd) {
        float glide = flying ? FLIGHT_MS : GLIDE_MS;
        // The fraction of the gap closed is frame-rate independent: 1 - exp(-dt*motion/glide). At
        // dt = 85, motion = 1, about 63% of the gap closes.
        float part = motion <= 0 ? 1f : 1f - (float) Math.exp(-deltaMs * motion / glide);
        focusX += (toX - focusX) * part;
        focusZ += (toZ - focusZ) * part;
        distance += (toDistance - distance) * part;
        heading += (toHeading - heading) * part;
        pitch += (toPitch - pitch) * part;
        // A flight ends within half a block of its target; after that, later moves use the quicker
        // glide.
        if (flying && Math.abs(toX - focusX) < 0.5 && Math.abs(toZ - focusZ) < 0.5) {
            flying = false;
        }
        // Once the heading is settled past two full turns, both it and its target are wrapped
        // together so the angles don't grow without bound and the target isn't spun back.
        if (Math.abs(heading) > 720f && Math.abs(toHeading - heading) < 0.01f) {
            heading = toHeading = heading % 360f;
        }

        // keep the focus just above the ground it is aimed at, easing there
        int under = store.top(class_3532.method_15357(focusX), class_3532.method_15357(focusZ));
        // -32768 means the store has no height at that column, and the focus height then stays as
        // it is.
        if (under != -32768) {
            double want = under + 1.0;
            focusY += (want - focusY) * (motion <= 0 ? 1f : 1f - (float) Math.exp(-deltaMs * motion / 260f));
        }

        solveStore = store;
        solveHaze = hazeEnd;
        aspect = aspectRatio <= 0 ? 1f : aspectRatio;
        solve(deltaMs, motion);
    }

    /** Solve again with the last inputs, without gliding. */
    public void refresh() {
        if (solveStore != null) {
            // With deltaMs 0 and motion 1, the lift eases by zero this time, so a refresh only
            // rebuilds the matrices.
            solve(0, 1f);
        }
    }

    private void solve(float deltaMs, float motion) {
        LandStore store = solveStore;
        double h = Math.toRadians(heading);
        double p = Math.toRadians(pitch);
        // the eye height is divided by the stretch so it lands at the
        // intended height once the view scales heights back up
        double base = focusY + Math.sin(p) * distance / stretch;
        eye.set(focusX - Math.sin(h) * Math.cos(p) * distance,
                base,
                focusZ + Math.cos(h) * Math.cos(p) * distance);

        // the camera flies over the land, never into it
        int under = store.top(class_3532.method_15357(eye.x), class_3532.method_15357(eye.z));
        // The eye is kept at least 5 blocks above the ground under it. It rises on a 55 ms
        // constant and sinks on a slower 260 ms one.
        double need = under != -32768 ? Math.max(0, under + 5.0 - base) : 0;
        double rate = need > eyeLift ? 55.0 : 260.0;
        eyeLift += (need - eyeLift) * (motion <= 0 ? 1.0 : 1.0 - Math.exp(-deltaMs * motion / rate));
        // The hard floor of 1.5 blocks applies at once, even while the eased lift is still
        // catching up.
        eye.y = Math.max(base + eyeLift, under != -32768 ? under + 1.5 : -1.0e9);

        // the view is built around an origin snapped to a 512-block grid
        originX = Math.floor(focusX / 512.0) * 512.0;
        originZ = Math.floor(focusZ / 512.0) * 512.0;

        // the far plane reaches just past the haze
        near = (float) Math.max(0.5, distance * 0.04);
        far = (float) Math.max(near * 50.0, solveHaze * 1.02);

        projection.setPerspective((float) Math.toRadians(fov), aspect, near, far);
        view.setLookAt(
                (float) (eye.x - originX), (float) (eye.y * stretch), (float) (eye.z - originZ),
                (float) (focusX - originX), (float) (focusY * stretch), (float) (focusZ - originZ),
                0f, 1f, 0f);
        if (stretch != 1f) {
            view.scale(1f, stretch, 1f);
        }

        both.set(projection).mul(view);
        both.invert(inverse);
    }

    // === looking and picking ===

    /**
     * Project a world position to {@code (x, y)} in pixels with its NDC depth.
     * Returns false when it is behind the eye.
     */
    public boolean project(double x, double y, double z, float width, float height, float[] out) {
        scratch.set((float) (x - originX), (float) y, (float) (z - originZ), 1f);
        both.transform(scratch);
        // A w of zero or below means the point is behind the eye; a near-zero w is rejected to
        // avoid blowing up the divide.
        if (scratch.w <= 1.0e-4f) {
            return false;
        }
        out[0] = (scratch.x / scratch.w * 0.5f + 0.5f) * width;
        // Screen y grows downward, so NDC y is flipped.
        out[1] = (0.5f - scratch.y / scratch.w * 0.5f) * height;
        out[2] = scratch.z / scratch.w;
        return true;
    }

    /**
     * The ray through a point of the screen (given as 0..1 fractions), as the
     * eye and a normalized direction from it.
     */
    public void ray(double screenX, double screenY, org.joml.Vector3d from, org.joml.Vector3d dir) {
        float nx = (float) (screenX * 2.0 - 1.0);
        float ny = (float) (1.0 - screenY * 2.0);
        // The ray is unprojected at NDC depth -1 and 1. These are world positions relative to the
        // origin, so only their difference is used; the ray starts from the eye.
        scratch.set(nx, ny, -1f, 1f);
        inverse.transform(scratch);
        double ax = scratch.x / scratch.w;
        double ay = scratch.y / scratch.w;
        double az = scratch.z / scratch.w;
        scratch.set(nx, ny, 1f, 1f);
        inverse.transform(scratch);
        double bx = scratch.x / scratch.w;
        double by = scratch.y / scratch.w;
        double bz = scratch.z / scratch.w;
        from.set(eye);
        dir.set(bx - ax, by - ay, bz - az);
        // If the two points coincide, the direction falls back to straight down so that callers
        // always get a unit vector.
        if (dir.lengthSquared() < 1.0e-12) {
            dir.set(0, -1, 0);
        } else {
            dir.normalize();
        }
    }

    /**
     * The world point under the cursor on a horizontal plane at the look's
     * height.
     */
    public boolean onPlane(double screenX, double screenY, org.joml.Vector3d out) {
        return onPlane(screenX, screenY, focusY, out);
    }

    /**
     * The world point under the cursor on a horizontal plane at {@code planeY}.
     * Returns false when the ray does not point down enough or hits the plane
     * behind the eye or too far away.
     */
    public boolean onPlane(double screenX, double screenY, double planeY, org.joml.Vector3d out) {
        org.joml.Vector3d from = new org.joml.Vector3d();
        org.joml.Vector3d dir = new org.joml.Vector3d();
        ray(screenX, screenY, from, dir);
        // Rays that are nearly level or point upward are rejected; this also keeps the division
        // below away from zero.
        if (dir.y > -0.02) {
            return false;
        }
        double t = (planeY - from.y) / dir.y;
        if (t <= 0 || t > 60000) {
            return false;
        }
        out.set(from.x + dir.x * t, planeY, from.z + dir.z * t);
        return true;
    }
}
