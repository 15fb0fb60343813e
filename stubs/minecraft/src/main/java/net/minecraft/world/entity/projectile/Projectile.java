/* Stands in for Minecraft (not its code): a projectile. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A projectile with its owner; between server updates it keeps flying along its motion. */
public abstract class Projectile extends Entity {
    protected EntityReference<Entity> owner;
    private boolean leftOwner;
    private boolean leftOwnerChecked;
    private boolean hasBeenShot;
    private Entity lastDeflectedBy;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner == null ? null : level().getEntity(owner.getUUID());
    }

    @Override
    public void tick() {
        super.tick();
        // Minecraft's Projectile tick does not move; each subclass moves itself.
        if (!isInterpolating()) setPos(position().add(getDeltaMovement()));
        hasBeenShot = true;
    }
}
