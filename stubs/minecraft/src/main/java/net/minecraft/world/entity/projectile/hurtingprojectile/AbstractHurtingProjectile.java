/* Stands in for Minecraft (not its code): a projectile that accelerates (fireballs, wind charges). */
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Each tick the motion keeps its inertia share and gains the acceleration along its direction. */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected float getInertia() {
        return isInWater() ? 0.8F : 0.95F;
    }

    @Override
    public void tick() {
        // Unlike Minecraft's tick, this one checks no hits.
        super.tick();
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.add(motion.normalize().scale(accelerationPower)).scale(getInertia()));
    }
}
