// Stand-in for Minecraft's PoseStack: a stack of model and normal matrices (joml) that really pushes,
// pops and multiplies.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private final List<Pose> poses = new ArrayList<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale leaves the normals' direction alone, unless it mirrors them.
            if (x < 0) p.normal.scale(-1f);
            return;
        }
        // Normals scale by the inverse, brought back to unit size overall.
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) (1.0 / Math.cbrt(ix * iy * iz));
        p.normal.scale(k * ix, k * iy, k * iz);
    }

    public void mulPose(org.joml.Quaternionf rotation) {
        Pose p = last();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    /** Turns about the point (x, y, z). */
    public void rotateAround(org.joml.Quaternionf rotation, float x, float y, float z) {
        Pose p = last();
        p.pose.rotateAround(rotation, x, y, z);
        p.normal.rotate(rotation);
    }

    public void pushPose() {
        Pose p = last();
        poses.add(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        poses.remove(poses.size() - 1);
    }

    public Pose last() {
        return poses.get(poses.size() - 1);
    }

    /** Whether only the bottom entry is left. */
    public boolean clear() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        Pose p = last();
        p.pose.identity();
        p.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }

    /** Multiplies the top pose by the matrix (the normals by its rotation part). */
    public void mulPose(Matrix4f pose) {
        Pose p = last();
        p.pose.mul(pose);
        // Always uses the matrix's 3x3 part, while Minecraft skips pure translations and
        // recomputes the normal matrix when the matrix is not orthonormal.
        p.normal.mul(new Matrix3f(pose));
    }
}
