/* Stands in for Minecraft (not its code): a ray hitting an entity. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** The entity a ray hit and where. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public Type getType() {
        return Type.ENTITY;
    }
}
