/* Stands in for Minecraft (not its code): projectile and pick helpers. */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Picking entities along a segment. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The nearest entity in the area (other than the shooter) whose box, grown by its pick radius,
     * the segment enters or starts in, within the squared distance; null if none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSquared) {
        double nearest = maxDistanceSquared;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> hit = box.clip(from, to);
            if (box.contains(from)) {
                if (nearest >= 0.0) {
                    result = new EntityHitResult(entity, hit.orElse(from));
                    nearest = 0.0;
                }
            } else if (hit.isPresent()) {
                double distance = from.distanceToSqr(hit.get());
                // Unlike Minecraft, entities riding the shooter's root vehicle get no special case
                // here.
                if (distance < nearest) {
                    result = new EntityHitResult(entity, hit.get());
                    nearest = distance;
                }
            }
        }
        return result;
    }
}
