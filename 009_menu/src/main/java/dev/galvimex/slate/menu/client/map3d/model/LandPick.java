package dev.galvimex.slate.menu.client.map3d.model;

import dev.galvimex.slate.menu.client.map3d.land.LandStore;

import org.joml.Vector3d;

/**
 * Line-of-sight questions about the land: whether the land stands between the eye and a point, and
 * where a ray from the eye first meets the ground.
 */
public final class LandPick {

    /** How close to the point the land may rise without hiding it, in blocks. */
    private static final double CLEARANCE = 1.5;

    /** The most samples taken along one line. */
    private static final int MOST_STEPS = 2048;

    private LandPick() {
    }

    /**
     * Whether the land hides the point {@code (x, y, z)} from the eye: some column along the line
     * rises above it, short of the last {@link #CLEARANCE} blocks. Unknown land hides nothing.
     */
    public static boolean hidden(LandStore store, Vector3d eye, double x, double y, double z) {
        double dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length <= CLEARANCE) return false;
        // About one sample a block, fewer on very long lines.
        int steps = (int) Math.min(MOST_STEPS, Math.ceil(length));
        // The share of the line past which sampling stops, so land within the last CLEARANCE
        // blocks of the point never hides it. For a 10-block line, stop is 0.85, so with 10 steps
        // the last sample is at t = 0.8.
        double stop = 1.0 - CLEARANCE / length;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            if (t > stop) break;
            int top = store.top((int) Math.floor(eye.x + dx * t), (int) Math.floor(eye.z + dz * t));
            // A column's top block fills up to top + 1, so the line is hidden where it passes
            // below that.
            if (top != LandStore.NONE && top + 1 > eye.y + dy * t) return true;
        }
        return false;
    }

    /**
     * Where a ray first meets the top of the land, within {@code reach} blocks, written to
     * {@code out} as the block column and the height of its top. False when it meets no known land.
     */
    public static boolean ground(LandStore store, Vector3d from, Vector3d dir, double reach, Vector3d out) {
        // At least half a block per sample. Beyond 1024 blocks of reach the step grows to keep
        // about MOST_STEPS samples; a reach of 4096 gives steps of 2.
        double step = Math.max(0.5, reach / MOST_STEPS);
        for (double t = 0; t <= reach; t += step) {
            double px = from.x + dir.x * t, py = from.y + dir.y * t, pz = from.z + dir.z * t;
            int bx = (int) Math.floor(px), bz = (int) Math.floor(pz);
            int top = store.top(bx, bz);
            // The first sample at or under a known top wins, so a thin ridge between two samples
            // can be stepped over.
            if (top != LandStore.NONE && py <= top + 1) {
                out.set(bx, top, bz);
                return true;
            }
        }
        return false;
    }
}
