// Stand-in for Minecraft's AABB: an axis-aligned box, with the overlap and containment tests the game
// makes.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB move(Vec3 v) {
        return this.move(v.x, v.y, v.z);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(this.minX - dx, this.minY - dy, this.minZ - dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
    }

    public AABB inflate(double amount) {
        return this.inflate(amount, amount, amount);
    }

    public boolean intersects(AABB other) {
        return this.intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return this.minX < x2 && this.maxX > x1 && this.minY < y2 && this.maxY > y1 && this.minZ < z2 && this.maxZ > z1;
    }

    /** The squared distance from the point to the nearest point of the box (zero inside it). */
    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(this.minX - v.x, v.x - this.maxX), 0.0);
        double dy = Math.max(Math.max(this.minY - v.y, v.y - this.maxY), 0.0);
        double dz = Math.max(Math.max(this.minZ - v.z, v.z - this.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean contains(Vec3 v) {
        return this.contains(v.x, v.y, v.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
    }

    @Override
    public boolean equals(Object other) {
        // Coordinates are compared with ==, so 0.0 and -0.0 count as equal and a NaN coordinate
        // never does, unlike Minecraft, which compares them with Double.compare.
        return this == other || other instanceof AABB b && b.minX == this.minX && b.minY == this.minY
                && b.minZ == this.minZ && b.maxX == this.maxX && b.maxY == this.maxY && b.maxZ == this.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }

    /** The box stretched along the vector (on the side it points to). */
    public AABB expandTowards(Vec3 v) {
        return new AABB(this.minX + Math.min(0, v.x), this.minY + Math.min(0, v.y), this.minZ + Math.min(0, v.z),
                this.maxX + Math.max(0, v.x), this.maxY + Math.max(0, v.y), this.maxZ + Math.max(0, v.z));
    }

    /** Where the segment from {@code from} to {@code to} first enters the box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] min = {this.minX, this.minY, this.minZ};
        double[] max = {this.maxX, this.maxY, this.maxZ};
        double[] a = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double enter = 0.0;
        double leave = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (a[i] < min[i] || a[i] > max[i]) return Optional.empty();
                continue;
            }
            double t0 = (min[i] - a[i]) / d[i];
            double t1 = (max[i] - a[i]) / d[i];
            enter = Math.max(enter, Math.min(t0, t1));
            leave = Math.min(leave, Math.max(t0, t1));
            if (enter > leave) return Optional.empty();
        }
        return Optional.of(new Vec3(a[0] + d[0] * enter, a[1] + d[1] * enter, a[2] + d[2] * enter));
    }
}
