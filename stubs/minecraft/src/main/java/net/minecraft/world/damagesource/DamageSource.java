/* Stands in for Minecraft (not its code): the cause of some damage. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** Who or what caused damage. */
public class DamageSource {
    private final Entity causingEntity;

    public DamageSource(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
