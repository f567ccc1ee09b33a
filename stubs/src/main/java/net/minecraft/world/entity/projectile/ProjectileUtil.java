// Stand-in for Minecraft's ProjectileUtil: the nearest entity a segment passes through, judged by box.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The entity in {@code area} (passing {@code filter}) whose box the segment meets nearest to {@code from}. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        Entity found = null;
        Vec3 at = null;
        for (Entity entity : shooter.level().getEntities(shooter, area)) {
            if (!filter.test(entity)) continue;
            // Uses the bare box; the game grows it by the entity's pick radius.
            Optional<Vec3> hit = entity.getBoundingBox().clip(from, to);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < best) {
                best = d;
                found = entity;
                at = hit.get();
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
}
