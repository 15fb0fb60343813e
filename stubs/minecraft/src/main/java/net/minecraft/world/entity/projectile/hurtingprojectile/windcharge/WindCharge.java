/* Stands in for Minecraft (not its code): the wind charge. */
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

/** A wind charge: it does not slow down, and cannot be deflected for its first ticks. */
public class WindCharge extends AbstractHurtingProjectile {
    /**
     * Unread here; Minecraft refuses deflection while positive.
     */
    private int noDeflectTicks = 5;

    public WindCharge(EntityType<? extends WindCharge> type, Level level) {
        super(type, level);
        accelerationPower = 0.0;
    }

    @Override
    protected float getInertia() {
        return 1.0F;
    }

    @Override
    public void tick() {
        if (noDeflectTicks > 0) noDeflectTicks--;
        super.tick();
    }
}
